/*
 * Tests the PrePush and CheckCase git hooks in a new temporary repository. PrePush runs in a child
 * JVM and reads, on standard input, the lines git gives a pre-push hook: local ref, local sha,
 * remote ref, remote sha. CheckCase is installed as a real pre-commit hook, so git itself runs it.
 */
package com.hp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PrePush and CheckCase as git runs them: in the repository, with the push line on stdin. */
class GitHooksTest {
    @TempDir
    File repo;

    /**
     * Runs git in the repository with a user name and email set by -c, so commits work without any
     * user configuration, and returns the trimmed output.
     */
    private String git(String... args) throws Exception {
        String[] cmd = new String[args.length + 5];
        System.arraycopy(new String[]{"git", "-c", "user.name=t", "-c", "user.email=t@example"}, 0, cmd, 0, 5);
        System.arraycopy(args, 0, cmd, 5, args.length);
        return Run.cmd(repo, null, cmd).out.trim();
    }

    /**
     * Makes an empty commit with the message, then gives PrePush one line pushing HEAD to
     * remoteRef; the remote sha is a filler value.
     */
    private Run push(String message, String remoteRef) throws Exception {
        git("commit", "--allow-empty", "-q", "-m", message);
        String sha = git("rev-parse", "HEAD");
        return Run.java(repo, "refs/heads/master " + sha + " " + remoteRef + " 0000\n", "com.hp.util.PrePush");
    }

    @Test
    void prePushChecksGatedRefsOnly() throws Exception {
        git("init", "-q");
        // Messages that name fixes, a story or OTHER pass on gated refs.
        assertEquals(0, push("Fixes 1234, 5678: the mend", "refs/for/master").exit);
        assertEquals(0, push("Story 42: a story", "refs/heads/Branches/SSMC").exit);
        assertEquals(0, push("OTHER: build file", "refs/publish/master").exit);
        // A message without a pattern is refused on a gated ref, and the output shows an example
        // pattern and the message.
        Run refused = push("no pattern here", "refs/for/master");
        assertEquals(1, refused.exit);
        assertTrue(refused.out.contains("Fixes 11111,22222:") && refused.out.contains("no pattern here"), refused.out);
        // On an ungated ref the same message passes, with a note that it is not checked.
        Run ungated = push("no pattern here", "refs/heads/topic");
        assertEquals(0, ungated.exit);
        assertTrue(ungated.out.contains("does not -- so we won't verify"), ungated.out);
        // every ref of a push is checked, not only the first
        String sha = git("rev-parse", "HEAD");
        // Only the second line targets a gated ref, and the push still fails.
        Run both = Run.java(repo, "refs/heads/master " + sha + " refs/heads/topic 0000\nrefs/heads/master " + sha
                + " refs/for/master 0000\n", "com.hp.util.PrePush");
        assertEquals(1, both.exit, both.out);
        // Empty input passes.
        Run empty = Run.java(repo, "", "com.hp.util.PrePush");
        assertEquals(0, empty.exit);
        assertTrue(empty.out.contains("I will assume it is ok"), empty.out);
    }

    @Test
    void checkCaseAsPreCommitHook() throws Exception {
        git("init", "-q");
        Path hook = repo.toPath().resolve(".git/hooks/pre-commit");
        // The hook runs CheckCase with the test classpath; it must be executable, or git does not
        // run it.
        Files.write(hook, ("#!/bin/sh\nexec java -cp '" + Run.CP + "' com.hp.util.CheckCase\n").getBytes());
        hook.toFile().setExecutable(true);
        Files.write(repo.toPath().resolve("Readme.txt"), "x".getBytes());
        git("add", "Readme.txt");
        git("commit", "-q", "-m", "normal");
        assertEquals("normal", git("log", "-1", "--format=%s"));

        // A symlink whose name differs from the committed Readme.txt only by case.
        Files.createSymbolicLink(repo.toPath().resolve("readme.TXT"), Path.of("Readme.txt"));
        git("add", "readme.TXT");
        // The commit is refused with a message naming the file, and the last commit is still
        // "normal".
        String refused = git("commit", "-m", "case");
        assertTrue(refused.contains("GIT:") && refused.contains("readme.TXT"), refused);
        assertEquals("normal", git("log", "-1", "--format=%s"));
    }
}
