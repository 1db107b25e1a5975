package com.hp.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Pre-commit check that git and the OS agree on the case of the file names about to be committed.
 */
public class CheckCase {

    private static final boolean DEBUG = false;

    /**
     * Exits with 0 when git and the file system agree on the case of every listed file, and with 1
     * otherwise.
     */
    public static void main(final String[] args) throws InterruptedException, IOException {
        System.out.println("Executing pre-commit checks....");
        final File dotDir = new File(".");

        // first, leverage git commit --dry-run to gather the list of files
        final ProcessBuilder pb = new ProcessBuilder().command("git", "commit", "--dry-run",
                "--porcelain");
        final Process process = pb.start();
        // Both pipes are drained on their own threads, started in the constructor, so git cannot
        // stall on a full pipe before waitFor returns. The joins make sure the output is complete
        // before it is read.
        final StreamGrabber out = new StreamGrabber(process.getInputStream());
        final StreamGrabber err = new StreamGrabber(process.getErrorStream());
        final int ec = process.waitFor();
        out.join();
        err.join();

        if (ec != 0) {
            System.err.println("We had an error while executing: " + pb.command());
            System.out.println("Git status on stdout: \n\t" + out.getOutput());
            System.out.println("Git status on stderr: \n\t" + err.getOutput());
            System.exit(1);
        }
        final String listofallfiles = out.getOutput();
        if (listofallfiles == null) {
            System.out
                            .println("Unable to get the output of git commit --dry-run --porcelain it had an exit code of "
                                            + ec + " and std err had " + err.getOutput());
        }
        final String[] files = listofallfiles.split("\n");
        final ArrayList<String> filesAsGitSeesThem = new ArrayList<String>();
        // Each trimmed porcelain line is a status code, a space and a path, e.g. "M  src/Foo.java"
        // gives "src/Foo.java". Lines without a space are ignored.
        for (int i = 0; i < files.length; i++) {
            final String file = files[i].trim();
            final int spaceIndex = file.indexOf(" ");
            if (!(spaceIndex == -1)) {
                System.out.println(file);
                filesAsGitSeesThem.add(file.substring(spaceIndex).trim());

            }
        }
        StringBuilder errors = null;
        for (String gitFileName : filesAsGitSeesThem) {
            final File osfile = new File(gitFileName);

            // we're going to get the path to the file as the OS sees it (case and all)
            String osFileName = osfile.getCanonicalPath();

            if (osfile.isDirectory()) {
                // Git lists directory entries with a trailing slash, which the canonical path
                // lacks.
                osFileName = osFileName + "/";

            }

            // we need to fix them to match the file separators of the particular OS for the sake of
            // comparison
            osFileName = makeProperForThisOS(osFileName);
            gitFileName = makeProperForThisOS(gitFileName);

            // next, grab the lowercase versions of the filenames, compare them, and if they
            // match, assert that they must ALSO be in the same case.
            // the OS filename has several things that are irrelevant...like the location of the
            // user's home directory...
            // so, first, we find out WHERE the files properly start.
            final String losFileName = osFileName.toLowerCase();
            final String lgitFileName = gitFileName.toLowerCase();
            // they MUST at least be 'contained in' each other, right?
            final int startHere = losFileName.indexOf(lgitFileName);
            if (startHere == -1) {
                System.err
                                .println("Big failure while compareing OS & git file names!! not nearly similar enough!");
                System.out.println("\n\n\t" + losFileName + " vssss\n\t" + lgitFileName);
                System.exit(1);
            }
            osFileName = osFileName.substring(startHere);
            // if this is true, we're all good.
            if (!osFileName.endsWith(gitFileName)) {
                // Mismatches are collected so that all of them are reported in a single run.
                if (errors == null) {
                    errors = new StringBuilder(
                                    "This greatly concerns me. GIT & your OS appear to disagree on the case of these files. Aborting the commit!");
                }
                errors.append("\n\n");
                errors.append("\tGIT: " + gitFileName + " vs\n");
                errors.append("\tOS:  " + osFileName);
            }
        }
        if (errors != null) {
            System.err.println(errors);
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Converts the separators in a path to the separator of the current OS.
     */
    public static String makeProperForThisOS(final String path) {
        String s = path;
        switch (File.separatorChar) {
            case '/':
                s = s.replace('\\', '/');
                break;
            case '\\':
                s = s.replace('/', '\\');
                break;
            // Any other separator leaves the path unchanged.
            default:
                // nothing to do
                break;
        }
        return s;
    }

    /**
     * Reads a stream to its end, and closes it, on its own thread, which starts in the constructor.
     * getOutput is null until run finishes, and it stays null if reading failed. Every line,
     * including the last, ends with "\n".
     */
    public static class StreamGrabber extends Thread {
        private InputStream is;
        String output;

        public StreamGrabber(final InputStream is) {
            this.is = is;
            start();
        }

        @Override
        public void run() {
            final StringBuilder sb = new StringBuilder();

            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
            output = sb.toString();

        }

        public String getOutput() {
            return output;
        }
    }
}
