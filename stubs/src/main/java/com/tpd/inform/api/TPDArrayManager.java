// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the arrays the server is connected to. An array is found by an address of its description
// under the lab folder: the folder "lab" beside the hosts file of -Djdk.net.hosts.file
// (stubs/lab). An address is looked up there, never dialed. The array presents the certificate
// lab.StorageArray makes from its settings, and takes the logins of its users.
package com.tpd.inform.api;

import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.comm.TPDTrustedCredentials;
import com.tpd.inform.data.exception.TPDException;
import com.tpd.inform.datastore.immutable.IList;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import lab.StorageArray;

public class TPDArrayManager {

    /** The connected arrays by UID, in the order they were connected. */
    private final Map<String, TPDStorageArray> arrays = new LinkedHashMap<>();

    /** The description of the array at the credential's IP address, else its host name. */
    private static StorageArray find(TPDTrustedCredentials cred) throws TPDException {
        File lab = new File(new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).getAbsoluteFile()
                .getParentFile(), "lab");
        StorageArray description;
        try {
            description = StorageArray.find(lab, cred.getIpAddress());
            if (description == null) {
                description = StorageArray.find(lab, cred.getHostName());
            }
        } catch (IOException e) {
            throw new TPDException("Cannot read the arrays under " + lab + ": " + e.getMessage());
        }
        if (description == null) {
            throw new TPDException("No array answers at " + cred.getIpAddress());
        }
        return description;
    }

    /** The certificate that the array at the credential's address presents (its TLS handshake). */
    public X509Certificate getCertificate(TPDTrustedCredentials cred) throws TPDException {
        try {
            return find(cred).certificate();
        } catch (IOException e) {
            throw new TPDException("Cannot make the certificate of " + cred.getHostName() + ": " + e.getMessage());
        }
    }

    /**
     * Logs in to the array at the credential's address with its user and password, or again; the
     * array is then one of the arrays the server works with.
     */
    public synchronized TPDStorageArray connect(TPDTrustedCredentials cred) throws TPDException {
        StorageArray description = find(cred);
        String password = description.passwords().get(cred.getUserName());
        if (password == null || !password.equals(cred.getPassword())) {
            throw new TPDException("The array at " + cred.getIpAddress() + " refused the login of " + cred.getUserName());
        }
        TPDStorageArray array = new TPDStorageArray(description);
        arrays.put(array.getUID(), array);
        return array;
    }

    /** Ends the connection to the array of that UID (WWN), if there is one. */
    public synchronized void disconnect(String uid) {
        arrays.remove(uid);
    }

    /** The connected arrays. */
    public synchronized IList<TPDStorageArray> getAllArrays() {
        return IList.copyOf(arrays.values());
    }

    /** The connected array of that UID (WWN), null when there is none. */
    public synchronized TPDStorageArray getArray(String uid) {
        return arrays.get(uid);
    }
}
