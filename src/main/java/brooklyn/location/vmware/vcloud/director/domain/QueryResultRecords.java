/*
 * Binds a QueryResultRecords document: a total count attribute, links, and one list per record
 * kind (edge gateways, org VDC networks and org VDCs). Each record kind is a repeated element
 * matched by name, so one result may fill any of the lists. main unmarshals a file named file.xml
 * from the working directory and prints it.
 */
package brooklyn.location.vmware.vcloud.director.domain;

import brooklyn.location.vmware.vcloud.director.client.OrgVdcNetworkRecord;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "QueryResultRecords")
public class QueryResultRecords {
    /**
     * Bound as an XML attribute named total, the default name for the setter's property, not as an
     * element.
     */
    private int total;

    /**
     * The edge gateway and link lists start empty, while the two org VDC lists start null. Check
     * those two for null when no such records were read.
     */
    private List<EdgeGatewayRecord> edgeGatewayRecords = Lists.newArrayList();
    private List<Link> links = Lists.newArrayList();
    private List<OrgVdcNetworkRecord> orgVdcNetworkRecords;
    private List<OrgVdcRecord> orgVdcRecords;

    public int getTotal() {
        return total;
    }

    @XmlAttribute
    public void setTotal(int total) {
        this.total = total;
    }

    public List<EdgeGatewayRecord> getEdgeGatewayRecords() {
        return edgeGatewayRecords;
    }

    @XmlElement(name = "EdgeGatewayRecord")
    public void setEdgeGatewayRecords(List<EdgeGatewayRecord> edgeGatewayRecords) {
        this.edgeGatewayRecords = edgeGatewayRecords;
    }

    public List<Link> getLinks() {
        return links;
    }

    @XmlElement(name = "Link")
    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public List<OrgVdcNetworkRecord> getOrgVdcNetworkRecords() {
        return orgVdcNetworkRecords;
    }

    @XmlElement(name = "OrgVdcNetworkRecord")
    public void setOrgVdcNetworkRecords(List<OrgVdcNetworkRecord> orgVdcNetworkRecords) {
        this.orgVdcNetworkRecords = orgVdcNetworkRecords;
    }

    public List<OrgVdcRecord> getOrgVdcRecords() {
        return orgVdcRecords;
    }

    @XmlElement(name = "OrgVdcRecord")
    public void setOrgVdcRecords(List<OrgVdcRecord> orgVdcRecords) {
        this.orgVdcRecords = orgVdcRecords;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("total", total)
                .add("edgeGatewayRecords", edgeGatewayRecords)
                .add("links", links)
                .add("orgVdcNetworkRecords", orgVdcNetworkRecords)
                .add("orgVdcRecords", orgVdcRecords)
                .toString();
    }

    /**
     * Builds a JAXB context for this class, reads file.xml relative to the current directory and
     * prints the result through toString. Parse failures are caught and their stack trace printed.
     */
    public static void main(String[] args) throws JAXBException {
        QueryResultRecords queryResultRecords = new QueryResultRecords();
        queryResultRecords.setTotal(10);

        Link link = new Link();
        link.setHref("ciao");

        Link link1 = new Link();
        link1.setHref("hello");

        queryResultRecords.setLinks(ImmutableList.of(link, link1));

        try {
            File file = new File("file.xml");
            JAXBContext jaxbContext = JAXBContext.newInstance(QueryResultRecords.class);

            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            QueryResultRecords queryResultRecords1 = (QueryResultRecords) jaxbUnmarshaller.unmarshal(file);
            System.out.println(queryResultRecords1);

        } catch (JAXBException e) {
            e.printStackTrace();
        }
    }
}
