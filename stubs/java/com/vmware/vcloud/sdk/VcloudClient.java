/*
 * Stand-in: replaces the VMware vCloud Java SDK, which no registry serves (see README, stubs/).
 * Written from the callers in this project only; every call goes over HTTP to the vCloud Director
 * at the client's endpoint.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.OrgNetworkType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.ResourceType;
import com.vmware.vcloud.api.rest.schema.TaskType;
import com.vmware.vcloud.api.rest.schema.VmType;
import com.vmware.vcloud.sdk.constants.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class VcloudClient {

    private static final JAXBContext CONTEXT;
    static {
        try {
            CONTEXT = JAXBContext.newInstance(ResourceType.class, VmType.class, OrgNetworkType.class, TaskType.class);
        } catch (JAXBException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final String endpoint;
    private String token;

    /**
     * The version argument is ignored and every request asks for 1.5 in its Accept header, whereas
     * the SDK's client sends the version it was built with.
     */
    public VcloudClient(String endpoint, Version version) {
        this.endpoint = endpoint.replaceAll("/+$", "");
    }

    public void login(String user, String password) throws VCloudException {
        String basic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = send("POST", endpoint + "/sessions", "Basic " + basic, null);
        token = connection.getHeaderField("x-vcloud-authorization");
        connection.disconnect();
        if (token == null) {
            throw new VCloudException("Cannot login to " + endpoint);
        }
    }

    public HashMap<String, ReferenceType> getOrgRefsByName() throws VCloudException {
        HashMap<String, ReferenceType> orgRefsByName = new HashMap<String, ReferenceType>();
        for (ReferenceType orgRef : get(endpoint + "/org", ResourceType.class).getLink()) {
            orgRefsByName.put(orgRef.getName(), orgRef);
        }
        return orgRefsByName;
    }

    <T> T get(String href, Class<T> type) throws VCloudException {
        return call("GET", href, null, type);
    }

    Task task(String method, String href, Object body) throws VCloudException {
        return new Task(this, call(method, href, body, ResourceType.class));
    }

    <T> T call(String method, String href, Object body, Class<T> type) throws VCloudException {
        if (token == null) {
            throw new VCloudException("Not logged in to " + endpoint);
        }
        HttpURLConnection connection = send(method, href, null, body);
        try (InputStream in = connection.getInputStream()) {
            return type.cast(CONTEXT.createUnmarshaller().unmarshal(in));
        } catch (IOException | JAXBException e) {
            throw new VCloudException(method + " " + href + " failed", e);
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection send(String method, String href, String authorization, Object body) throws VCloudException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(href).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/*+xml;version=1.5");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            } else {
                connection.setRequestProperty("x-vcloud-authorization", token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/*+xml");
                try (OutputStream out = connection.getOutputStream()) {
                    CONTEXT.createMarshaller().marshal(body, out);
                }
            }
            // An error answer becomes a VCloudException naming only method, URL and status, and
            // the body is not read; the SDK's VCloudException also carries the server's Error
            // document through getVcloudError.
            if (connection.getResponseCode() >= 400) {
                throw new VCloudException(method + " " + href + " answered " + connection.getResponseCode());
            }
            return connection;
        } catch (IOException | JAXBException e) {
            throw new VCloudException(method + " " + href + " failed", e);
        }
    }
}
