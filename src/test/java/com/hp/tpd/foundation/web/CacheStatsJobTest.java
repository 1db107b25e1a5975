/*
 * Checks the cache statistics job by connecting arrays through the shared Rest helper, running the
 * job once, and reading back only the part of foundation.log that this run appended. The two run
 * tests compare the counts per cached class and per array UID. The interval test sets a system
 * property around getInterval and clears it afterwards.
 */
package com.hp.tpd.foundation.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.foundation.logic.tpd.DeviceSessionLogicData;
import com.hp.util.Rest;
import com.tpd.inform.api.TPDApi;
import com.tpd.inform.api.TPDArrayManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** The cache statistics job over the arrays connected with the array library, its runs read in foundation.log. */
class CacheStatsJobTest {
    /**
     * The array manager from the TPDApi singleton, used here only to disconnect one array so that
     * its cached objects drop out of the next run.
     */
    private static final TPDArrayManager arrays = TPDApi.getInstance().getArrayManager();

    /** Connects the array at the address; its UID. */
    private static String connect(String address) throws Exception {
        // The same address is passed as all three arguments, and the result is used as the UID
        // that the expected log lines name.
        return Rest.connect(address, address, address);
    }

    /** What one run of the job logs. */
    private static String run(CacheStatsJob job) throws Exception {
        File log = new File("foundation.log");
        // The log's size before the run; cutting the text at this offset keeps what earlier runs
        // and tests wrote out of the match.
        long before = log.length();
        job._run();
        return new String(Files.readAllBytes(Paths.get("foundation.log"))).substring((int) before);
    }

    @Test
    void runLogsTheCachedObjectsPerClassAndPerArrayAndTheSessions() throws Exception {
        CacheStatsJob job = new CacheStatsJob();
        String array1 = connect("array1.example");
        String array2 = connect("array2.example");
        String log = run(job);
        // Class lines come in a fixed order and the total is their sum: 2 + 1 + 1 + 1 + 3 = 8,
        // which also equals the per-array totals 6 + 2 below.
        assertTrue(log.contains("[Metrics] Cache stats\n   cacheupdate=TPDCpg : 2\n   cacheupdate=TPDHost : 1\n"
                + "   cacheupdate=TPDPort : 1\n   cacheupdate=TPDVLun : 1\n   cacheupdate=TPDVolume : 3\n"
                + "   cacheupdate=total : 8\n"), log);
        assertTrue(log.contains("[Metrics] Cache stats by array\n"), log);
        assertTrue(log.contains("   cachetotal=" + array1 + " : 6\n") && log.contains("   cachetotal=" + array2 + " : 2\n"),
                log);
        // The expected session count is read after the run, from the same DeviceSessionLogicData
        // the job reports.
        assertTrue(log.contains("[Metrics] Number of sessions " + DeviceSessionLogicData.getNumberOfSession()), log);
    }

    @Test
    void classesWithNoObjectLeftAreLeftOutOfTheTotal() throws Exception {
        CacheStatsJob job = new CacheStatsJob();
        String array1 = connect("array1.example");
        String array2 = connect("array2.example");
        // With array1 disconnected only array2's objects remain (TPDCpg 1 and TPDVolume 1, total
        // 2), so TPDHost, TPDPort and TPDVLun get no line at all rather than a zero.
        arrays.disconnect(array1);
        String log = run(job);
        assertTrue(log.contains("Cache stats\n   cacheupdate=TPDCpg : 1\n   cacheupdate=TPDVolume : 1\n"
                + "   cacheupdate=total : 2\n"), log);
        assertTrue(log.contains("Cache stats by array\n   cachetotal=" + array2 + " : 2\n"), log);
        // The UID of the disconnected array must not appear anywhere in this run's output.
        assertFalse(log.contains(array1), log);
    }

    @Test
    void intervalIsNeverUnderAMinute() {
        CacheStatsJob job = new CacheStatsJob();
        try {
            // A configured 5 is raised to the 60-second floor, while 90 is above it and kept as
            // given.
            System.setProperty("datastore.stats.interval", "5");
            assertEquals(60, job.getInterval());
            System.setProperty("datastore.stats.interval", "90");
            assertEquals(90, job.getInterval());
        } finally {
            // Clearing in finally keeps the property from reaching other tests even when an
            // assertion fails.
            System.clearProperty("datastore.stats.interval");
        }
    }
}
