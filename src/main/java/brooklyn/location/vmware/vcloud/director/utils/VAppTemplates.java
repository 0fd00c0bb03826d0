package brooklyn.location.vmware.vcloud.director.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VappTemplate;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.Vdc;

import java.util.HashMap;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VAppTemplates {

    public static final Logger log = LoggerFactory.getLogger(VAppTemplates.class);
    
    /**
     * Returns the {@link VappTemplate} instance that has the specified name in the specified
     * organizational virtual datacenter.
     * 
     * @param client
     *            The vCloud client.
     * @param vdc
     *            The vdc that contains the vApp template.
     * @param vappTemplateName
     *            The name of the vApp template.
     * @return The vApp template instance.
     * @throws VCloudException
     */
    public static VappTemplate getVappTemplate(VcloudClient client, Vdc vdc, String vappTemplateName) throws VCloudException {
        Preconditions.checkNotNull(vdc, "vdc must not be null");
        Preconditions.checkNotNull(vappTemplateName, "vappTemplateName must not be null");

        HashMap<String, ReferenceType> vAppTemplateRefsByName = Maps.newHashMap();
        for (ReferenceType vappTemplateRef : vdc.getVappTemplateRefs()) {
            vAppTemplateRefsByName.put(vappTemplateRef.getName(), vappTemplateRef);
        }
        if (!vAppTemplateRefsByName.containsKey(vappTemplateName)) {
            log.warn("vCloud unknown vappTemplateName " + vappTemplateName);
            log.info("vCloud vappTemplateNames (" + vAppTemplateRefsByName.size() + ") are:");
            for (String name : vAppTemplateRefsByName.keySet()) {
                log.info("\t vCloud vappTemplates - {} = {}", name, vAppTemplateRefsByName.get(name));
            }
            throw new NoSuchElementException("Unknown vCloud vappTemplateName " + vappTemplateName);
        }
        return VappTemplate.getVappTemplateByReference(client, vAppTemplateRefsByName.get(vappTemplateName));
    }
}
