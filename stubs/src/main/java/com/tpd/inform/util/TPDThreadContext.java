// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the context a periodic job's thread runs in, which the job may replace before each run.
package com.tpd.inform.util;

public class TPDThreadContext {
}
