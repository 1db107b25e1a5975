/*
 * Ant task that spreads compiled test classes over several parallel test environments. execute
 * collects the classes from the filesets, looks up each one's last recorded run time in the user
 * Preferences node of HarvestTestTimes's package, and sorts them slowest first. setupBuildDirs
 * then deals them out round-robin, removes old testdir folders, copies build/imc50 into a fresh
 * build/testdirN for each environment, and writes each a build.xml whose JUnit batch includes only
 * its own classes and uses its own port. testClassDir and classpath are static, so every instance
 * in the JVM shares the last values set.
 */
package com.hp.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Reads the test classes found in the filesets.
 * <p>
 * Harvest the previous run times of the classes from the Preferences then use that data to put the classes
 * into each instance of the build dir, each with its own build.xml and port.
 */
public class SplitUpTests extends Task {
    /**
     * Number of environments; if setThreads is never called it stays null and setupBuildDirs
     * derives a default.
     */
    private Integer cores;

    private static String testClassDir;
    private static String classpath;
    private Pattern[] includeMatch = new Pattern[0];
    private Pattern[] excludeMatch = new Pattern[0];
    private ArrayList<FileSet> filesets = new ArrayList<>();

    public void addFileset(FileSet fileset) {
        this.filesets.add(fileset);
    }

    public void setClasspath(String classpath) {
        TestClass.setClasspath(classpath);
        SplitUpTests.classpath = classpath;
    }

    public void setThreads(Integer threads) {
        cores = threads;
    }

    public void setTestClassDir(String testClassDir) {
        SplitUpTests.testClassDir = testClassDir;
    }

    @Override
    public void execute() throws BuildException {
        try {
            // Times are keyed by simple class name, so classes with the same simple name in
            // different packages share one entry.
            Preferences preferences = Preferences.userNodeForPackage(HarvestTestTimes.class);
            LinkedList<TestClass> tests = getListOfTests();
            for (TestClass test : tests) {
                String simpleName = test.getClassName().substring(test.getClassName().lastIndexOf(".") + 1);
                // A class with no recorded time gets Float.MAX_VALUE, so it sorts ahead of every
                // measured class and is placed as if it were the slowest.
                test.lastTime = preferences.getFloat(simpleName, Float.MAX_VALUE);
            }
            Collections.sort(tests, new Comparator<TestClass>() {
                @Override
                public int compare(TestClass o1, TestClass o2) {
                    // Descending by time: o2 is compared to o1.
                    return Float.compare(o2.lastTime, o1.lastTime);
                }
            });
            setupBuildDirs(tests);
        } catch (Exception e) {
            throw new BuildException(e);
        }
    }

    /**
     * Turns every included file of every fileset into a TestClass, ordered by bare file name;
     * nothing here checks that a file really is a test. When no project is set, the scanner is
     * obtained without one.
     */
    public LinkedList<TestClass> getListOfTests() throws IOException, ClassNotFoundException {
        System.out.print("Obtaining list of test classes ");
        String[] extensions = new String[]{"class"};
        Collection<File> files = new ArrayList<File>();
        for (FileSet fs : filesets) {
            DirectoryScanner ds = null;
            if (getProject() == null) {
                ds = fs.getDirectoryScanner();
            } else {
                ds = fs.getDirectoryScanner(getProject());
            }
            String[] includedFiles = ds.getIncludedFiles();
            for (String includedFile : includedFiles) {
                File base = ds.getBasedir();
                File found = new File(base, includedFile);
                files.add(found);
            }
        }
        ArrayList<File> list = new ArrayList<File>();
        list.addAll(files);
        // Collections.sort is stable, so this name order survives the later sort by time among
        // classes with equal times.
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        LinkedList<TestClass> rtn = new LinkedList<TestClass>();
        for (File o : list) {
            rtn.add(new TestClass(o, testClassDir));
        }
        System.out.println(" " + rtn.size() + " [DONE]");
        return rtn;
    }

