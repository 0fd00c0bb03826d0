/*
 * Adjusts and reads vCloud Director network settings. Two methods rewrite every connection in a
 * network connection section to pool or manual IP allocation on one named network. They change the
 * passed object and send nothing to the server. Another method reads an org network's NAT rules
 * through the vCloud SDK, and getNatRules reads an edge gateway's NAT rules through this program's
 * HTTP client. addNATRulesFromNetwork logs in over the REST API, reads an edge gateway and posts a
 * NAT service configuration to it, using its own HTTP client that it opens and shuts down on each
 * call.
 */
package brooklyn.location.vmware.vcloud.director.utils;

import brooklyn.location.vmware.vcloud.director.client.VCloudDirectorHttpClient;
import brooklyn.location.vmware.vcloud.director.domain.EdgeGateway;
import brooklyn.location.vmware.vcloud.director.domain.EdgeGatewayServiceConfiguration;
import brooklyn.location.vmware.vcloud.director.domain.NatRule;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.vmware.vcloud.api.rest.schema.NatRuleType;
import com.vmware.vcloud.api.rest.schema.NatServiceType;
import com.vmware.vcloud.api.rest.schema.NetworkConnectionSectionType;
import com.vmware.vcloud.api.rest.schema.NetworkConnectionType;
import com.vmware.vcloud.api.rest.schema.NetworkServiceType;
import com.vmware.vcloud.api.rest.schema.OrgNetworkType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.sdk.OrgNetwork;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.constants.IpAddressAllocationModeType;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance state: it holds only static methods and a shared logger.
 */
public class Networks {

    /**
     * getNATRulesFromNetwork logs SDK failures here before rethrowing them.
     */
    public static final Logger log = LoggerFactory.getLogger(Networks.class);

    /**
     * Update a networkConnectionSection to use the pool mode.
     * 
     * @param networkConnectionSection
     * @param networkName
     * @return networkConnectionSection
     * @throws VCloudException
     */
    public static NetworkConnectionSectionType updateNetworkConnectionSectionToUsePoolMode(NetworkConnectionSectionType networkConnectionSection, String networkName) throws VCloudException {
        // Each connection object is changed in place, so the edits land on the section that was
        // passed in. A section with no connections comes back unchanged.
        List<NetworkConnectionType> networkConnections = networkConnectionSection.getNetworkConnection();
        for (NetworkConnectionType networkConnection : networkConnections) {
            // Every connection is marked connected, whatever its earlier state.
            networkConnection.setIsConnected(true);
            // The MAC address is cleared, so the returned section carries no MAC for any
            // connection.
            networkConnection.setMACAddress(null);
            // The mode is stored as the enum's string value. An IP address already on a connection
            // is left as it was, because setIpAddress is not called here.
            networkConnection.setIpAddressAllocationMode(IpAddressAllocationModeType.POOL.value());
            // All connections point to the same network. For example, a section with two NICs on
            // different networks ends with both on networkName.
            networkConnection.setNetwork(networkName);
        }
        // Returns the same instance that was passed in, not a copy.
        return networkConnectionSection;
    }

    /**
     * Update a networkConnectionSection to use the manual mode.
     * 
     * @param networkConnectionSection
     * @param networkName
     * @param ipAddress
     * @return networkConnectionSection
     * @throws VCloudException
     */
    public static NetworkConnectionSectionType updateNetworkConnectionSectionToUseManualMode(
            NetworkConnectionSectionType networkConnectionSection, String networkName, String ipAddress) throws VCloudException {
        // Works the same way as the pool-mode method, except that it also sets a fixed address on
        // each connection.
        List<NetworkConnectionType> networkConnections = networkConnectionSection.getNetworkConnection();
        for (NetworkConnectionType networkConnection : networkConnections) {
            networkConnection.setIsConnected(true);
            networkConnection.setMACAddress(null);
            // MANUAL mode uses the explicit address set on the next line.
            networkConnection.setIpAddressAllocationMode(IpAddressAllocationModeType.MANUAL.value());
            // The same address goes to every connection. With two connections, both end up holding
            // ipAddress.
            networkConnection.setIpAddress(ipAddress);
            networkConnection.setNetwork(networkName);
        }
        // Returns the passed-in section, now changed in place.
        return networkConnectionSection;
    }

