/*
 * Stand-in for vCloud Director: a small HTTP server on 127.0.0.1 holding one org, vDC, vApp
 * template, two org networks and an edge gateway in memory (settings: vcloud-director-standin.properties).
 * It answers VCloudDirectorHttpClient and the SDK replacement in stubs/, keeps the vApps, NAT
 * rules and tasks they change, and powers VMs on and off through VmSshStandIn. No virtualisation,
 * no NAT. Header names go out as written (vCloud's client matches x-vcloud-authorization exactly),
 * which is why it does not use the JDK's HTTP server.
 */
package standin;

import com.vmware.vcloud.api.rest.schema.NatRuleType;
import com.vmware.vcloud.api.rest.schema.NatServiceType;
import com.vmware.vcloud.api.rest.schema.NetworkConnectionType;
import com.vmware.vcloud.api.rest.schema.OrgNetworkType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.ResourceType;
import com.vmware.vcloud.api.rest.schema.TaskType;
import com.vmware.vcloud.api.rest.schema.VmType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VCloudDirectorStandIn implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(VCloudDirectorStandIn.class);
    private static final String NS = "http://www.vmware.com/vcloud/v1.5";
    private static final String MEDIA = "application/vnd.vmware.vcloud.";

    private final Properties settings;
    private final ServerSocket serverSocket;
    private final String base;
    private final JAXBContext context;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<Element> natRules = new ArrayList<Element>();
    private final Map<String, ResourceType> vApps = new ConcurrentHashMap<String, ResourceType>();
    private final Map<String, VmSshStandIn> poweredOn = new ConcurrentHashMap<String, VmSshStandIn>();
    private final Deque<String> freeIps = new ArrayDeque<String>();
    private final AtomicInteger ids = new AtomicInteger();

    public VCloudDirectorStandIn(int port, Properties settings) throws Exception {
        this.settings = settings;
        this.context = JAXBContext.newInstance(ResourceType.class, VmType.class, OrgNetworkType.class, TaskType.class);
        this.freeIps.addAll(Arrays.asList(settings.getProperty("ip.pool").split("\\s*,\\s*")));
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.base = "http://127.0.0.1:" + serverSocket.getLocalPort() + "/api";
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "vcloud-director-standin");
        acceptor.setDaemon(true);
        acceptor.start();
        LOG.info("vCloud Director stand-in at {}", base);
    }

    /** Arguments: port [settings file]; without a file, the settings in stubs/resources. */
    public static void main(String[] args) throws Exception {
        new VCloudDirectorStandIn(Integer.parseInt(args[0]), settings(args.length > 1 ? args[1] : null));
        Thread.currentThread().join();
    }

    public static Properties settings(String file) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = file != null ? new FileInputStream(file)
                : VCloudDirectorStandIn.class.getResourceAsStream("/vcloud-director-standin.properties")) {
            settings.load(in);
        }
        return settings;
    }

    public String getEndpoint() {
        return base;
    }

    public Collection<ResourceType> getVApps() {
        return vApps.values();
    }

    /** The SSH stand-in of each powered-on VM, by VM id. */
    public Map<String, VmSshStandIn> getPoweredOnVms() {
        return poweredOn;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (VmSshStandIn vm : poweredOn.values()) {
            vm.stop();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            int length = Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0");
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            String path = URI.create(request[1]).getPath().replaceAll("/+", "/");
            String[] response;
            try {
                response = handle(request[0], path, headers, body);
            } catch (Exception e) {
                LOG.warn("{} {} failed", new Object[] { request[0], path, e });
                // Any exception from a handler, such as an unknown VM, network or template,
                // answers 400 with the exception text as the message; vCloud Director answers such
                // errors with varied status codes and an Error document carrying its own error
                // codes.
                response = new String[] { "400 Bad Request", "<Error xmlns=\"" + NS + "\" message=\"" + e + "\"/>" };
            }
            byte[] content = response[1].getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + response[0] + "\r\n")
                    .append("Content-Type: application/*+xml;version=1.5\r\n")
                    .append("Content-Length: ").append(content.length).append("\r\n")
                    .append("Connection: close\r\n");
            for (int i = 2; i + 1 < response.length; i += 2) {
                head.append(response[i]).append(": ").append(response[i + 1]).append("\r\n");
            }
            OutputStream out = s.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
        } catch (Exception e) {
            LOG.warn("Connection failed", e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private String id(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private String get(String key) {
        return settings.getProperty(key);
    }

    private synchronized String[] handle(String method, String path, Map<String, String> headers, String body) throws Exception {
        if (!path.startsWith("/api/")) return notFound(path);
        String[] p = path.substring(5).split("/");
        String route = method + " " + path.substring(4);
        if (route.equals("POST /sessions")) {
            String basic = "Basic " + Base64.getEncoder().encodeToString(
                    (get("user") + ":" + get("password")).getBytes(StandardCharsets.UTF_8));
            if (!basic.equals(headers.get("authorization"))) {
                return new String[] { "401 Unauthorized", "", "WWW-Authenticate", "Basic realm=\"vcloud\"" };
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return new String[] { "200 OK", "<Session xmlns=\"" + NS + "\" user=\"" + get("user") + "\"/>",
                    "x-vcloud-authorization", token };
        }
        if (!tokens.contains(headers.get("x-vcloud-authorization"))) {
            return new String[] { "401 Unauthorized", "" };
        }
        String vdcId = id(get("vdc"));
        String gatewayId = id(get("edge.gateway"));
        if (route.equals("GET /admin/vdcs/query")) {
            return ok("<QueryResultRecords xmlns=\"" + NS + "\" total=\"1\"><OrgVdcRecord name=\"" + get("vdc")
                    + "\" href=\"" + base + "/admin/vdc/" + vdcId + "\"/></QueryResultRecords>");
        }
        if (route.equals("GET /admin/vdc/" + vdcId + "/edgeGateways")) {
            return ok("<QueryResultRecords xmlns=\"" + NS + "\" total=\"1\"><EdgeGatewayRecord name=\"" + get("edge.gateway")
                    + "\" href=\"" + base + "/admin/edgeGateway/" + gatewayId + "\"/></QueryResultRecords>");
        }
        if (route.equals("GET /admin/edgeGateway/" + gatewayId)) {
            return ok(edgeGateway());
        }
        if (route.equals("POST /admin/edgeGateway/" + gatewayId + "/action/configureServices")) {
            configureServices(body);
            return task();
        }
        // Any task id, even one never issued, is reported finished with success; vCloud Director
        // reports each task's real state, which can be queued or running before it ends.
        if (method.equals("GET") && p[0].equals("task")) {
            return ok("<Task xmlns=\"" + NS + "\" id=\"urn:vcloud:task:" + p[1] + "\" href=\"" + base + "/task/" + p[1]
                    + "\" name=\"task\" status=\"success\"/>");
        }
        if (route.equals("GET /org")) {
            return marshal(resource(get("org"), "org", "/org/" + id(get("org")), "org"));
        }
        if (route.equals("GET /org/" + id(get("org")))) {
            ResourceType org = resource(get("org"), "org", "/org/" + id(get("org")), null);
            org.getLink().add(resource(get("vdc"), "vdc", "/vdc/" + vdcId, null));
            org.getLink().add(resource(get("network"), "network", "/network/" + id(get("network")), null));
            org.getLink().add(resource(get("network.isolated"), "network", "/network/" + id(get("network.isolated")), null));
            return marshal(org);
        }
        if (route.equals("GET /vdc/" + vdcId)) {
            return marshal(resource(get("vdc"), "vdc", "/vdc/" + vdcId, "vAppTemplate"));
        }
        if (route.equals("GET /vAppTemplate/" + id(get("template")))) {
            return marshal(resource(get("template"), "vAppTemplate", "/vAppTemplate/" + id(get("template")), null));
        }
        if (route.equals("POST /vdc/" + vdcId + "/action/instantiateVAppTemplate")) {
            return marshal(instantiate((ResourceType) context.createUnmarshaller().unmarshal(new StringReader(body))));
        }
        // The HTTP method is not checked, so any request under network or admin/network, including
        // PUT or DELETE, returns the network unchanged; vCloud Director accepts updates to an
        // admin network there.
        if (p[0].equals("network") || (p[0].equals("admin") && p[1].equals("network"))) {
            return marshal(network(p[p.length - 1]));
        }
        if (p[0].equals("vApp") && vApps.containsKey(p[1])) {
            return vApp(route, vApps.get(p[1]));
        }
        if (route.startsWith("PUT /vApp/vm-")) {
            updateVm((VmType) context.createUnmarshaller().unmarshal(new StringReader(body)));
            return task();
        }
        return notFound(path);
    }

    private String[] vApp(String route, ResourceType vApp) throws Exception {
        String name = vApp.getName();
        if (route.endsWith("/action/deploy")) {
            vApp.setStatus("DEPLOYED");
        } else if (route.endsWith("/power/action/powerOn")) {
            for (VmType vm : vApp.getVm()) {
                String ip = vm.getNetworkConnectionSection().getNetworkConnection().get(0).getIpAddress();
                poweredOn.put(vm.getName(), new VmSshStandIn(vm.getName(), ip,
                        Integer.parseInt(get("vm.ssh.port")), get("vm.user"), get("vm.password")));
            }
            vApp.setStatus("POWERED_ON");
        } else if (route.endsWith("/action/undeploy")) {
            powerOff(vApp);
            vApp.setStatus("POWERED_OFF");
        } else if (route.startsWith("DELETE ")) {
            if ("POWERED_ON".equals(vApp.getStatus())) {
                throw new IllegalStateException("vApp " + name + " is powered on");
            }
            for (VmType vm : vApp.getVm()) {
                for (NetworkConnectionType connection : vm.getNetworkConnectionSection().getNetworkConnection()) {
                    if (connection.getIpAddress() != null) freeIps.add(connection.getIpAddress());
                }
            }
            vApps.remove(vApp.getHref().substring(vApp.getHref().lastIndexOf('/') + 1));
            LOG.info("vApp {} deleted", name);
        } else if (route.startsWith("GET ")) {
            return marshal(vApp);
        } else {
            return notFound(route);
        }
        LOG.info("vApp {}: {}", name, route);
        // Deploy, power-on, undeploy and delete have already taken effect when this task is sent,
        // and it already says success; vCloud Director returns the task first and applies the
        // change as it runs.
        return task();
    }

    private void powerOff(ResourceType vApp) throws IOException {
        for (VmType vm : vApp.getVm()) {
            VmSshStandIn ssh = poweredOn.remove(vm.getName());
            if (ssh != null) ssh.stop();
        }
    }

    /**
     * Only the name and first link of the parameters are read, and the vApp always gets one VM
     * with 1 CPU, 1024 MB and one 16384 MB disk rather than the template's contents; vCloud
     * Director copies the VMs from the template.
     */
    private ResourceType instantiate(ResourceType params) {
        if (params.getLink().isEmpty() || !params.getLink().get(0).getHref().endsWith("/vAppTemplate/" + id(get("template")))) {
            throw new IllegalArgumentException("Unknown vApp template");
        }
        int n = ids.incrementAndGet();
        ResourceType vApp = resource(params.getName(), "vApp", "/vApp/vapp-" + n, null);
        vApp.setStatus("RESOLVED");
        VmType vm = new VmType();
        vm.setName(params.getName() + "-vm");
        vm.setHref(base + "/vApp/vm-" + n);
        vm.setNumberOfCpus(1);
        vm.setMemoryMb(1024);
        vm.getDiskMb().add(16384L);
        NetworkConnectionType connection = new NetworkConnectionType();
        connection.setNetwork("none");
        connection.setIpAddressAllocationMode("NONE");
        vm.getNetworkConnectionSection().getNetworkConnection().add(connection);
        vApp.getVm().add(vm);
        vApp.getTask().add(taskResource());
        vApps.put("vapp-" + n, vApp);
        LOG.info("vApp {} created from {}", vApp.getName(), get("template"));
        return vApp;
    }

    private void updateVm(VmType update) {
        for (ResourceType vApp : vApps.values()) {
            for (VmType vm : vApp.getVm()) {
                if (!vm.getHref().equals(update.getHref())) continue;
                for (NetworkConnectionType connection : update.getNetworkConnectionSection().getNetworkConnection()) {
                    if (!connection.getNetwork().equals(get("network")) && !connection.getNetwork().equals(get("network.isolated"))) {
                        throw new IllegalArgumentException("Unknown network " + connection.getNetwork());
                    }
                    NetworkConnectionType current = vm.getNetworkConnectionSection().getNetworkConnection().get(0);
                    if ("POOL".equals(connection.getIpAddressAllocationMode()) && connection.isIsConnected()) {
                        connection.setIpAddress(current.getIpAddress() != null ? current.getIpAddress() : freeIps.remove());
                    }
                }
                vApp.getVm().set(vApp.getVm().indexOf(vm), update);
                LOG.info("VM {}: {} cpu, {} MB, disks {} MB, ip {}", new Object[] { update.getName(), update.getNumberOfCpus(),
                        update.getMemoryMb(), update.getDiskMb(),
                        update.getNetworkConnectionSection().getNetworkConnection().get(0).getIpAddress() });
                return;
            }
        }
        throw new IllegalArgumentException("Unknown VM " + update.getHref());
    }

    private OrgNetworkType network(String networkId) {
        OrgNetworkType network = new OrgNetworkType();
        for (String name : new String[] { get("network"), get("network.isolated") }) {
            if (id(name).equals(networkId)) network.setName(name);
        }
        if (network.getName() == null) throw new IllegalArgumentException("Unknown network " + networkId);
        network.setHref(base + "/network/" + networkId);
        if (network.getName().equals(get("network"))) {
            NatServiceType nat = new NatServiceType();
            for (Element rule : natRules) {
                NatRuleType natRule = new NatRuleType();
                natRule.setId(text(rule, "Id"));
                natRule.setRuleType(text(rule, "RuleType"));
                nat.getNatRule().add(natRule);
            }
            network.getConfiguration().getFeatures().setNatService(nat);
        }
        return network;
    }

    private String edgeGateway() throws Exception {
        StringBuilder rules = new StringBuilder();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (Element rule : natRules) {
            StringWriter xml = new StringWriter();
            transformer.transform(new DOMSource(rule), new StreamResult(xml));
            rules.append(xml);
        }
        String network = get("network");
        return "<EdgeGateway xmlns=\"" + NS + "\" name=\"" + get("edge.gateway") + "\" href=\"" + base
                + "/admin/edgeGateway/" + id(get("edge.gateway")) + "\"><Configuration>"
                + "<GatewayBackingConfig>compact</GatewayBackingConfig><GatewayInterfaces><GatewayInterface>"
                + "<Name>" + network + "</Name><DisplayName>" + network + "</DisplayName>"
                + "<Network type=\"application/vnd.vmware.admin.network+xml\" name=\"" + network + "\" href=\"" + base
                + "/admin/network/" + id(network) + "\"/><InterfaceType>uplink</InterfaceType>"
                + "<SubnetParticipation><Gateway>" + get("gateway.public.ip") + "</Gateway><Netmask>255.0.0.0</Netmask>"
                + "<IpAddress>" + get("gateway.public.ip") + "</IpAddress></SubnetParticipation>"
                + "<UseForDefaultRoute>true</UseForDefaultRoute></GatewayInterface></GatewayInterfaces>"
                + "<EdgeGatewayServiceConfiguration><NatService><IsEnabled>true</IsEnabled>" + rules
                + "</NatService></EdgeGatewayServiceConfiguration></Configuration></EdgeGateway>";
    }

    /** Keeps the posted NAT rules in place of the old ones, numbering those that have no id. */
    private void configureServices(String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        NodeList posted = root.getElementsByTagNameNS(NS, "NatRule");
        // The posted NAT rules replace the whole list and any other service in the request is
        // ignored; vCloud Director applies every service the request configures.
        natRules.clear();
        for (int i = 0; i < posted.getLength(); i++) {
            Element rule = (Element) posted.item(i);
            if (rule.getElementsByTagNameNS(NS, "Id").getLength() == 0) {
                Element id = rule.getOwnerDocument().createElementNS(NS, "Id");
                id.setTextContent(String.valueOf(65537 + ids.incrementAndGet()));
                rule.insertBefore(id, rule.getElementsByTagNameNS(NS, "GatewayNatRule").item(0));
            }
            natRules.add(rule);
        }
        LOG.info("Edge gateway {} now has {} NAT rules", get("edge.gateway"), natRules.size());
    }

    private static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagNameNS(NS, tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private ResourceType resource(String name, String type, String path, String childType) {
        ResourceType resource = new ResourceType();
        resource.setName(name);
        resource.setType(MEDIA + type + "+xml");
        resource.setHref(base + path);
        if ("org".equals(childType)) {
            resource.getLink().add(resource(name, "org", path, null));
        } else if ("vAppTemplate".equals(childType)) {
            resource.getLink().add(resource(get("template"), "vAppTemplate", "/vAppTemplate/" + id(get("template")), null));
        }
        return resource;
    }

    private TaskType taskResource() {
        int n = ids.incrementAndGet();
        TaskType task = new TaskType();
        task.setName("task");
        task.setHref(base + "/task/" + n);
        task.setStatus("success");
        return task;
    }

    private String[] task() throws Exception {
        TaskType task = taskResource();
        String n = task.getHref().substring(task.getHref().lastIndexOf('/') + 1);
        return ok("<Task xmlns=\"" + NS + "\" id=\"urn:vcloud:task:" + n + "\" href=\"" + task.getHref()
                + "\" name=\"task\" status=\"success\"/>");
    }

    private String[] marshal(Object resource) throws Exception {
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(resource, xml);
        return ok(xml.toString());
    }

    private static String[] ok(String body) {
        return new String[] { "200 OK", body };
    }

    private static String[] notFound(String path) {
        return new String[] { "404 Not Found", "<Error xmlns=\"" + NS + "\" message=\"Not found: " + path + "\"/>" };
    }
}
