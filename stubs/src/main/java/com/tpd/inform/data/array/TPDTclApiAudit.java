// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// one record of an array's TCL API audit log (tclapi.<n> of its description).
package com.tpd.inform.data.array;

public record TPDTclApiAudit(String time, String user, String clientAddress, String result, String command) {
}