    /**
     * Return the NAT rules defined in the specified network
     * 
     * @param client
     * @param networkRef
     * @return List of natRuleType
     */
    public static List<NatRuleType> getNATRulesFromNetwork(VcloudClient client, ReferenceType networkRef) {
        // Reads through the SDK. Only VCloudException is caught here; it is logged and rethrown.
        try {
            // Loads the org network by its reference and casts its resource to OrgNetworkType to
            // reach the network's configuration.
            OrgNetwork orgNetwork = OrgNetwork.getOrgNetworkByReference(client, networkRef);
            OrgNetworkType orgNetworkType = (OrgNetworkType) orgNetwork.getResource();

            // Walks the network's configured services, which arrive as JAXB elements of mixed
            // service subtypes.
            Iterator<JAXBElement<? extends NetworkServiceType>> iterator = orgNetworkType.getConfiguration().getFeatures()
                    .getNetworkService().iterator();
            while (iterator.hasNext()) {
                JAXBElement<? extends NetworkServiceType> networkServiceType = iterator.next();
                // Only the first NAT service found is used. Its rule list is returned as the
                // resource holds it, and any later NAT service element is not read.
                if (networkServiceType.getValue() instanceof NatServiceType) {
                    return ((NatServiceType) networkServiceType.getValue()).getNatRule();
                }
            }
        } catch (VCloudException e) {
            // The log line names the network, and Throwables.propagate rethrows the error
            // unchecked, so callers need not declare VCloudException.
            log.error("Can't get NAT rules from network {}", networkRef.getName(), e);
            throw Throwables.propagate(e);
        }
        // Reached only when the network has no NAT service, so callers get an empty list instead
        // of null.
        return Lists.newArrayList();
    }

    /**
     * Runs three REST requests in a fixed order. A session POST logs in and yields a token, a GET
     * reads the edge gateway, and a POST sends a full NatService configuration to the gateway's
     * configureServices action. The two later requests depend on the token from the first, and
     * both response bodies are printed to standard output.
     */
    public static void addNATRulesFromNetwork(VcloudClient client, ReferenceType networkRef, NatRuleType natRuleType)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        String identity = "vcloud-user@example-org";
        String credential = "<password>";
        String endpoint = "https://vcloud.example/api";
        // This gateway id is placed into both admin URIs below.
        String edgeGatewayId = "a14135d4-320d-4cd5-bf32-7f065b1ceae3";

