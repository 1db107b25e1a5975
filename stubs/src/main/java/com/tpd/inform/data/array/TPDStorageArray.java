// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// one connected storage array, as its description under stubs/lab/arrays (lab.StorageArray) says.
package com.tpd.inform.data.array;

import com.tpd.inform.data.exception.TPDException;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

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
