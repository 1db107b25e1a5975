// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// its entry point, over the arrays the server is connected to.
package com.tpd.inform.api;

import com.tpd.inform.data.array.TPDStorageArray;

import java.util.List;

public class TPDApi {

    private static final TPDApi instance = new TPDApi();

    private final TPDArrayManager arrayManager = new TPDArrayManager();

    private final TPDUserManager userManager = new TPDUserManager();

    public static TPDApi getInstance() {
        return instance;
    }

    public TPDArrayManager getArrayManager() {
        return arrayManager;
    }

    public TPDUserManager getUserManager() {
        return userManager;
    }

    /** The UIDs (WWNs) of the connected arrays. */
    public List<String> getAllArraysUID() {
        return arrayManager.getAllArrays().stream().map(TPDStorageArray::getUID).toList();
    }
}
