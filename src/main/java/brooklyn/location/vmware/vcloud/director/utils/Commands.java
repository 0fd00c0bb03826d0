/*
 * Runs shell commands over SSH on a vCloud Director machine. They prepare a second SCSI disk as a
 * mounted ext3 filesystem and append settings to the eth0 interface script.
 */
package brooklyn.location.vmware.vcloud.director.utils;

import brooklyn.location.vmware.vcloud.director.VCloudDirectorLocation;
import brooklyn.location.vmware.vcloud.director.VCloudDirectorSshMachineLocation;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands implements Serializable {

    public static final Logger log = LoggerFactory.getLogger(Commands.class);

    /**
     * Each step relies on the one before it: partition /dev/sdb, build the filesystem on
     * /dev/sdb1, create the mount point, mount it, and add it to fstab so it mounts again at boot.
     */
    public static void formatNewScsiDisk(VCloudDirectorSshMachineLocation machine, String mountPoint) {
        VCloudDirectorLocation.LOG.info("Second SCSI Disk - Creating a partition on /dev/sdb of {}", machine);
        // The here-document feeds fdisk its answers, and the final w writes the partition table.
        machine.run("sudo fdisk /dev/sdb << EOF\nn\np\n1\nt\n\n\nw\nEOF\n");
        log.info("Second SCSI Disk - Formatting the partition /dev/sdb1");
        machine.run("sudo mkfs.ext3 /dev/sdb1");
        log.info("Second SCSI Disk - Making a mountpoint {}", mountPoint);
        machine.run("sudo mkdir " + mountPoint);
        log.info("Second SCSI Disk - Mounting /dev/sdb1 on {}", mountPoint);
        machine.run("sudo mount /dev/sdb1 " + mountPoint);
        log.info("Second SCSI Disk - Editing fstab to add /dev/sdb1 {}", mountPoint);
        machine.run("echo '/dev/sdb1 " + mountPoint + " ext3 defaults 0 2' | sudo tee -a /etc/fstab");
    }
    
    public static void addConfigToIfcfgEth0Script(VCloudDirectorSshMachineLocation machine, String key, String value) {
        log.info("Adding {}={} to /etc/sysconfig/network-scripts/ifcfg-eth0 for {}",
                new Object[]{ key, value, machine });
        // Each call appends a new KEY=value line, so calling it twice with the same key leaves two
        // lines in the script.
        machine.run("echo \"" + key + "=" + value + "\" | sudo tee -a /etc/sysconfig/network-scripts/ifcfg-eth0");
    }

}
