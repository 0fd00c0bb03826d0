/*
 * Talks to the vCloud Director REST API over one Apache HttpClient and maps XML replies to domain
 * objects with JAXB. The constructor parses the endpoint, gives basic credentials to that host and
 * registers the http and https schemes. login() must run first: it stores the
 * x-vcloud-authorization token, which every later request sends as a header. Lookups are meant to
 * be chained in this order: listVDCs and tryFindVdcId, then listEdgeGateways and
 * tryFindEdgeGatewayId, then getEdgeGateway and getGatewayInterface. updateNatRules then posts an
 * edited configuration and polls the resulting task until it ends, and main runs this whole
 * sequence once.
 */
package brooklyn.location.vmware.vcloud.director.client;

import brooklyn.event.feed.http.HttpPollValue;
import brooklyn.location.vmware.vcloud.director.domain.EdgeGateway;
import brooklyn.location.vmware.vcloud.director.domain.EdgeGatewayRecord;
import brooklyn.location.vmware.vcloud.director.domain.EdgeGatewayServiceConfiguration;
import brooklyn.location.vmware.vcloud.director.domain.GatewayInterface;
import brooklyn.location.vmware.vcloud.director.domain.GatewayNatRule;
import brooklyn.location.vmware.vcloud.director.domain.GatewayNatRuleInterface;
import brooklyn.location.vmware.vcloud.director.domain.NatRule;
import brooklyn.location.vmware.vcloud.director.domain.OrgVdcRecord;
import brooklyn.location.vmware.vcloud.director.domain.QueryResultRecords;
import brooklyn.location.vmware.vcloud.director.domain.RuleType;
import brooklyn.location.vmware.vcloud.director.domain.Task;
import brooklyn.util.collections.MutableMap;
import brooklyn.util.exceptions.Exceptions;
import brooklyn.util.internal.Repeater;
import brooklyn.util.net.Urls;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds one session token, set by login() and read by every later call.
 */
@ThreadSafe
public class VCloudDirectorHttpClient {

    /**
     * Used only to trace-log each unmarshalled object in getInstance.
     */
    private static final Logger LOG = LoggerFactory.getLogger(VCloudDirectorHttpClient.class);

    /**
     * Every resource path is merged onto this base URI's string, and its host scopes the basic
     * credentials.
     */
    private final URI endpoint;
    /**
     * A single client shared by all requests. Each response entity is consumed after use so the
     * client's connection can be reused.
     */
    private final DefaultHttpClient httpClient;
    /**
     * Stays null until login() finds the header, so other API calls should come after login().
     */
    private String xVcloudAuthorization;

    /**
     * The endpoint must be parsed before setCredentials runs, because that method reads
     * endpoint.getHost(). A null endpoint fails checkNotNull, and a malformed one is rethrown as
     * IllegalArgumentException.
     */
    public VCloudDirectorHttpClient(String endpoint, String username, String password) {
        this.httpClient = new DefaultHttpClient();
        try {
            this.endpoint = new URI(Preconditions.checkNotNull(endpoint, "endpoint"));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Couldn't turn endpoint into URI", e);
        }
        setCredentials(username, password);
        configureSSLHandling();
    }

    /**
     * An AuthScope port of -1 matches any port, so the credentials apply to every port on the
     * endpoint host.
     */
    private void setCredentials(String username, String password) {
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(new AuthScope(endpoint.getHost(), -1),
                new UsernamePasswordCredentials(username, password));
        httpClient.setCredentialsProvider(credentialsProvider);
    }

