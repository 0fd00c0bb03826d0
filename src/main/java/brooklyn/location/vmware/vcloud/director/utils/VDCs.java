package brooklyn.location.vmware.vcloud.director.utils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.sdk.Organization;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.Vdc;

import java.util.NoSuchElementException;

public class VDCs {

    /**
     * Returns the {@link Vdc} instance that has the specified name in the specified organization.
     * 
     * @param client the VCloud client
     * @param orgName the organization's name
     * @param vdcName The name of the vdc.
     * 
     * @return The vDC instance.
     * @throws VCloudException in case of a failure.
     */
    public static Vdc getVdcByName(VcloudClient client, String orgName, String vdcName) throws VCloudException {
        Preconditions.checkNotNull(orgName, "orgName must not be null");
        Preconditions.checkNotNull(vdcName, "vdcName must not be null");

        Organization org = Orgs.getOrganization(client, orgName);
        Optional<ReferenceType> vdcRefOptional = Optional.fromNullable(org.getVdcRefByName(vdcName));
        if (vdcRefOptional.isPresent() == false) {
            throw new NoSuchElementException("Unknown vDC: " + vdcName + " in this org: " + orgName);
        }
        return Vdc.getVdcByReference(client, vdcRefOptional.get());
    }
}
