/*
 * Runs the gate report tools against a local lab stub that serves recorded builds and writes sent
 * mail as files to a temporary directory. GerritStatus, RecentFailures and FlakeyTestDetector each
 * run twice, by their main and as an Ant target, each in a new JVM, and both outputs must hold the
 * expected lines. The lab is started once after the mail property is set and is closed after all
 * tests.
 */
package com.hp.util;

import static com.hp.util.Run.BASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.collect.Multimap;

import lab.Lab;

/** GerritStatus, RecentFailures and FlakeyTestDetector against the lab's Jenkins (stubs/lab/gate-builds.txt) and mail stand-ins. */
class GateReportsTest {
    /**
     * Prefix of every change link in the recorded builds.
     */
    static final String CHANGE = "http://gerrit.example/r/";
    /**
     * Expected report: each test that failed in more than one submission, followed by the links of
     * those submissions.
     */
    static final String REPORT = "These tests failed more than 1 submission(s)\n\ncom.hp.tpd.CertificateTest.testImport\n\t" + CHANGE
            + "1010\n\t" + CHANGE + "1026\ncom.hp.tpd.SessionTest.testLogin\n\t" + CHANGE + "1007\n\t" + CHANGE + "1013\n\t" + CHANGE + "1021\n\t" + CHANGE + "1023\n";

    @TempDir
    static Path mail;
    static Lab lab;

    /** The lab, its mail in mail (so not Run.WithLab). */
    @BeforeAll
    static void startLab() throws Exception {
        // Must be set before Lab.start so that the lab writes mail to this directory; the static
        // temporary directory already exists when this runs.
        System.setProperty("lab.mail", mail.toString());
        lab = Lab.start(new File(BASE, "stubs/lab"));
    }

    @AfterAll
    static void stopLab() {
        lab.close();
    }

    /** The job's main, then its target of ant/tasks.xml, each in a JVM of its own: their outputs. */
    private static String[] run(String main, String target) throws Exception {
        // Both runs must exit 0; on failure their output becomes the assertion message.
        Run cli = Run.java(new File(BASE), null, Run.HOSTS, "com.hp.util." + main);
        assertEquals(0, cli.exit, cli.out);
        Run ant = Run.java(new File(BASE), null, Run.HOSTS, "org.apache.tools.ant.Main", "-f", BASE + "/ant/tasks.xml", target);
        assertEquals(0, ant.exit, ant.out);
        return new String[] { cli.out, ant.out };
    }

    @Test
    void gerritStatusCountsOnlyExactPassesAsPasses() throws Exception {
        for (String out : run("GerritStatus", "gerritstatus")) {
            // #23 (unstable) is a failure here; all 36 builds are counted
            assertTrue(out.contains("    8 \t 1/8 (12%)") && out.contains("   32 \t 11/32 (34%)") && out.contains("   36 \t 12/36 (33%)"), out);
        }
    }

    @Test
    void recentFailuresListsTheSampleThenTestsOfSeveralSubmissions() throws Exception {
        for (String out : run("RecentFailures", "recentfailures")) {
            // Build #5 is in the sample but #4 is not, since #4 is the 33rd newest and the sample
            // holds the newest 32.
            assertTrue(out.contains("GerritGate #5  " + CHANGE + "1005 [PASS]") && !out.contains("GerritGate #4 "), out);
            // A build without a change link is listed with a note in place of the link.
            assertTrue(out.contains("GerritGate #20  Gerrit link not found(retriggered?) [FAIL]"), out);
            assertTrue(out.contains("GerritGate #16  " + CHANGE + "1015 [FAIL]"), out);
            assertTrue(out.contains("com.hp.tpd.CertificateTest.testImport-->[") && out.contains("com.hp.tpd.SessionTest.testLogin-->["), out);
            // A test that failed for only one change, and the compile failure key, are left out.
            assertFalse(out.contains("EventTest.testPoll-->") || out.contains("Compile Failure-->"), out);
        }
    }

    @Test
    void flakeyTestDetectorMailsTheReportFromAntOnly() throws Exception {
        String[] outs = run("FlakeyTestDetector", "flakey");
        // The main prints the report but sends nothing; the Ant run sends four mails, one per
        // recipient.
        assertTrue(outs[0].contains("emailing\n" + REPORT) && !outs[0].contains("Sent message"), outs[0]);
        assertEquals(4, mail.toFile().list().length, outs[1]);
        for (String to : new String[] { "one", "two", "three", "four" }) {
            File[] sent = mail.toFile().listFiles((dir, name) -> name.endsWith("-dev." + to + "@corp.example.eml"));
            // Line endings are changed to "\n" so that the mail text can be compared with REPORT.
            String text = Files.readString(sent[0].toPath()).replace("\r\n", "\n");
            assertTrue(text.contains("Subject: Possible Flakey Test") && text.endsWith(REPORT), text);
        }
    }

    /** The sample, the Compile Failure key, the submissions counted and the exact pass test. */
    @Test
    void submissionsByFailedTestOfTheNewest32() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what failedSubmissionsByReason prints while it returns the failures mapped by
        // test.
        Multimap<String, String> failures = Run.printing(printed, RecentFailures::failedSubmissionsByReason);
        // #4 (change 1004) is the 33rd newest build
        assertEquals(Set.of(CHANGE + "1010", CHANGE + "1026"), failures.get("com.hp.tpd.CertificateTest.testImport"));
        // twice for change 1013 and once with no trigger line
        assertEquals(Set.of(CHANGE + "1013"), failures.get("com.hp.tpd.EventTest.testPoll"));
        // builds #16, #18 and #31 have no report: kept here, left out of the reports above
        assertEquals(3, failures.get(FlakeyTestDetector.COMPILE_FAILURE).size());
        assertTrue(printed.toString().contains("GerritGate #23  " + CHANGE + "1021 [FAIL]\n\tcom.hp.tpd.SessionTest.testLogin"), printed.toString());
        // Only the "Back to normal" status counts as a pass; "unstable" does not.
        assertTrue(RecentFailures.pass("GerritGate #7 (Back to normal)") && !RecentFailures.pass("GerritGate #7 (unstable)"));
    }
}