    /**
     * Clean any previous tries at this, setup each on a unique port and jetty root space
     */
    private void setupBuildDirs(LinkedList<TestClass> queue) throws IOException {
        // divvy up the test classes so that the longest running ones are divvied up across cores and then
        // let the scheduler set about with their lesser pals

        // set default cores if needed
        if (cores == null) {
            // Leaves one processor free, but never uses fewer than one environment or more
            // environments than tests: 8 processors and 5 tests give min(7, 5) = 5. With no tests
            // the count becomes 0 and no environment is written.
            cores = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
            cores = Math.min(cores, queue.size());
        }

        LinkedList<TestClass>[] tests = new LinkedList[cores];
        for (int i = 0; i < tests.length; i++) {
            tests[i] = new LinkedList<TestClass>();
        }

        // Round-robin over the time-sorted queue: times 9, 7, 5, 3, 1 on two environments give 9,
        // 5, 1 to the first and 7, 3 to the second, so the slowest classes are split across
        // environments first.
        while (!queue.isEmpty()) {
            for (int c = 0; c < cores && !queue.isEmpty(); ) {
                tests[c++].add(queue.removeFirst());
            }

        }

        // clear any stuff we may have brought in the past

        for (int x = 0; x < 32; x++) {
            // Removes testdir0 through testdir31 whatever the environment count, so folders from
            // an earlier run with more environments do not remain; a failed delete stops the
            // build.
            File dest = new File("build/testdir" + x);
            if (dest.exists()) {
                System.out.println("Cleaning " + dest);
                FileUtils.cleanDirectory(dest);
                if (!dest.delete()) throw new BuildException("Failed to delete " + dest.getAbsolutePath());
            }
        }


        // copy the entire build to testdirX
        for (int x = 0; x < cores; x++) {
            // Each environment gets port 2000 plus its index, passed to the tests as the PORT
            // property and substituted for 8443 in its copied jetty-ssl.xml.
            int portNumber = 2000 + x;
            System.out.print("Setting up isolated test envrionment " + x + " on port " + portNumber);
            File dest = new File("build/testdir" + x);

            // Only indexes of 32 and above can still exist here, since the loop above deleted the
            // lower ones.
            if (dest.exists()) {
                System.out.print("...cleaning...");
                FileUtils.cleanDirectory(dest);
            }
            String jetty = dest.getAbsolutePath();
            // copyDirectory creates dest if needed and fills it with a full copy of build/imc50.
            FileUtils.copyDirectory(new File("build/imc50"), dest);
            String basedir = "build/testdir" + x + "/ssmcbase/";
            System.out.print("...assigning tests into custom build.xml...");
            File buildxml = new File(dest, "build.xml");
            // The generated default target depends on adjustStuff, so the port rewrite runs before
            // JUnit starts.
            PrintWriter pw = new PrintWriter(new FileWriter(buildxml));
            pw.println("<project name=\"test\" default=\"test\">");
            // tryhere and jetty.base point the forked test JVM at this environment's copy, while
            // reports from every environment go to the shared build/reports directory.
            pw.println(" <target name=\"test\" depends=\"adjustStuff\">\n" +
                    "        <junit showoutput=\"true\" printsummary=\"off\" fork=\"yes\" timeout=\"2400000\" haltonfailure=\"false\" haltonerror=\"false\" jvm=\"${openjdk.dir}/jre/bin/java\">\n" +
                    "            <jvmarg value=\"-Xmx4096m\"/>\n" +
                    "            <jvmarg value=\"-Xms2048m\"/>\n" +
                    "            <jvmarg value=\"-Dstart.elasticsearch.enabled=false\"/>\n" +
                    "            <formatter type=\"xml\"/>\n" +
                    "            <classpath refid=\"defaultTESTpath\"/>\n" +
                    "            <sysproperty key=\"tryhere\" value=\"" + jetty + "\"/>\n" +
                    "            <sysproperty key=\"PORT\" value=\"" + portNumber + "\"/>\n" +
                    "            <sysproperty key=\"jetty.base\" value=\"" + basedir + "\"/>\n" +
                    "            <sysproperty key=\"log4j.configurationFile\" value=\"junit_log4j2.properties\"/>\n" +
                    "            <batchtest todir=\"build/reports\">\n" +
                    "                <fileset dir=\"ServerTests/build/checkin/classes\">\n" +
                    "                   <exclude name=\"**/*$*class\"/>");
            System.out.print("..." + tests[x].size() + " tests..." + queue.size());
            for (TestClass testClass : tests[x]) {
                // Each include matches the simple class name in any package under the fileset
                // directory, and the recorded time follows as an XML comment.
                pw.print("\t\t\t<include name=\"**/");
                String className = testClass.getClassName();
                className = className.substring(className.lastIndexOf(".") + 1);
                pw.print(className);
                pw.print(".class\"/>");
                pw.println("  <!--" + testClass.lastTime + "-->");
            }
            pw.println("</fileset>\n" +
                    "            </batchtest>\n" +
                    "        </junit>\n" +
                    "    </target>");

            // rewrite the SSL port in the copied jetty config to this environment's port
            pw.println("<target name=\"adjustStuff\">");
            // Every occurrence of the text 8443 in any jetty-ssl.xml under this environment's
            // folder is replaced.
            pw.println("\t<replace  dir=\"" + jetty + "\" token=\"8443\" summary=\"true\" value=\"" + portNumber + "\">");
            pw.println("\t\t<include name=\"**/jetty-ssl.xml\"/>");
            pw.println("\t</replace>");
            pw.println("</target>");
            pw.println("</project>");
            pw.close();
            System.out.println(" [DONE]");
        }

    }
}