        // Holds the session token. It stays null unless the session response carries the
        // authorization header.
        String xVcloudAuthorization = null;
        // One client and its connection manager serve all three requests, and the finally block
        // shuts it down.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // AuthScope(null, -1) matches any host and port, so these credentials answer the
            // server's authentication challenge on the session POST.
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1),
                    new UsernamePasswordCredentials(identity, credential));

            String postSessionURI = endpoint + "/sessions";
            HttpPost postSession = new HttpPost(postSessionURI);
            // The login asks for version 1.5 representations.
            postSession.setHeader("Accept", "application/*+xml;version=1.5");
            HttpResponse sessionResponse = httpClient.execute(postSession);
            Header[] responseHeaders = sessionResponse.getAllHeaders();

            // Scans every response header for the token. The name match is case-sensitive, and if
            // several headers match, the last one wins.
            for (Header header : responseHeaders) {
                if (header.getName().equals("x-vcloud-authorization")) {
                    xVcloudAuthorization = header.getValue();
                }
            }
            HttpEntity sessionEntity = sessionResponse.getEntity();
            // Consuming the body releases the connection, so the next execute on this same client
            // can use it.
            EntityUtils.consume(sessionEntity);

            // String.format inserts the gateway id. For example, an id of abc gives endpoint +
            // "/admin/edgeGateway/abc".
            String getEdgeGatewayURI = endpoint + String.format("/admin/edgeGateway/%s", edgeGatewayId);
            HttpGet getEdgeGateway = new HttpGet(getEdgeGatewayURI);
            // From here on, requests authenticate with the session token header from the login.
            getEdgeGateway.setHeader("x-vcloud-authorization", xVcloudAuthorization);
            // This GET asks for version 5.1, while the session and update requests ask for 1.5.
            getEdgeGateway.setHeader("Accept", "application/*+xml;version=5.1");
            HttpResponse response = httpClient.execute(getEdgeGateway);
            HttpEntity entity = response.getEntity();
            // IOUtils.toString reads the whole gateway description into memory and prints it;
            // nothing parses it.
            System.out.println(IOUtils.toString(entity.getContent()));
            EntityUtils.consume(entity);

            // configureServices is an action URI under the same gateway path.
            String updateNATrulesURI = endpoint + String.format("/admin/edgeGateway/%s/action/configureServices", edgeGatewayId);
            HttpPost updateNATrulesPost = new HttpPost(updateNATrulesURI);
            // The body is an EdgeGatewayServiceConfiguration with one enabled NatService holding
            // seven enabled rules, ids 65537 to 65543. Two are SNAT rules that rewrite an internal
            // source (a subnet in one, a single host in the other) to an external address. Five
            // are DNAT tcp rules that forward external ports to internal hosts. Four of these keep
            // the port (22, 8081, 50070, and 22 again on a second external address), while the
            // rule on port 80 forwards to 7180.
            StringEntity body = new StringEntity(
                    "<EdgeGatewayServiceConfiguration xmlns=\"http://www.vmware.com/vcloud/v1.5\">" +
                    "    <NatService xmlns=\"http://www.vmware.com/vcloud/v1.5\">" +
                    "                <IsEnabled>true</IsEnabled>" +
                    "                <NatRule>" +
                    "                    <RuleType>SNAT</RuleType>" +
                    "                    <IsEnabled>true</IsEnabled>" +
                    "                    <Id>65537</Id>" +
                    "                    <GatewayNatRule>" +
                    "                        <Interface type=\"application/vnd.vmware.admin.network+xml\" name=\"INTERNET\" href=\"https://vcloud.example/api/admin/network/1196e6aa-cfd6-41b0-a4d0-a12cd24bd479\"/>" +
                    "                        <OriginalIp>172.16.1.0/24</OriginalIp>" +
                    "                        <TranslatedIp>203.0.113.215</TranslatedIp>" +
                    "                    </GatewayNatRule>" +
                    "                </NatRule>" +
                    "                <NatRule>" +
                    "                    <RuleType>DNAT</RuleType>" +
                    "                    <IsEnabled>true</IsEnabled>" +
                    "                    <Id>65538</Id>" +
                    "                    <GatewayNatRule>" +
                    "                        <Interface type=\"application/vnd.vmware.admin.network+xml\" name=\"INTERNET\" href=\"https://vcloud.example/api/admin/network/1196e6aa-cfd6-41b0-a4d0-a12cd24bd479\"/>" +
                    "                        <OriginalIp>203.0.113.215</OriginalIp>" +
                    "                        <OriginalPort>22</OriginalPort>" +
                    "                        <TranslatedIp>172.16.1.102</TranslatedIp>" +
                    "                        <TranslatedPort>22</TranslatedPort>" +
                    "                        <Protocol>tcp</Protocol>" +
                    "                    </GatewayNatRule>" +
                    "                </NatRule>" +
                    "                <NatRule>" +
                    "                    <RuleType>SNAT</RuleType>" +
                    "                    <IsEnabled>true</IsEnabled>" +
                    "                    <Id>65539</Id>" +
                    "                    <GatewayNatRule>" +
                    "                        <Interface type=\"application/vnd.vmware.admin.network+xml\" name=\"Org Ext Routed Network1\" href=\"https://vcloud.example/api/admin/network/70225cb6-79ad-4aa9-aa46-dc9a58635121\"/>" +
                    "                        <OriginalIp>172.16.1.102</OriginalIp>" +
                    "                        <TranslatedIp>203.0.113.215</TranslatedIp>" +
                    "                    </GatewayNatRule>" +
                    "                </NatRule>" +
                    "                <NatRule>" +
                    "                    <RuleType>DNAT</RuleType>" +
                    "                    <IsEnabled>true</IsEnabled>" +
                    "                    <Id>65540</Id>" +
                    "                    <GatewayNatRule>" +
                    "                        <Interface type=\"application/vnd.vmware.admin.network+xml\" name=\"INTERNET\" href=\"https://vcloud.example/api/admin/network/1196e6aa-cfd6-41b0-a4d0-a12cd24bd479\"/>" +
                    "                        <OriginalIp>203.0.113.215</OriginalIp>" +
                    "                        <OriginalPort>8081</OriginalPort>" +
                    "                        <TranslatedIp>172.16.1.102</TranslatedIp>" +
                    "                        <TranslatedPort>8081</TranslatedPort>" +
                    "                        <Protocol>tcp</Protocol>" +
                    "                    </GatewayNatRule>" +
                    "                </NatRule>" +
                    "                <NatRule>" +
                    "                    <RuleType>DNAT</RuleType>" +
                    "                    <IsEnabled>true</IsEnabled>" +
                    "                    <Id>65541</Id>" +
                    "                    <GatewayNatRule>" +
                    "                        <Interface type=\"application/vnd.vmware.admin.network+xml\" name=\"INTERNET\" href=\"https://vcloud.example/api/admin/network/1196e6aa-cfd6-41b0-a4d0-a12cd24bd479\"/>" +
                    "                        <OriginalIp>203.0.113.215</OriginalIp>" +
                    "                        <OriginalPort>80</OriginalPort>" +
                    "                        <TranslatedIp>172.16.1.107</TranslatedIp>" +
                    "                        <TranslatedPort>7180</TranslatedPort>" +
                    "                        <Protocol>tcp</Protocol>" +
                    "                    </GatewayNatRule>" +
                    "                </NatRule>" +
                    "                <NatRule>" +
                    "                    <RuleType>DNAT</RuleType>" +
                    "                    <IsEnabled>true</IsEnabled>" +
                    "                    <Id>65542</Id>" +
                    "                    <GatewayNatRule>" +
                    "                        <Interface type=\"application/vnd.vmware.admin.network+xml\" name=\"INTERNET\" href=\"https://vcloud.example/api/admin/network/1196e6aa-cfd6-41b0-a4d0-a12cd24bd479\"/>" +
                    "                        <OriginalIp>203.0.113.215</OriginalIp>" +
                    "                        <OriginalPort>50070</OriginalPort>" +
                    "                        <TranslatedIp>172.16.1.103</TranslatedIp>" +
                    "                        <TranslatedPort>50070</TranslatedPort>" +
                    "                        <Protocol>tcp</Protocol>" +
                    "                    </GatewayNatRule>" +
                    "                </NatRule>" +
                    "                <NatRule>" +
                    "                    <RuleType>DNAT</RuleType>" +
                    "                    <IsEnabled>true</IsEnabled>" +
                    "                    <Id>65543</Id>" +
                    "                    <GatewayNatRule>" +
                    "                        <Interface type=\"application/vnd.vmware.admin.network+xml\" name=\"INTERNET\" href=\"https://vcloud.example/api/admin/network/1196e6aa-cfd6-41b0-a4d0-a12cd24bd479\"/>" +
                    "                        <OriginalIp>203.0.113.216</OriginalIp>" +
                    "                        <OriginalPort>22</OriginalPort>" +
                    "                        <TranslatedIp>172.16.1.106</TranslatedIp>" +
                    "                        <TranslatedPort>22</TranslatedPort>" +
                    "                        <Protocol>tcp</Protocol>" +
                    "                    </GatewayNatRule>" +
                    "                </NatRule>" +
                    "                " +
                    "            </NatService>" +
                    "        </EdgeGatewayServiceConfiguration> ");

            updateNATrulesPost.setEntity(body);
            updateNATrulesPost.setHeader("x-vcloud-authorization", xVcloudAuthorization);
            // This Content-Type tells the server to read the body as an edge gateway service
            // configuration.
            updateNATrulesPost.setHeader("Content-Type", "application/vnd.vmware.admin.edgeGatewayServiceConfiguration+xml");
            // The reply is requested in version 1.5 representations.
            updateNATrulesPost.setHeader("Accept", "application/*+xml;version=1.5");
            // HttpClient does not throw on an error status, so a rejected update shows up only in
            // the printed response body.
            HttpResponse updateNATrulesPostResponse = httpClient.execute(updateNATrulesPost);
            HttpEntity updateNATrulesPostResponseEntity = updateNATrulesPostResponse.getEntity();
            System.out.println(IOUtils.toString(updateNATrulesPostResponseEntity.getContent()));
            EntityUtils.consume(entity);

        } catch (IOException e) {
            // I/O failures from any of the three requests are rethrown unchecked.
            throw Throwables.propagate(e);
        } finally {
            // Runs on success and on failure alike, closing every connection the client opened.
            httpClient.getConnectionManager().shutdown();
        }
    }    
    
    /**
     * Reads an edge gateway's current NAT rules through this program's HTTP client, following the
     * chain from gateway to configuration to service configuration to NAT service.
     */
    public static List<NatRule> getNatRules(VCloudDirectorHttpClient vCloudDirectorHttpClient, String edgeGatewayId) {
        EdgeGateway edgeGateway = vCloudDirectorHttpClient.getEdgeGateway(edgeGatewayId);
        // Only the NAT part of the service configuration is read; other gateway services are not
        // looked at.
        EdgeGatewayServiceConfiguration originalEdgeGatewayServiceConfiguration = edgeGateway.getConfiguration().getEdgeGatewayServiceConfiguration();
        return originalEdgeGatewayServiceConfiguration.getNatService().getNatRules();
    }
    
}
