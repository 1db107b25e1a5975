// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the arrays the server is connected to. An array is found by an address of its description
// under the lab folder: the folder "lab" beside the hosts file of -Djdk.net.hosts.file
// (stubs/lab). An address is looked up there, never dialed.
package com.tpd.inform.api;

import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.comm.TPDTrustedCredentials;
import com.tpd.inform.data.exception.TPDException;
import com.tpd.inform.datastore.TPDDataStore;
import com.tpd.inform.datastore.immutable.IList;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import lab.StorageArray;

public class TPDArrayManager {

    /** The connected arrays by UID, in the order they were connected. */
    private final Map<String, TPDStorageArray> arrays = new LinkedHashMap<>();

    /**
     * The array at the credential's IP address, else at its host name, which this does not
     * connect; a TPDException when no array answers there.
     */
    public TPDStorageArray find(TPDTrustedCredentials cred) throws TPDException {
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
        return new TPDStorageArray(description);
    }

    /**
     * Logs in to the array at the credential's IP address (else its host name) with its user and
     * password, or again; it is then one of the arrays the server works with, its objects in the
     * data store.
     */
    public synchronized TPDStorageArray connect(TPDTrustedCredentials cred) throws TPDException {
        TPDStorageArray array = find(cred);
        String password = array.getDescription().passwords().get(cred.getUserName());
        if (password == null || !password.equals(cred.getPassword())) {
            throw new TPDException("The array at " + cred.getIpAddress() + " refused the login of " + cred.getUserName());
        }
        arrays.put(array.getUID(), array);
        TPDDataStore.getInstance().load(array);
        return array;
    }

    /** Ends the connection to the array of that UID (WWN), if there is one. */
    public synchronized void disconnect(String uid) {
        arrays.remove(uid);
        TPDDataStore.getInstance().unload(uid);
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
