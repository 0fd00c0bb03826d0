/*
 * Runs the whole location lifecycle from the command line. It loads connection and VM settings
 * from a properties file, builds a VCloudDirectorLocation from them, obtains one machine, and runs
 * a single echo over SSH. It prints the exit status and output, then releases the machine. The
 * management context is terminated in a finally block, so it shuts down even when obtain or
 * release throws.
 */
package brooklyn.location.vmware.vcloud.director;

import brooklyn.location.LocationSpec;
import brooklyn.management.internal.LocalManagementContext;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

/**
 * Obtains a machine, runs one command on it and releases it. Arguments: the vCloud Director
 * endpoint, and optionally a settings file (default: the stand-in's vcloud-director-standin.properties).
 */
public class VCloudDirectorLocationExample {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // With two or more arguments, args[1] names the settings file; otherwise the classpath
        // resource is read. Either stream is closed by try-with-resources after load.
        try (InputStream in = args.length > 1 ? new FileInputStream(args[1])
                : VCloudDirectorLocationExample.class.getResourceAsStream("/vcloud-director-standin.properties")) {
            settings.load(in);
        }
        LocalManagementContext managementContext = new LocalManagementContext();
        try {
            // Each setting comes from a named property such as user, vdc or edge.gateway; a
            // property missing from the file leaves that key set to null.
            VCloudDirectorLocation location = managementContext.getLocationManager().createLocation(
                    LocationSpec.create(VCloudDirectorLocation.class)
                            .configure(VCloudDirectorLocation.CLOUD_ENDPOINT, args[0])
                            .configure(VCloudDirectorLocation.ACCESS_IDENTITY, settings.getProperty("user"))
                            .configure(VCloudDirectorLocation.ACCESS_CREDENTIAL, settings.getProperty("password"))
                            .configure(VCloudDirectorLocation.ORG_NAME, settings.getProperty("org"))
                            .configure(VCloudDirectorLocation.VDC_NAME, settings.getProperty("vdc"))
                            .configure(VCloudDirectorLocation.VAPP_TEMPLATE_NAME, settings.getProperty("template"))
                            .configure(VCloudDirectorLocation.NETWORK_NAME, settings.getProperty("network"))
                            .configure(VCloudDirectorLocation.EDGE_GATEWAY_NAME, settings.getProperty("edge.gateway"))
                            .configure(VCloudDirectorLocation.GATEWAY_PUBLIC_IP, settings.getProperty("gateway.public.ip"))
                            .configure(VCloudDirectorLocation.SSH_USER, settings.getProperty("vm.user"))
                            .configure(VCloudDirectorLocation.SSH_PASSWORD, settings.getProperty("vm.password")));
            // Empty flags mean the machine uses exactly the location configuration built above.
            VCloudDirectorSshMachineLocation machine = location.obtain(Collections.emptyMap());
            System.out.println("Obtained " + machine + " at " + machine.getAddress());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The out flag captures the command's standard output in the buffer, and hello labels
            // the run; the output is printed trimmed.
            int exitStatus = machine.execCommands(Collections.singletonMap("out", out), "hello",
                    Arrays.asList("echo hello from the VM"));
            System.out.println("Command exit status " + exitStatus + ", output: " + out.toString().trim());
            location.release(machine);
            System.out.println("Released " + machine);
        } finally {
            managementContext.terminate();
        }
    }
}
