/*
 * Runs the build's local Ant targets in a separate JVM inside a fresh temporary folder, and calls
 * TestClass and EncodePropertyFile directly, using fixture test classes from the compiled test
 * output. ant() points Ant at the shared tasks.xml, the fixture classes and a reports folder
 * inside the temp folder, and puts Java preferences there too. report() writes minimal JUnit XML
 * reports that the harvest target reads for timings. Each test gets its own TempDir, so reports
 * and build output from one test never reach another.
 */
package com.hp.util;

import static com.hp.util.Run.BASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.hp.util.l18n.EncodePropertyFile;

/** The Ant tasks through ant/tasks.xml, TestClass and EncodePropertyFile. */
class LocalToolsTest {
    /**
     * The compiled test classes; FIXTURES is the package folder holding the fixture classes.
     */
    static final String CLASSES = BASE + "/target/test-classes";
    static final File FIXTURES = new File(CLASSES, "com/hp/util/fixture");

    /**
     * JUnit makes a new folder for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    private void report(String cls, String time) throws Exception {
        Files.createDirectories(dir.resolve("reports"));
        // A report holds only the suite name and its time attribute, e.g. report("X", "3.0") gives
        // name="X" and time="3.0".
        Files.write(dir.resolve("reports/TEST-" + cls + ".xml"), ("<?xml version=\"1.0\"?>\n<testsuite errors=\"0\" name=\""
                + cls + "\" tests=\"1\" time=\"" + time + "\">\n</testsuite>\n").getBytes());
    }

    private Run ant(String... targets) throws Exception {
        // Six fixed arguments come first, and the targets are copied in from index 6.
        String[] args = new String[targets.length + 6];
        // A JVM option, so it must come before the main class.
        args[0] = "-Djava.util.prefs.userRoot=" + dir.resolve("prefs");
        args[1] = "org.apache.tools.ant.Main";
        args[2] = "-f";
        args[3] = BASE + "/ant/tasks.xml";
        args[4] = "-Dtestclasses=" + FIXTURES;
        // Relative, so it resolves inside dir, where report() writes.
        args[5] = "-Dreports=reports";
        System.arraycopy(targets, 0, args, 6, targets.length);
        return Run.java(dir.toFile(), null, args);
    }

    @Test
    void harvestThenSplitDealsLongestFirst() throws Exception {
        report("com.hp.util.fixture.DualCase", "12.5");
        report("com.hp.util.fixture.PlainCase", "3.0");
        Files.createDirectories(dir.resolve("build/imc50"));
        // split is expected to copy this file into each testdir, as checked at the end.
        Files.write(dir.resolve("build/imc50/jetty-ssl.xml"), "8443".getBytes());
        // Both targets run in one Ant run, harvest first, so split sees its timings.
        Run run = ant("harvest", "split");
        assertEquals(0, run.exit, run.out);
        // harvest prints each class with its time as name--->time.
        assertTrue(run.out.contains("DualCase--->12.5"), run.out);
        // Dual has no time (Float.MAX_VALUE), so it is dealt first, then DualCase, then PlainCase.
        String first = Files.readString(dir.resolve("build/testdir0/build.xml"));
        String second = Files.readString(dir.resolve("build/testdir1/build.xml"));
        // Dealt in turn, the third class lands back in testdir0 beside Dual, leaving DualCase
        // alone in testdir1 with its time as a trailing XML comment.
        assertTrue(first.contains("**/Dual.class") && first.contains("**/PlainCase.class"), first);
        assertTrue(second.contains("**/DualCase.class\"/>  <!--12.5-->") && !second.contains("PlainCase"), second);
        assertTrue(Files.exists(dir.resolve("build/testdir1/jetty-ssl.xml")));
    }

    @Test
    void annotatedClassFinderRunsSequentialPerMarkedClass() throws Exception {
        Run run = ant("annotated");
        assertEquals(0, run.exit, run.out);
        // Only classes that carry the marker are run.
        assertTrue(run.out.contains("annotated: DualCase"), run.out);
        assertFalse(run.out.contains("annotated: PlainCase"), run.out);
        // found with the annotation class off Ant's classpath, and the class file closed after
        String cp = Run.CP.replace(CLASSES + File.pathSeparator, "");
        // java is started directly, not through Run.java, so the trimmed classpath is the only
        // one.
        Run bare = Run.cmd(dir.toFile(), null, "java", "-cp", cp, "org.apache.tools.ant.Main", "-f", BASE + "/ant/tasks.xml",
                "-Dtestclasses=" + FIXTURES, "annotated");
        // Checks the trimming really removed the entry; otherwise this run would prove nothing.
        assertTrue(!cp.contains(CLASSES) && bare.out.contains("annotated: DualCase"), bare.out);
        File marked = new File(FIXTURES, "DualCase.class");
        // containsMarker reads the class file itself, without loading the class.
        assertTrue(new AnnotatedClassFinderJUnitTask().containsMarker(marked));
        // /proc/self/fd lists this JVM's open descriptors, none of which may still point at the
        // class file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().equals(marked.getCanonicalPath()), fd.toString());
        }
    }

    @Test
    @Timeout(60)
    void testClassRunsEachClassInItsOwnJvm() throws Exception {
        // The classpath is static, so it must be set before any execute.
        TestClass.setClasspath(Run.CP);
        TestClass pass = new TestClass(new File(FIXTURES, "DualCase.class"), CLASSES);
        pass.execute(dir.toFile());
        assertEquals(TestClass.STATE.PASS, pass.getState());
        TestClass fail = new TestClass(new File(FIXTURES, "PlainCase.class"), CLASSES);
        fail.execute(dir.toFile());
        assertEquals(TestClass.STATE.FAIL, fail.getState());
        // stdout holds the failing fixture's own message.
        assertTrue(fail.stdout.contains("meant to fail"), fail.stdout);
    }

    @Test
    void encodePropertyFile() throws Exception {
        Path src = dir.resolve("in.properties");
        // Written as UTF-8, with a comment line, a blank line, non-ASCII letters and double
        // quotes.
        Files.write(src, "# Größe\n\ngreeting=Grüße \"a=b\"\n".getBytes(StandardCharsets.UTF_8));
        EncodePropertyFile.main(new String[]{src.toString(), dir.resolve("out.properties").toString()});
        assertEquals("# Größe\n\ngreeting=Gr\\u00FC\\u00DFe \\\"a=b\\\"\n", Files.readString(dir.resolve("out.properties")));
        Run usage = Run.java(dir.toFile(), null, "com.hp.util.l18n.EncodePropertyFile", "only-one");
        // With a single argument it prints the usage and exits with 255.
        assertEquals(255, usage.exit);
        assertTrue(usage.out.contains("EncodePropertyFile src_path dest_path"));
    }
}
