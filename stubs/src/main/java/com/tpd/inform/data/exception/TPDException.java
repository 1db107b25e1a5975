// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// an error talking to or reading from an array.
package com.tpd.inform.data.exception;

public class TPDException extends Exception {

    private static final long serialVersionUID = 1L;

    public TPDException(String message) {
        super(message);
    }
}
