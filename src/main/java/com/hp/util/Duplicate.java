/*
 * An Ant task that reports which merged changes on one branch appear to have a counterpart on
 * another branch. It runs two "gerrit query" commands over SSH and parses each change's "key:
 * value" lines into a GerritSubmission's props. Each source change is matched against the target
 * changes by subject edit distance or by a shared five- or six-digit number. It then prints the
 * matched set, the unmatched set and both list sizes.
 */
package com.hp.util;

import com.google.common.base.Throwables;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class Duplicate extends Task {

    String from;
    String to;

    public void setFrom(final String from) {
        this.from = from;
    }

    public void setTo(final String to) {
        this.to = to;
    }

    /**
     * Runs the task outside Ant with fixed source and target branches.
     */
    public static void main(final String[] args) {
        final Duplicate d = new Duplicate();
        d.from = "branches/ssmc310";
        d.to = "master";
        d.execute();
    }

    @Override
    public void execute() throws BuildException {
        try {
            System.out.println("Looking for changes on " + from + " that need to be merged to " + to);
            // Only merged changes are taken from the source branch, while every change on the
            // target branch is taken regardless of status.
            final ArrayList<GerritSubmission> fromSubs = getSubmissions("status:merged project:SSMC branch:%s", from);
            final ArrayList<GerritSubmission> toSubs = getSubmissions("project:SSMC branch:%s", to);
            final HashSet<String> done = new HashSet<String>();
            final HashSet<String> needsmerge = new HashSet<String>();

            for (final GerritSubmission fromSub : fromSubs) {
                String fromSubject = fromSub.props.get("subject");
                if (fromSubject == null) {
                    fromSubject = "";
                }
                final String fromNumber = findDefectOrStoryNumber(fromSubject);

                final String number = fromSub.props.get("number");
                final String fromUrl = fromSub.props.get("url");
                boolean found = false;
                // closest, best and bestToNumber track the nearest target subject seen so far, and
                // are used only when no match is found.
                int closest = Integer.MAX_VALUE;
                String best = "";
                String toNumber = "";
                String bestToNumber = "";
                for (final GerritSubmission toSub : toSubs) {
                    String toSubject = toSub.props.get("subject");
                    if (toSubject == null) {
                        toSubject = "";
                    }
                    final String toUrl = toSub.props.get("url");
                    final int levenshteinDistance = StringUtils.getLevenshteinDistance(fromSubject, toSubject);
                    closest = Math.min(closest, levenshteinDistance);
                    toNumber = findDefectOrStoryNumber(toSubject);
                    // After the min, equality means this distance ties or beats the previous best,
                    // so on a tie the later target change wins.
                    if (closest == levenshteinDistance) {
                        best = toUrl;
                        bestToNumber = toNumber;
                    }
                    // A match is a subject edit distance below 2, or the same extracted number on
                    // both sides. The "-1" for a missing number never counts, so two subjects
                    // without numbers match only by distance.
                    if (levenshteinDistance < 2 || (!fromNumber.equals("-1") && fromNumber.equals(toNumber))) {
                        final String author = fromSub.props.get("email");
                        done.add(fromUrl + " merged under " + toUrl + " Commit msg delta is " + levenshteinDistance
                                        + " Leveraged bug or story #s " + fromNumber + "/" + toNumber + "; Author: "
                                        + author);
                        found = true;
                        break;
                    }

                }

                // Changes without a "number" property are left out of the unmatched list. Both
                // lists are HashSets, so the printed order is not the query order.
                if (!found && number != null) {
                    final String author = fromSub.props.get("email");
                    needsmerge.add(fromUrl + " closest match was " + best + " (" + closest + ") " + fromNumber + "/"
                                    + bestToNumber + "; Author: " + author);
                }
            }

            System.out.println("Already merged");
            for (final String s : done) {
                System.out.println("\t" + s);
            }
            System.out.println("Needs merge");
            for (final String s : needsmerge) {
                System.out.println("\t" + s);
            }
            System.out.println("From size " + fromSubs.size() + " toSize " + toSubs.size());
        } catch (final Exception e) {
            e.printStackTrace();
            throw new BuildException(e);
        }
    }

    /**
     * The digits must be bounded by a non-digit on each side, so a number at the very start or end
     * of a subject, or inside a longer run of digits, is not found.
     */
    static Pattern sixDigit = Pattern.compile("\\D(\\d{6})\\D");
    static Pattern fiveDigit = Pattern.compile("\\D(\\d{5})\\D");

    /**
     * Six-digit numbers are tried before five-digit ones. "Fix 123456: crash" gives "123456", and
     * a subject with neither gives "-1".
     */
    private String findDefectOrStoryNumber(final String subject) {
        Matcher matcher = sixDigit.matcher(subject);
        if (matcher.find()) {
            return matcher.group(1);
        }
        matcher = fiveDigit.matcher(subject);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "-1";
    }

    /**
     * The formatted command is split on single spaces, so arguments can't contain spaces. The
     * method waits for the process to exit before reading stderr and stdout, and any nonzero exit
     * code throws with both outputs.
     */
    private void run(final String s, final Object... args) throws IOException, InterruptedException {
        final String fullCommand = String.format(s, args);
        final String[] parts = fullCommand.split(" ");
        final Process process = new ProcessBuilder().command(parts).start();
        final int exitCode = process.waitFor();
        final List<String> errorStrings = IOUtils.readLines(process.getErrorStream());
        final List<String> stdStrings = IOUtils.readLines(process.getInputStream());

        if (exitCode != 0) {
            throw new RuntimeException("Failed " + errorStrings + "\n" + stdStrings);
        }
    }

    /**
     * The SSH key and known hosts are read from ~/.ssh, and the user name is the local git
     * user.name. Output lines are trimmed, and a line starting with "change" starts a new
     * submission.
     */
    private ArrayList<GerritSubmission> getSubmissions(final String fmt, final Object... args) {
        final String query = String.format(fmt, args);

        final ArrayList<GerritSubmission> submissions = new ArrayList<GerritSubmission>();

        final Properties config = new Properties();
        Session session = null;

        try {
            final JSch jSch = new JSch();

            final String userhome = System.getProperty("user.home");
            final String prvkey = userhome + "/.ssh/id_rsa";

            jSch.setKnownHosts(userhome + "/.ssh/known_hosts");
            jSch.addIdentity(prvkey);
            final String username = exec("git config --get user.name");

            session = jSch.getSession(username, "gerrit.example", 29418);
            session.setConfig(config);

            session.connect();

            final ChannelExec channel = (ChannelExec) session.openChannel("exec");

            channel.setCommand("gerrit query " + query);

            // The stream is obtained before connect, so that the command's output can be read once
            // the channel starts.
            final BufferedReader br = new BufferedReader(new InputStreamReader(channel.getInputStream()));
            channel.connect();

            GerritSubmission gs = new GerritSubmission();
            final ArrayList<String> lines = new ArrayList<String>();
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line.trim());
            }

            for (final String l : lines) {
                if (l.startsWith("change")) {
                    if (gs.props.size() > 0) {
                        submissions.add(gs);
                    }
                    gs = new GerritSubmission();
                }
                final int i = l.indexOf(":");
                if (i != -1) {
                    final String key = l.substring(0, i).trim();
                    final String value = l.substring(i + 1).trim();
                    gs.props.put(key, value);
                }
            }
            // the last change too; a query with no changes leaves only the stats trailer
            if (gs.props.containsKey("number")) {
                submissions.add(gs);
            }
            channel.disconnect();
        } catch (JSchException | IOException e) {
            throw new BuildException(e);
        } finally {
            // also on an error, so that no session or its thread stays open
            if (session != null) {
                session.disconnect();
            }
        }

        return submissions;
    }

    /**
     * Splits the command on spaces and joins the stdout lines with no separator. An IOException is
     * rethrown unchecked.
     */
    private String exec(final String s) {
        Process exec;
        try {
            final String[] split = s.split(" ");
            exec = Runtime.getRuntime().exec(split);
            final BufferedReader br = new BufferedReader(new InputStreamReader(exec.getInputStream()));
            String line = "";
            final StringBuilder b = new StringBuilder();
            while ((line = br.readLine()) != null) {
                b.append(line);
            }
            return b.toString();
        } catch (final IOException e) {
            Throwables.propagate(e);
        }
        return null;
    }
}
