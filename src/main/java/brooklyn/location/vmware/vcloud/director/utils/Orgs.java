/*
 * Looks up a vCloud organization by name through the SDK client. When the name is not found, it
 * logs every known organization name and then fails.
 */
package brooklyn.location.vmware.vcloud.director.utils;

import com.google.common.base.Preconditions;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.sdk.Organization;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VcloudClient;

import java.util.HashMap;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Orgs {
    public static final Logger log = LoggerFactory.getLogger(Orgs.class);

    /**
     * Returns the {@link Organization} instance that has the specified name.
     * 
     * @param client
     *            The vCloud client.
     * @param orgName
     *            The orgName.
     * @return The organization instance.
     * @throws VCloudException
     */
    public static Organization getOrganization(VcloudClient client, String orgName) throws VCloudException {
        // A null name fails at once with NullPointerException, before any lookup.
        Preconditions.checkNotNull(orgName, "orgName must not be null");

        // The name-to-reference map is fetched from the client on each call.
        HashMap<String, ReferenceType> orgRefsByName = client.getOrgRefsByName();
        if (!orgRefsByName.containsKey(orgName)) {
            log.warn("vCloud unknown orgName " + orgName);
            log.info("vCloud orgNames (" + orgRefsByName.size() + ") are:");
            for (String name : orgRefsByName.keySet()) {
                log.info("\t vCloud orgNames - {} = {}", name, orgRefsByName.get(name));
            }
            // Unknown names end in NoSuchElementException, after the warning and the list of known
            // names have been logged.
            throw new NoSuchElementException("Unknown vCloud org " + orgName);
        }
        // Resolves the matching reference into a full Organization through the SDK.
        return Organization.getOrganizationByReference(client, orgRefsByName.get(orgName));
    }
    
}
