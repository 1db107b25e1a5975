// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// one connected storage array, as its description under stubs/lab/arrays (lab.StorageArray) says.
package com.tpd.inform.data.array;

import com.tpd.inform.data.exception.TPDException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lab.StorageArray;

public class TPDStorageArray {

    private final StorageArray description;

    public TPDStorageArray(StorageArray description) {
        this.description = description;
    }

    /** The array's unique id, its WWN. */
    public String getUID() {
        return description.props.getProperty("wwn");
    }

    public String getName() {
        return description.name;
    }

    /** Whether the array has a license for the feature (one of the names of its licenses setting). */
    public boolean isLicensed(String feature) {
        return Arrays.asList(description.props.getProperty("licenses", "").trim().split("\\s+")).contains(feature);
    }

    /** The host names and addresses the array answers at, with the address each name resolves to. */
    public List<String> getAddresses() {
        List<String> addresses = new ArrayList<>(description.addresses);
        for (String name : description.addresses) {
            try {
                String ip = InetAddress.getByName(name).getHostAddress();
                if (!addresses.contains(ip)) {
                    addresses.add(ip);
                }
            } catch (UnknownHostException e) {
                // a name that does not resolve adds no address
            }
        }
        return addresses;
    }

    /** The array's TCL API audit log, oldest first. */
    public List<TPDTclApiAudit> getTclApiAudit() {
        List<TPDTclApiAudit> audit = new ArrayList<>();
        String line;
        for (int n = 1; (line = description.props.getProperty("tclapi." + n)) != null; n++) {
            String[] f = line.trim().split("\\s+", 5);
            audit.add(new TPDTclApiAudit(f[0], f[1], f[2], f[3], f[4]));
        }
        return audit;
    }

    public StorageArray getDescription() {
        return description;
    }

    /** The certificate the array presents (lab.StorageArray makes it from its settings). */
    public X509Certificate getCertificate() throws TPDException {
        try {
            return description.certificate();
        } catch (IOException e) {
            throw new TPDException("Cannot make the certificate of " + getName() + ": " + e.getMessage());
        }
    }
}
