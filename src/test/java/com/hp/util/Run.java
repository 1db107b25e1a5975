package com.hp.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a command (a java main of this build when the first word is a class name) and keeps its output. */
public class Run {
    public static final String CP = System.getProperty("java.class.path");
    /** The checkout. */
    public static final String BASE = System.getProperty("basedir");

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
}
