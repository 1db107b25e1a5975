/*
 * Runs the lab tools as separate JVMs against the SSH and web hosts that WithLab starts before the
 * class, and checks their printed output and exit codes. Most runs go through java(), which puts
 * the lab's hosts-file option and a user.home whose known_hosts holds the lab's keys in front of
 * the arguments. ant() in turn prepends the Ant main class and the shared tasks.xml, so each
 * target gets those same settings. watch() instead starts a background Job, keeps its output up to
 * the -last_event marker and kills it.
 */
package com.hp.util;

import static com.hp.util.Run.BASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Duplicate, WatchChangeEvents and RemoteRun against the lab's SSH hosts (started here). */
class LabToolsTest extends Run.WithLab {
    /**
     * JVM[0] is the hosts-file option and JVM[1] the user.home option; watch passes only JVM[1]
     * because Job adds the hosts option itself.
     */
    static final String[] JVM = {Run.HOSTS, "-Duser.home=" + BASE + "/target/lab/home"};

    private static Run java(File dir, String... args) throws Exception {
        // JVM is copied into a fresh list, so the shared array is never changed; the options come
        // before the class name so the child JVM reads them rather than its main.
        List<String> all = new ArrayList<>(Arrays.asList(JVM));
        all.addAll(Arrays.asList(args));
        // A null stdin makes Run.cmd close the child's input at once.
        return Run.java(dir, null, all.toArray(new String[0]));
    }

    private static Run ant(File dir, String... args) throws Exception {
        // The build file is an absolute path, so dir only decides where the targets' relative
        // paths resolve, such as the remote-run upload folder.
        List<String> all = new ArrayList<>(Arrays.asList("org.apache.tools.ant.Main", "-f", BASE + "/ant/tasks.xml"));
        all.addAll(Arrays.asList(args));
        return java(dir, all.toArray(new String[0]));
    }

    @Test
    void duplicateMatchesByNumberOrNearSubject() throws Exception {
        Run run = ant(new File(BASE), "duplicate", "-Dfrom=master", "-Dto=release");
        assertEquals(0, run.exit, run.out);
        // six and five digit numbers, and a subject one character off, are matches
        assertTrue(run.out.contains("20101 merged under https://gerrit.example/20201"), run.out);
        assertTrue(run.out.contains("20102 merged under https://gerrit.example/20202"), run.out);
        assertTrue(run.out.contains("20103 merged under https://gerrit.example/20203 Commit msg delta is 1"), run.out);
        // two characters off with no number is not; the last change of each query (20304, 20204) counts
        assertTrue(run.out.contains("20106 closest match was https://gerrit.example/20204 (2) -1/-1"), run.out);
        assertTrue(run.out.contains("20304 closest match was"), run.out);
        // Six changes were queried on the from side and four on the to side.
        assertTrue(run.out.contains("From size 6 toSize 4"), run.out);
    }

    @Test
    void duplicateMainComparesTheReleaseBranchWithMaster() throws Exception {
        // Run with no arguments, the main picks its own branches, so the sizes differ from the Ant
        // run's six and four.
        Run run = java(new File(BASE), "com.hp.util.Duplicate");
        assertTrue(run.out.contains("20301 merged under https://gerrit.example/20304 Commit msg delta is 0"), run.out);
        // A change with no match is listed under "Needs merge" on its own tab-indented line.
        assertTrue(run.out.contains("Needs merge\n\thttps://gerrit.example/20302 closest"), run.out);
        assertTrue(run.out.contains("From size 2 toSize 7"), run.out);
    }

    /** WatchChangeEvents' output up to its second query, and the first batch's count and starred events. */
    private static String[] watch(String... flag) throws Exception {
        // Job already adds the hosts and trust-store options, so only user.home is passed here;
        // the flags follow the address, user and password.
        List<String> args = new ArrayList<>(Arrays.asList(JVM[1], "com.hp.util.WatchChangeEvents", "array1.example",
                "3paradm", "PASSWORD_PLACEHOLDER"));
        args.addAll(Arrays.asList(flag));
        Run.Job job = new Run.Job(args.toArray(new String[0]));
        // await returns once -last_event has appeared anywhere in the output, within a minute, and
        // fails the test otherwise.
        String out = job.await("-last_event");
        // The watcher keeps polling, so it is destroyed as soon as the marker shows; only the
        // output already read is used.
        job.p.destroy();
        // Cuts the output just after the line holding the first -last_event, so later batches
        // cannot change the counts; each line the reader appends ends in a newline, so that line
        // is complete.
        out = out.substring(0, out.indexOf('\n', out.indexOf("-last_event")) + 1);
        Matcher count = Pattern.compile("The number of events is: (\\d+)").matcher(out);
        assertTrue(count.find(), out.toString());
        // batch is everything before the line that holds the first count.
        String batch = out.substring(0, out.lastIndexOf("\n", count.start()));
        // Each starred event is counted as two "***" markers; the limit -1 keeps trailing empty
        // pieces, so e.g. 4 markers give 5 pieces and (5-1)/2 = 2 events.
        return new String[] {out.toString(), count.group(1), "" + (batch.split("\\*\\*\\*", -1).length - 1) / 2};
    }

