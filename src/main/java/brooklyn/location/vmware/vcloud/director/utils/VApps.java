package brooklyn.location.vmware.vcloud.director.utils;

import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.Vapp;
import com.vmware.vcloud.sdk.VcloudClient;

import java.io.Serializable;

public class VApps implements Serializable {

    /**
     * Reload vApp information from VCloud Director.
     * 
     * @param client the vCloud Director client
     * @param vApp vApp to reload
     * @return vApp refreshed from VCloud Director
     * @throws VCloudException if error occurs
     */
    public static Vapp refreshVapp(VcloudClient client, Vapp vApp) throws VCloudException {
        return Vapp.getVappByReference(client, vApp.getReference());
    }
}