    /**
     * POSTs to "sessions" with no body and an API version 1.5 Accept header. The client answers
     * the auth challenge with the stored basic credentials, and the first value of the token
     * header is kept.
     */
    public void login() {
        final HttpPollValue sessionResponse = httpPost("sessions",
                MutableMap.<String,String>of(
                        HttpHeaders.ACCEPT, "application/*+xml;version=1.5"), null);

        Map<String, List<String>> responseHeaders = sessionResponse.getHeaderLists();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // The key is compared with equals, so only a header name in exactly this lowercase
            // form matches.
            if (header.getKey().equals("x-vcloud-authorization")) {
                xVcloudAuthorization = header.getValue().get(0);
            }
        }
        // Fails when no matching header arrived and the field is still null.
        if (xVcloudAuthorization == null) {
            throw new IllegalStateException("Cannot login to " + endpoint);
        }
    }

    /**
     * Admin query whose OrgVdcRecords are searched by tryFindVdcId.
     */
    public QueryResultRecords listVDCs() {
        final HttpPollValue response = httpGet("/admin/vdcs/query",
                MutableMap.<String, String>of(
                        HttpHeaders.ACCEPT, "application/*+xml;version=5.1",
                        "x-vcloud-authorization", xVcloudAuthorization));
        // new String(byte[]) decodes with the platform default charset before JAXB parses the
        // text.
        return getInstance(new String(response.getContent()), QueryResultRecords.class);
    }

    /**
     * Called repeatedly by updateNatRules while it polls. taskId is the last ':'-separated part of
     * a Task id, not the full id.
     */
    private Task getTask(String taskId) {
        final HttpPollValue response = httpGet(String.format("/task/%s", taskId),
                MutableMap.<String, String>of(
                        HttpHeaders.ACCEPT, "application/*+xml;version=5.1",
                        "x-vcloud-authorization", xVcloudAuthorization));
        return getInstance(new String(response.getContent()), Task.class);
    }

    /**
     * vdcId is the last href segment returned by tryFindVdcId. The returned EdgeGatewayRecords
     * feed tryFindEdgeGatewayId.
     */
    public QueryResultRecords listEdgeGateways(String vdcId) {
        final HttpPollValue listEdgeGatewaysResponse = httpGet(String.format("/admin/vdc/%s/edgeGateways", vdcId),
                MutableMap.<String, String>of(
                        HttpHeaders.ACCEPT, "application/*+xml;version=5.1",
                        "x-vcloud-authorization", xVcloudAuthorization));
        return getInstance(new String(listEdgeGatewaysResponse.getContent()), QueryResultRecords.class);
    }

    /**
     * Throws IllegalArgumentException when the list is empty or no record's name matches exactly.
     * Otherwise it takes the first match and returns the last '/' segment of its href, so an href
     * ending in "/edgeGateway/abc" gives "abc".
     */
    public static String tryFindEdgeGatewayId(QueryResultRecords queryResultRecords, final String edgeGatewayName) {
        if (queryResultRecords.getEdgeGatewayRecords().isEmpty()) {
            throw new IllegalArgumentException("There are not EdgeGateways defined on this vdc");
        }
        final Optional<EdgeGatewayRecord> edgeGatewayRecordOptional = Iterables.tryFind(queryResultRecords.getEdgeGatewayRecords(),
                new Predicate<EdgeGatewayRecord>() {
                    @Override
                    public boolean apply(@Nullable EdgeGatewayRecord input) {
                        return input.getName().equals(edgeGatewayName);
                    }
                });
        if (!edgeGatewayRecordOptional.isPresent()) {
            throw new IllegalArgumentException("Cannot find an edgeGateway with name " + edgeGatewayName);
        }
        return Iterables.getLast(Splitter.on("/").split(edgeGatewayRecordOptional.get().getHref()));
    }

    /**
     * Works the same way on OrgVdcRecords: an empty list or no exact name match throws
     * IllegalArgumentException, and the first match's href is cut to its last '/' segment.
     */
    public static String tryFindVdcId(QueryResultRecords queryResultRecords, final String vdcName) {
        if (queryResultRecords.getOrgVdcRecords().isEmpty()) {
            throw new IllegalArgumentException("There are not Org vDC defined");
        }
        final Optional<OrgVdcRecord> orgVdcRecordOptional = Iterables.tryFind(queryResultRecords.getOrgVdcRecords(),
                new Predicate<OrgVdcRecord>() {
                    @Override
                    public boolean apply(@Nullable OrgVdcRecord input) {
                        return input.getName().equals(vdcName);
                    }
                });
        if (!orgVdcRecordOptional.isPresent()) {
            throw new IllegalArgumentException("Cannot find an vDC with name " + vdcName);
        }
        return Iterables.getLast(Splitter.on("/").split(orgVdcRecordOptional.get().getHref()));
    }

    /**
     * Fetches one gateway by the id from tryFindEdgeGatewayId. Its configuration holds both the
     * gateway interfaces and the service configuration that updateNatRules sends back.
     */
    public EdgeGateway getEdgeGateway(final String edgeGatewayId) {
        final HttpPollValue getEdgeGatewayResponse = httpGet(String.format("/admin/edgeGateway/%s", edgeGatewayId),
                MutableMap.<String,String>of(
                        HttpHeaders.ACCEPT, "application/*+xml;version=5.1",
                        "x-vcloud-authorization", xVcloudAuthorization));

        String responseContent = new String(getEdgeGatewayResponse.getContent());

        return getInstance(responseContent, EdgeGateway.class);
    }

    /**
     * Blocks until the returned task reports "success", polling every 2 s for at most 5 minutes.
     * Throws IllegalStateException when the task reports "error" or on timeout.
     */
    public void updateNatRules(String edgeGatewayId, EdgeGatewayServiceConfiguration edgeGatewayServiceConfiguration) {
        // Serialised as indented XML by marshal, then sent as raw bytes.
        String body = marshal(edgeGatewayServiceConfiguration);
        // configureServices answers with a Task body rather than the updated gateway, so the
        // outcome must be learned by polling.
        final HttpPollValue response = httpPost(String.format("/admin/edgeGateway/%s/action/configureServices", edgeGatewayId),
                MutableMap.<String,String>of(
                        HttpHeaders.ACCEPT, "application/*+xml;version=5.1",
                        HttpHeaders.CONTENT_TYPE, "application/vnd.vmware.admin.edgeGatewayServiceConfiguration+xml",
                        "x-vcloud-authorization", xVcloudAuthorization),
                body.getBytes());

        final Task task = getInstance(new String(response.getContent()), Task.class);
        // Keeps the part after the last ':'; for example, an id "x:y:z" gives "z", which getTask
        // puts into its path.
        final String taskId = Iterables.getLast(Splitter.on(":").split(task.getId()));
        // poll the task until it reports success or error, or the timeout expires
        final boolean success = Repeater.create(MutableMap.of("timeout", 5 * 60 * 1000, "description",
                "Waiting for successful end of task " + task))
                .rethrowException()
                .repeat()
                .every(2, TimeUnit.SECONDS)
                .until(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // "success" and "error" end the poll; any other status keeps it going
                        // until the timeout. Because of rethrowException, the last exception from
                        // getTask is thrown when the wait times out.
                        final String status = getTask(taskId).getStatus();
                        return status.equals("success") || status.equals("error");
                    }
                }).run();
        // run() returns false only when the timeout passes without a "success" or "error" status.
        if (!success) {
            throw new IllegalStateException("Timeout waiting for successful end of task " + task);
        }
        // The poll only shows that the task ended, so one more GET tells "error" apart from
        // "success".
        if (getTask(taskId).getStatus().equals("error")) {
            throw new IllegalStateException("Task " + task + " ended in error");
        }
    }

    /**
     * Adds each header, executes the request, and wraps the response with its start time. The
     * HttpPollValue is built before the finally block consumes the entity, so the body has been
     * read by then. The status code is not checked here, so an error reply's body goes on to the
     * JAXB unmarshaller.
     */
    private HttpPollValue httpGet(String resource, Map<String, String> headers) {
        URI uri = URI.create(Urls.mergePaths(endpoint.toString(), resource));
        HttpGet httpGet = new HttpGet(uri);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            httpGet.addHeader(entry.getKey(), entry.getValue());
        }

        long startTime = System.currentTimeMillis();
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);

            try {
                return new HttpPollValue(httpResponse, startTime);
            } finally {
                EntityUtils.consume(httpResponse.getEntity());
            }
        } catch (Exception e) {
            // Every failure, including checked IO errors and any thrown while consuming the
            // entity, is rethrown unchecked.
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Same flow as httpGet. A null body, as in login(), sends the POST without an entity.
     */
    private HttpPollValue httpPost(String resource, Map<String, String> headers, byte[] body) {
        URI uri = URI.create(Urls.mergePaths(endpoint.toString(), resource));
        HttpPost httpPost = new HttpPost(uri);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            httpPost.addHeader(entry.getKey(), entry.getValue());
        }
        if (body != null) {
            HttpEntity httpEntity = new ByteArrayEntity(body);
            httpPost.setEntity(httpEntity);
        }

        long startTime = System.currentTimeMillis();
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);

            try {
                return new HttpPollValue(httpResponse, startTime);
            } finally {
                EntityUtils.consume(httpResponse.getEntity());
            }
        } catch (Exception e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Builds a new JAXBContext on each call and casts the result to T without checking. A
     * JAXBException is rethrown unchecked.
     */
    private static <T> T getInstance(String responseContent, Class<T> type) {
        try {
            JAXBContext context = JAXBContext.newInstance(type);
            Unmarshaller unMarshaller = context.createUnmarshaller();
            final T instance = (T) unMarshaller.unmarshal(new StringReader(responseContent));

            if (LOG.isTraceEnabled()) LOG.trace("Instance: " + instance.toString());

            return instance;
        } catch (JAXBException e) {
            throw Throwables.propagate(e);
        }
    }

    private boolean isErrorResponse(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        return statusCode < 200 || statusCode >= 400;
    }

    /**
     * Registers plain sockets on port 80 and the factory from buildSSLSocketFactory on port 443 in
     * the shared client's scheme registry.
     */
    private void configureSSLHandling() {
        Scheme http = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
        SSLSocketFactory sf = buildSSLSocketFactory();
        Scheme https = new Scheme("https", 443, sf);
        SchemeRegistry sr = httpClient.getConnectionManager().getSchemeRegistry();
        sr.register(http);
        sr.register(https);
    }

    private SSLSocketFactory buildSSLSocketFactory() {
        // Returns the library's default factory, built from the JVM's default SSL context.
        return SSLSocketFactory.getSocketFactory();
    }

    /**
     * Returns the first interface whose name equals networkName, or throws IllegalStateException
     * when none matches. main uses its network href to build a NAT rule.
     */
    public static GatewayInterface getGatewayInterface(EdgeGateway edgeGateway, final String networkName) {
        Optional<GatewayInterface> gatewayInterfaceOptional =
                Iterables.tryFind(
                        edgeGateway.getConfiguration().getGatewayInterfaces(),
                        new Predicate<GatewayInterface>() {
                            @Override
                            public boolean apply(@Nullable GatewayInterface input) {
                                return input.getName().equals(networkName);
                            }
                        });
        if (!gatewayInterfaceOptional.isPresent()) throw new IllegalStateException("Cannot find the href for " + networkName);
        return gatewayInterfaceOptional.get();
    }

    /**
     * JAXB_FORMATTED_OUTPUT makes the posted XML indented.
     */
    private static String marshal(EdgeGatewayServiceConfiguration edgeGatewayServiceConfiguration) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(EdgeGatewayServiceConfiguration.class);

            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            StringWriter sw = new StringWriter();
            jaxbMarshaller.marshal(edgeGatewayServiceConfiguration, sw);
            return sw.toString();

        } catch (JAXBException e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Arguments are used only when exactly three are given; with any other count, all three fall
     * back to the literal defaults. It then logs in, resolves the VDC and edge gateway ids, adds
     * one DNAT rule and pushes the configuration.
     */
    public static void main(String[] argv) {
        // Optional arguments: endpoint, identity and credential, e.g. those of the stand-in in stubs/.
        String identity = argv.length == 3 ? argv[1] : "USERNAME@ORG";
        String credential = argv.length == 3 ? argv[2] : "PASSWORD";
        String endpoint = argv.length == 3 ? argv[0] : "https://vcloud.example/api";

        final String vdcName = "ExampleOrg PAYG VDC 01";
        final String edgeGatewayName = "ExampleOrg-vSEG-01";
        final String networkName = "INTERNET";

        // The DNAT rule maps originalIp:originalPort on the gateway to translatedIp:translatedPort
        // over TCP.
        final String originalIp = "203.0.113.44";
        final int originalPort = 8080;

        final String translatedIp = "192.168.2.111";
        final int translatedPort = 8080;

        final VCloudDirectorHttpClient httpClient = new VCloudDirectorHttpClient(endpoint, identity, credential);
        httpClient.login();

        //find VDC Id
        QueryResultRecords queryResultRecords = httpClient.listVDCs();
        String vdcId = VCloudDirectorHttpClient.tryFindVdcId(queryResultRecords, vdcName);

        //find edge gateway
        queryResultRecords = httpClient.listEdgeGateways(vdcId);
        String edgeGatewayId = VCloudDirectorHttpClient.tryFindEdgeGatewayId(queryResultRecords, edgeGatewayName);

        //getEdgeGateway
        EdgeGateway edgeGateway = httpClient.getEdgeGateway(edgeGatewayId);

        EdgeGatewayServiceConfiguration edgeGatewayServiceConfiguration = edgeGateway.getConfiguration().getEdgeGatewayServiceConfiguration();
        GatewayInterface gatewayInterface = getGatewayInterface(edgeGateway, networkName);
        // The rule's interface carries the network name and the href of the interface found on the
        // gateway.
        NatRule natRule =
                NatRule.builder()
                        .ruleType(RuleType.DNAT)
                        .enabled(true)
                        .gatewayNatRule(
                                GatewayNatRule.builder()
                                        .gatewayNatRuleInterface(
                                                GatewayNatRuleInterface.builder()
                                                        .name(networkName)
                                                        .href(gatewayInterface.getNetwork().getHref())
                                                        .build())
                                        .originalIp(originalIp)
                                        .originalPort(originalPort)
                                        .translatedIp(translatedIp)
                                        .translatedPort(translatedPort)
                                        .protocol("tcp")
                                        .build())
                        .build();
        // The rule is appended to the gateway's current list, so its existing NAT rules are posted
        // back along with it.
        edgeGatewayServiceConfiguration.getNatService().getNatRules().add(natRule);
        // Set to null so the firewall service has no value in the object that marshal serialises.
        edgeGatewayServiceConfiguration.setFirewallService(null);
        // Blocks for up to five minutes until the configureServices task reports success. It
        // throws if the task ends in error or the wait times out.
        httpClient.updateNatRules(edgeGatewayId, edgeGatewayServiceConfiguration);

    }

}
