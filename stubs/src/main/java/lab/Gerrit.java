package lab;

import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Stand-in for the Gerrit code review server's SSH interface at gerrit.example:29418. Any user
 * name logs in with the key of the runs' home (target/lab/home/.ssh/id_rsa, made here). Exec
 * "gerrit query TERMS" answers in Gerrit's default text format with the changes of
 * stubs/lab/gerrit/changes.txt that match every status:, project: and branch: term.
 */
public class Gerrit {

    public static SshHost start(File dataDir) throws Exception {
        File changes = new File(dataDir, "gerrit/changes.txt");
        return new SshHost(dataDir, 29418, "gerrit.example")
                .key(SshHost.keyPair(new File(SshHost.home(dataDir), ".ssh/id_rsa")), null)
                .exec((user, command, in, out, err) -> {
                    PrintStream o = new PrintStream(out, true, StandardCharsets.UTF_8);
                    if (!command.startsWith("gerrit query ")) {
                        new PrintStream(err, true, StandardCharsets.UTF_8).println("fatal: not a gerrit command");
                        return 1;
                    }
                    int rows = 0;
                    long begin = System.currentTimeMillis();
                    for (String line : Files.readAllLines(changes.toPath(), StandardCharsets.UTF_8)) {
                        String[] f = line.split("\\|");
                        if (!line.startsWith("#") && f.length == 7 && matches(command.substring(13), f)) {
                            String id = "I" + String.format("%040x", new BigInteger(1,
                                    MessageDigest.getInstance("SHA-1").digest(line.getBytes(StandardCharsets.UTF_8))));
                            o.printf("change %s%n  project: %s%n  branch: %s%n  id: %s%n  number: %s%n  subject: %s%n"
                                    + "  owner:%n    name: %s%n    email: %s%n    username: %s%n"
                                    + "  url: https://gerrit.example/%s%n  open: %s%n  status: %s%n%n",
                                    id, f[1], f[2], id, f[0], f[6], f[4], f[5], f[5].replaceAll("@.*", ""), f[0],
                                    f[3].equals("NEW"), f[3]);
                            rows++;
                        }
                    }
                    o.printf("type: stats%nrowCount: %d%nrunTimeMilliseconds: %d%nmoreChanges: false%n", rows,
                            System.currentTimeMillis() - begin);
                    return 0;
                }).start();
    }

    /** Whether change fields f (number, project, branch, status, ...) satisfy every term of query. */
    private static boolean matches(String query, String[] f) {
        for (String term : query.trim().split("\\s+")) {
            String value = term.substring(term.indexOf(':') + 1);
            boolean ok = term.startsWith("status:") ? f[3].equalsIgnoreCase(value)
                    : term.startsWith("project:") ? f[1].equals(value)
                    : term.startsWith("branch:") && f[2].equals(value);
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
