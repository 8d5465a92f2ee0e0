/*
 * Wraps one VcloudConnection and turns its query records and documents into model objects. Most
 * listing methods run one paged query and wrap each record. The host methods also fetch each
 * host's own document for its details, and getVAppDetails fetches the vApp document. Lookups by
 * uuid compare against uuidOf of each record's href, ignoring case. The connection logs in during
 * construction and ends in close, so an instance is closed once and not used afterwards.
 */
package com.company.product.libs.vcloud.service;

import com.company.product.libs.vcloud.model.DatastoreRecord;
import com.company.product.libs.vcloud.model.HostRecord;
import com.company.product.libs.vcloud.model.OrgRecord;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.model.VdcRecord;
import com.company.product.libs.vcloud.service.connection.VcloudConnection;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * What the product reads from a vCloud Director: organizations, virtual datacenters with their storage profiles and
 * networks, vApps with their machines, and the vCenters, hosts and datastores behind them. One instance holds one
 * session; close ends it.
 */
public class VcloudService implements AutoCloseable {

    /**
     * Matches a last path segment made of letters, a hyphen, then 36 hex digits or hyphens (the
     * length of a standard UUID text). Group 1 is the uuid without its prefix.
     */
    private static final Pattern PREFIXED_UUID = Pattern.compile("^[a-zA-Z]+-([0-9a-fA-F-]{36})$");

    private final VcloudConnection connection;

    public VcloudService(String host, Integer port, String username, String password) throws IOException {
        // Login happens here, and a failure throws before any object exists, with the connection
        // having already closed its HTTP client.
        this.connection = new VcloudConnection(host, port, username, password);
    }

    public String getApiVersion() {
        return connection.getApiVersion();
    }

    public List<OrgRecord> getOrgs() throws IOException {
        List<OrgRecord> result = new ArrayList<>();
        for (Element record : connection.query(VcloudDirectorConstants.QUERY_ORGANIZATION, null)) {
            result.add(new OrgRecord(record));
        }
        return result;
    }

    /**
     * The vCloud uuids of the vCenters registered in the director.
     */
    public List<String> getVirtualCenterUuids() throws IOException {
        List<String> result = new ArrayList<>();
        for (Element record : connection.query(VcloudDirectorConstants.QUERY_VIRTUAL_CENTER, null)) {
            // Only the href of each vCenter record is used, and a record without href adds a null
            // entry.
            result.add(uuidOf(VcloudConnection.attribute(record, "href")));
        }
        return result;
    }

    /**
     * The hosts with the details their own documents give.
     */
    public List<HostRecord> getHosts() throws IOException {
        List<HostRecord> result = new ArrayList<>();
        for (Element record : connection.query(VcloudDirectorConstants.QUERY_HOST, null)) {
            HostRecord host = new HostRecord(record);
            // Costs one extra GET per host, so the time grows with the number of hosts.
            host.setHostDetails(new HostRecord.HostDetails(connection.get(host.getHref()).getDocumentElement()));
            result.add(host);
        }
        return result;
    }

    /**
     * The host whose link ends in the uuid, or null.
     */
    public HostRecord getHostByUuid(String uuid) throws IOException {
        // The query has no filter, so every host is listed and compared locally, and only the
        // matching host's document is fetched.
        for (Element record : connection.query(VcloudDirectorConstants.QUERY_HOST, null)) {
            HostRecord host = new HostRecord(record);
            // A null uuid never matches, so the method reads all pages and then returns null.
            if (uuid != null && uuid.equalsIgnoreCase(uuidOf(host.getHref()))) {
                host.setHostDetails(new HostRecord.HostDetails(connection.get(host.getHref()).getDocumentElement()));
                return host;
            }
        }
        return null;
    }

    public List<DatastoreRecord> getDatastores() throws IOException {
        List<DatastoreRecord> result = new ArrayList<>();
        for (Element record : connection.query(VcloudDirectorConstants.QUERY_DATASTORE, null)) {
            result.add(new DatastoreRecord(record));
        }
        return result;
    }

    /**
     * The datastore with the managed object id on the vCenter of the name, or null.
     */
    public DatastoreRecord getDatastoreByMorRefAndVc(String moref, String vcName) throws IOException {
        // The server returns only datastores with this managed object id. Such ids are unique only
        // within one vCenter, so vcName then picks among them.
        for (Element record : connection.query(VcloudDirectorConstants.QUERY_DATASTORE, "moref==" + moref)) {
            DatastoreRecord datastore = new DatastoreRecord(record);
            // A null vcName accepts the first record the server returned.
            if (vcName == null || vcName.equals(datastore.getVcName())) {
                return datastore;
            }
        }
        return null;
    }

    public List<VdcRecord> getVdcs() throws IOException {
        return records(VcloudDirectorConstants.QUERY_VDC);
    }

    public List<VdcRecord> getVdcStorageProfiles() throws IOException {
        return records(VcloudDirectorConstants.QUERY_VDC_STORAGE_PROFILE);
    }

    public List<VdcRecord> getVdcNetworks() throws IOException {
        return records(VcloudDirectorConstants.QUERY_VDC_NETWORK);
    }

    public List<VAppRecord> getVapps() throws IOException {
        List<VAppRecord> result = new ArrayList<>();
        for (Element record : connection.query(VcloudDirectorConstants.QUERY_VAPP, null)) {
            result.add(new VAppRecord(record));
        }
        return result;
    }

    /**
     * The vApp whose link ends in the uuid, or null.
     */
    public VAppRecord getVappByUuid(String uuid) throws IOException {
        // Lists every vApp and then scans, so each lookup pages through the whole query.
        for (VAppRecord record : getVapps()) {
            if (uuid != null && uuid.equalsIgnoreCase(uuidOf(record.getHref()))) {
                return record;
            }
        }
        return null;
    }

    public VAppDetails getVAppDetails(VAppRecord record) throws IOException {
        // get uses the href as is when it starts with http; otherwise it prefixes the server
        // address.
        return new VAppDetails(connection.get(record.getHref()).getDocumentElement());
    }

    @Override
    public void close() throws IOException {
        connection.close();
    }

    /**
     * Shared by the three datacenter listings, which differ only in query type and all map to
     * VdcRecord.
     */
    private List<VdcRecord> records(String type) throws IOException {
        List<VdcRecord> result = new ArrayList<>();
        for (Element record : connection.query(type, null)) {
            result.add(new VdcRecord(record));
        }
        return result;
    }

    /**
     * The uuid a link ends in, without the "vapp-" or "vm-" style prefix: ".../vApp/vapp-1f2e..." gives "1f2e...".
     */
    public static String uuidOf(String href) {
        if (href == null) {
            return null;
        }
        // Dropping one trailing slash makes ".../vapp-x/" give the same segment as ".../vapp-x".
        String segment = href.endsWith("/") ? href.substring(0, href.length() - 1) : href;
        // lastIndexOf gives -1 when there is no slash, so the whole string is kept.
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        Matcher matcher = PREFIXED_UUID.matcher(segment);
        // A segment that does not fit the prefix pattern is returned whole, for example "abc"
        // gives "abc".
        return matcher.matches() ? matcher.group(1) : segment;
    }
}
