package com.hp.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import lab.Lab;

/** Runs a command (a java main of this build when the first word is a class name) and keeps its output. */
public class Run {
    public static final String CP = System.getProperty("java.class.path");
    /** The checkout. */
    public static final String BASE = System.getProperty("basedir");
    /** The JVM option that gives the host names of the lab (stubs/hosts). */
    public static final String HOSTS = "-Djdk.net.hosts.file=" + BASE + "/stubs/hosts";

    public final int exit;
    public final String out;

    private Run(int exit, String out) {
        this.exit = exit;
        this.out = out;
    }

    /** java -cp (this build's classpath) with the JVM options and arguments given, in dir. */
    public static Run java(File dir, String stdin, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp", CP));
        cmd.addAll(Arrays.asList(args));
        return cmd(dir, stdin, cmd.toArray(new String[0]));
    }

    public static Run cmd(File dir, String stdin, String... cmd) throws IOException, InterruptedException {
        File log = File.createTempFile("run", ".log");
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log);
        Process p = pb.start();
        if (stdin != null) {
            p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        p.getOutputStream().close();
        if (!p.waitFor(240, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        log.delete();
        return new Run(p.exitValue(), out);
    }

    /** What job answers; what it prints on System.out meanwhile goes to printed. */
    public static <T> T printing(ByteArrayOutputStream printed, Callable<T> job) throws Exception {
        PrintStream out = System.out;
        try {
            System.setOut(new PrintStream(printed, true));
            return job.call();
        } finally {
            System.setOut(out);
        }
    }

    /** The tests of a class run against the lab (stubs/lab), started before them and stopped after. */
    public abstract static class WithLab {
        protected static Lab lab;

        @BeforeAll
        public static void startLab() throws Exception {
            lab = Lab.start(new File(BASE, "stubs/lab"));
        }

        @AfterAll
        public static void stopLab() {
            lab.close();
        }
    }

    /** A running java main of this build, with the lab's hosts and trust store, in the checkout. */
    public static class Job {
        public final Process p;
        public final StringBuffer out = new StringBuffer();
        private final Thread reader;

        public Job(String... args) throws IOException {
            List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp", CP, HOSTS, "-Djavax.net.ssl.trustStore="
                    + BASE + "/target/lab/truststore.p12", "-Djavax.net.ssl.trustStorePassword=changeit"));
            cmd.addAll(Arrays.asList(args));
            p = new ProcessBuilder(cmd).directory(new File(BASE)).redirectErrorStream(true).start();
            reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    for (String line; (line = r.readLine()) != null;) {
                        out.append(line + '\n');
                    }
                } catch (IOException e) {
                    // ended
                }
            });
            reader.start();
        }

        /** The output up to now, once it holds text (a minute at most). */
        public String await(String text) throws InterruptedException {
            for (int i = 0; i < 600 && out.indexOf(text) < 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(out.indexOf(text) >= 0, out.toString());
            return out.toString();
        }

        /** ENTER, then end. */
        public String enter() throws Exception {
            p.getOutputStream().write('\n');
            p.getOutputStream().close();
            return end();
        }

        /** The whole output, once the job has ended (destroyed after two minutes). */
        public String end() throws Exception {
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroy();
            }
            p.waitFor();
            reader.join();
            return out.toString();
        }
    }
}
