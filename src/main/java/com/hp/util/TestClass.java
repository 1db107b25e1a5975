/*
 * Runs one compiled test class in a separate JVM through the JUnit command-line runner and records
 * the result. The constructor turns a .class file path into a fully qualified class name. execute
 * then starts the child through startProcess, waits for it to exit, and sets the state and the
 * static success and failure counters shared by all instances. A single shared timer kills any
 * child still running after five minutes. setClasspath must be called before execute, because the
 * child's command line reads the static classpath.
 */
package com.hp.util;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class TestClass {

    public enum STATE {
        RUNNING, FAIL, UNKNOWN, PASS
    }

    /**
     * Shared by every instance; being atomic, concurrent execute calls each add exactly one.
     */
    public static AtomicInteger successCount = new AtomicInteger();

    public static AtomicInteger failureCount = new AtomicInteger();

    private final File testClass;

    private String className;

    private STATE state = STATE.UNKNOWN;

    public String stderr;

    public String stdout;

    private static String classpath;

    /**
     * One timer thread runs the kill tasks of all instances.
     */
    private static Timer timer = new Timer();

    private File homeDir;

    /**
     * Set by startProcess and cancelled by execute once the child exits.
     */
    private TimerTask deathWatch;

    /**
     * Null until execute starts it; toString falls back to N/A while it is null.
     */
    private Stopwatch startedAt;

    private StringBuilder xmlReport = new StringBuilder();

    public float lastTime;

    public TestClass(File file, String testClassDir) throws IOException, ClassNotFoundException {
        this.testClass = file;
        File f = new File(testClassDir);
        // The class name is the file path relative to testClassDir, and the +1 drops the
        // separator. For example, dir /t/classes and file /t/classes/a/B.class give a/B.class,
        // which the next line turns into a.B. The file must lie inside that directory.
        this.className = this.testClass.getCanonicalPath().substring(f.getCanonicalPath().length() + 1);
        this.className = className.replace("/", ".").replace("\\", ".").replaceAll("\\.class$", "");
    }

    public static void setClasspath(String classpath) {
        TestClass.classpath = classpath;
    }

    public static String getClasspath() {
        return classpath;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Blocks until the child exits. A nonzero exit status counts as failure. Output is read while
     * the child runs, so it cannot stall on a full pipe, and kept only on failure. If interrupted,
     * the state stays RUNNING and no counter changes.
     */
    public void execute(File homeDir) throws IOException {
        this.homeDir = homeDir;
        xmlReport.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        startedAt = Stopwatch.createStarted();
        Process p = startProcess(className);
        final CheckCase.StreamGrabber out = new CheckCase.StreamGrabber(p.getInputStream());
        final CheckCase.StreamGrabber err = new CheckCase.StreamGrabber(p.getErrorStream());
        setState(STATE.RUNNING);
        try {
            int ec = p.waitFor();
            // Waits for both stream readers to finish, so getOutput returns the whole output.
            out.join();
            err.join();
            p.getOutputStream().close();
            if (ec != 0) {
                stderr = err.getOutput();
                stdout = out.getOutput();
                setState(STATE.FAIL);
                failureCount.incrementAndGet();
            } else {
                successCount.incrementAndGet();
                setState(STATE.PASS);
            }
            // Cancels the pending kill so it cannot fire on a finished child; the stopwatch stops
            // only here.
            if (deathWatch != null) {
                deathWatch.cancel();
                deathWatch = null;
                startedAt.stop();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private Process startProcess(final String className) throws IOException {

        ProcessBuilder pb = new ProcessBuilder();
        List<String> cmds = new ArrayList<String>();
        cmds.add("java");
        cmds.add("-cp");
        cmds.add(classpath);
        // JUnitCore exits with 1 when any test fails, and execute treats that as FAIL.
        cmds.add("org.junit.runner.JUnitCore");
        cmds.add(className);
        pb.directory(homeDir);

        StringBuilder line = new StringBuilder();
        for (String cmd : cmds) {
            line.append(cmd);
            line.append(" ");
        }
        // Writes the same space-joined command to a file named go in this JVM's working directory,
        // not in homeDir. The file is overwritten on every call.
        File gofile = new File("go");
        FileWriter fw = new FileWriter(gofile);
        fw.write(line.toString().trim());
        fw.write("\n");
        fw.close();
        pb.command(cmds);
        final Process p = pb.start();

        deathWatch = new TimerTask() {
            @Override
            public void run() {
                System.err.println("Test " + className + " took more then 5 minutes -- so we killed it!");
                try {
                    p.destroy();
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                }
            }
        };
        // 300 * 1000 ms is five minutes, matching the message.
        timer.schedule(deathWatch, 300 * 1000l);
        return p;
    }

    public void setState(STATE state) {
        this.state = state;
        // Prints the simple name, so a.b.C gives "C [PASS]", followed by the stopwatch's elapsed
        // time.
        System.out.println(className.substring(className.lastIndexOf('.') + 1) + " [" + state + "] " + startedAt);
    }

    public STATE getState() {
        return state;
    }

    public String toString() {
        // lastIndexOf returns -1 when there is no dot, so +1 gives 0 and the whole name.
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        if (startedAt != null)
            return simpleName + "(" + startedAt + ") " + className;
        else
            return simpleName + "(N/A) " + className;
    }
}