    @Test
    @Timeout(60)
    void watchChangeEventsCarriesTheLastEventId() throws Exception {
        String[] watch = watch();
        // The first {n m} pair printed is taken as the event id.
        Matcher id = Pattern.compile("\\{(\\d+) (\\d+)\\}").matcher(watch[0]);
        assertTrue(id.find(), watch[0]);
        // The test expects that id again as n.m after -last_event, e.g. {12 34} gives "-last_event
        // 12.34 ".
        assertTrue(watch[0].contains("-last_event " + id.group(1) + "." + id.group(2) + " "), watch[0]);
        // connection events are counted and listed, not starred
        assertTrue(watch[0].contains("type=\"comp_sw_user_conn\""), watch[0]);
        // Connection events raise the count but carry no stars, so the count must be larger.
        assertTrue(Integer.parseInt(watch[1]) > Integer.parseInt(watch[2]), watch[0]);
    }

    @Test
    @Timeout(60)
    void hideconnLeavesOutConnectionEventsAndBadArgumentsShowUsage() throws Exception {
        String[] watch = watch("-hideconn");
        // With -hideconn the connection events are gone, while other events such as the node
        // status line remain.
        assertTrue(watch[0].contains("Node 0 is up") && !watch[0].contains("type=\"comp_sw_user_conn\""), watch[0]);
        // With connection events hidden, every counted event is starred, so the two numbers match.
        assertEquals(watch[2], watch[1], watch[0]);
        // An unknown flag such as -hide must print the usage and exit with 1.
        Run run = Run.java(new File(BASE), null, "com.hp.util.WatchChangeEvents", "array1.example", "3paradm", "x", "-hide");
        assertEquals(1, run.exit);
        assertTrue(run.out.startsWith("Usage: "), run.out);
    }

    @Test
    void remoteRunUploadsTheNewestBuildThroughFremont() throws Exception {
        File up = new File(BASE, "target/test-base/remoterun");
        // Starts from an empty folder, so only the two zips written below can be picked.
        FileUtils.deleteDirectory(up);
        // The key goes under run/, the Ant working directory, at Tools/src/key.
        Path key = Files.createDirectories(up.toPath().resolve("run/Tools/src/key"));
        Files.copy(Path.of(BASE, "target/lab/gateway-two/id_rsa"), key.resolve("id_rsa"), StandardCopyOption.REPLACE_EXISTING);
        File old = new File(up, "build-imc5-old.zip");
        Files.writeString(old.toPath(), "old build");
        // The old build is backdated by a minute so the new one is the newest.
        old.setLastModified(System.currentTimeMillis() - 60000);
        // The timestamp makes the name differ from run to run.
        String newest = "build-imc5-" + System.currentTimeMillis() + ".zip";
        Files.writeString(up.toPath().resolve(newest), "new build\n");
        // The remote command prints the uploaded file, writes to stderr and exits with 3.
        Run r = ant(new File(up, "run"), "remoterun", "-Dnetwork=fremont", "-Dcmd=cat " + newest + "; echo bad >&2; exit 3");
        // Ant still exits 0: the remote status is only printed, as the next check shows.
        assertEquals(0, r.exit, r.out);
        // "100%" is the upload progress, and "bad" shows that stderr comes back too.
        assertTrue(r.out.contains("100%") && r.out.contains("new build") && r.out.contains("bad"), r.out);
        assertTrue(r.out.contains("exit-status: 3"), r.out);
        // Removes the uploaded copy from the target's builder folder so repeated runs leave
        // nothing behind.
        new File(BASE, "target/lab/targets/target-one.example/builder/" + newest).delete();
    }

    @Test
    void remoteRunOtherNetworksAndUnknownOne() throws Exception {
        // This folder holds no build zip, so there is nothing to upload.
        File run = new File(BASE, "target/test-base/remoterun-none/run");
        run.mkdirs();
        for (String network : new String[] {"ROSEVILLE", "SPRINGS"}) {
            Run r = ant(run, "remoterun", "-Dnetwork=" + network, "-Dhost=target-two.example", "-Dcmd=pwd");
            assertTrue(r.out.contains("Did not find any files to upload!"), r.out);
            // pwd shows the command runs in the target's builder folder.
            assertTrue(r.out.contains("target/lab/targets/target-two.example/builder\n"), r.out);
            // a home whose known_hosts lacks the first host's key: that host is refused
            r = Run.java(run, null, Run.HOSTS, "-Duser.home=" + run, "org.apache.tools.ant.Main", "-f",
                    BASE + "/ant/tasks.xml", "remoterun", "-Dnetwork=" + network, "-Dhost=target-two.example");
            assertEquals(1, r.exit, r.out);
            // The refused host is the first one each network's route connects to: target-two for
            // SPRINGS, gateway-one for ROSEVILLE.
            assertTrue(r.out.contains("reject HostKey: " + (network.equals("SPRINGS") ? "target-two" : "gateway-one")), r.out);
        }
        // Network names are matched regardless of case: "fremont" is accepted above, and "Nowhere"
        // is reported as NOWHERE.
        Run r = ant(run, "remoterun", "-Dnetwork=Nowhere");
        assertEquals(1, r.exit);
        assertTrue(r.out.contains("Unknown network NOWHERE please pick from ["), r.out);
    }
}
