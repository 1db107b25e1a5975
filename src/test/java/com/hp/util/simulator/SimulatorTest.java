/*
 * Drives the simulator tool and its Ant targets as separate JVMs against the lab's vCenter, jump
 * host and simulators. Each test checks the printed output and the inventory file the lab writes,
 * where a VM's parent folder shows whether it is ready, in use or rebooting. The tests run in a
 * fixed order and share that inventory, so each starts from the pool the previous one left:
 * reservations go back to rebooting, restartAll empties ready, and clone adds VMs. simulator()
 * builds the common command line, ant() runs a target of tasks.xml in the checkout, and
 * showsysmgr() proves a forward works by running a command over SSH on local port 3869. Reordering
 * or changing a test changes what later tests find.
 */
package com.hp.util.simulator;

import static com.hp.util.Run.BASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.hp.util.Run;
import com.hp.util.Run.Job;
import com.hp.util.Run.WithLab;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * Simulator and its Ant tasks against the lab's vCenter (stubs/lab/vcenter/vcenter.example.txt),
 * jump host and simulators, in order: each job changes the pool the next one finds.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SimulatorTest extends WithLab {
    /**
     * Parent folder ids for the ready, in-use and rebooting folders; the gold copy sits under
     * group-v10 and another pool's VM under group-v6.
     */
    static final String READY = "parent=@group-v11", INUSE = "parent=@group-v12", REBOOTING = "parent=@group-v13";
    /** The home whose known_hosts holds the lab's host keys. */
    static final String HOME = "-Duser.home=" + BASE + "/target/lab/home";

    static Job simulator(String... args) throws IOException {
        List<String> all = new ArrayList<>(Arrays.asList(HOME, "com.hp.util.simulator.Simulator", SimulatorConfig.url,
                "fred", "secret"));
        all.addAll(Arrays.asList(args));
        all.addAll(Arrays.asList("Simulator", "Pool"));
        return new Job(all.toArray(new String[0]));
    }

    static Job ant(String target) throws IOException {
        return ant(HOME, target);
    }

    /**
     * home lets a test swap in another user.home, such as one whose known_hosts lacks the jump
     * host's key.
     */
    static Job ant(String home, String target) throws IOException {
        // tasks.xml is relative because Job always runs in the checkout.
        return new Job(home, "org.apache.tools.ant.Main", "-f", "ant/tasks.xml", target);
    }

    /** The pool's inventory line of the VM named name, or (locked) whose name starts with name-. */
    static String vm(String name) throws IOException {
        for (String line : inventory()) {
            // A free VM appears as " name=Bibunus " and a reserved one as "
            // name=\"Bibunus-user@…"; both forms match.
            if (line.startsWith("VirtualMachine ") && (line.contains(" name=" + name + " ") || line.contains(" name=\"" + name + "-"))) {
                return line;
            }
        }
        // An empty string on no match, so a failing contains check shows it as its message.
        return "";
    }

    static List<String> inventory() throws IOException {
        // Read again on each call, so it reflects the lab's latest writes.
        return Files.readAllLines(new File(BASE, "target/lab/vcenter/vcenter.example.txt").toPath());
    }

    /** How many sockets the job holds open. */
    static int sockets(Job job) throws Exception {
        // Counts the child process's descriptors that are sockets.
        String fds = "ls -l /proc/" + job.p.pid() + "/fd | grep -c socket:";
        // grep -c prints just the count; trim drops its newline.
        return Integer.parseInt(Run.cmd(new File(BASE), null, "sh", "-c", fds).out.trim());
    }

    /** showsysmgr over SSH at this machine's port 3869, where the jobs forward. */
    static String showsysmgr() throws Exception {
        Session s = new JSch().getSession("3paradm", "127.0.0.1", 3869);
        s.setPassword("<SIMULATOR_PASSWORD>");
        // The host key of this local port is not checked.
        s.setConfig("StrictHostKeyChecking", "no");
        s.connect(10000);
        ChannelExec c = (ChannelExec) s.openChannel("exec");
        c.setCommand("showsysmgr");
        // The input stream is taken before connect, so no output of the command is lost.
        InputStream in = c.getInputStream();
        c.connect();
        // readAllBytes returns once the remote command closes the channel.
        String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        s.disconnect();
        return out;
    }

    @Test
    @Order(1)
    void usageAndWrongPassword() throws Exception {
        // Without the pool name, clean prints the usage and exits with 1.
        Job usage = new Job("com.hp.util.simulator.Simulator", SimulatorConfig.url, "fred", "secret", "clean");
        assertTrue(usage.end().contains("Please follow this usage"), usage.out.toString());
        assertEquals(1, usage.p.exitValue());
        Job wrong = new Job("com.hp.util.simulator.Simulator", SimulatorConfig.url, "fred", "wrong", "clean", "Pool");
        String out = wrong.end();
        assertTrue(out.contains("Failure while connecting to vCenter at 'https://vcenter.example/sdk' with the user name"
                + " 'fred'") && out.contains("InvalidLogin"), out);
    }

    @Test
    @Order(2)
    void cleanExpiresOldLeasesAndRestartsStuckReboots() throws Exception {
        // A reservation held open while clean runs, so clean sees one current lease.
        Job held = simulator("reserve");
        held.await("press ENTER");
        String out = simulator("clean").end();
        // alice's lease ended 10 minutes before the start: back in rebooting under its own name, reverted and on
        assertTrue(Pattern.compile("\nBo @[^\n]*\\[EXPIRED\\]\nMoving Boodogul-alice").matcher(out).find(), out);
        assertTrue(vm("Boodogul").contains(REBOOTING) && vm("Boodogul").contains("poweredOn"), vm("Boodogul"));
        // the lease just taken is current
        assertTrue(Pattern.compile("\n\\w\\w @[^\n]*\\[CURRENT\\]").matcher(out).find(), out);
        // last task 45 minutes ago: stuck, so reverted and powered on; 5 minutes ago: starting up
        assertTrue(out.contains("Gobzubyr [STUCK]\nReverting Gobzubyr\nPowering on Gobzubyr"), out);
        assertTrue(out.contains("Bibunus [STARTING UP]") && vm("Gobzubyr").contains("poweredOn"), out);
        // ENTER returns the held VM to the pool.
        held.enter();
        // The Ant target prints the same report with the task's prefix; Gobzubyr, powered on by
        // the first clean, now counts as starting up.
        out = ant("simulatorclean").end();
        assertTrue(out.contains("[simulatorclean] Gobzubyr [STARTING UP]") && out.contains("BUILD SUCCESSFUL"), out);
    }

    @Test
    @Order(3)
    void reserveLocksASimulatorUntilEnter() throws Exception {
        Job job = simulator("reserve");
        String out = job.await("press ENTER");
        // Captures the VM's name and the address it was given.
        Matcher m = Pattern.compile("Moving (\\w+) into inuse\nGo ahead and point SSMC at (127[.0-9]+) ").matcher(out);
        assertTrue(m.find(), out);
        String name = m.group(1);
        // The locked name adds the user name of the test JVM, which the child shares.
        assertTrue(vm(name).contains(" name=\"" + name + "-" + System.getProperty("user.name") + "@"), vm(name));
        assertTrue(vm(name).contains(INUSE) && vm(name).contains(m.group(2)), vm(name));
        assertTrue(job.enter().contains("Returning Simulator to pool\nReverting"), job.out.toString());
        // Once returned it has its plain name again, sits in rebooting and is powered on.
        assertTrue(vm(name).contains(" name=" + name + " " + REBOOTING) && vm(name).contains("poweredOn"), vm(name));
    }

    @Test
    @Order(4)
    void reserveAndForwardReachesTheSimulatorThroughTheJumpHost() throws Exception {
        Job job = simulator("reserveAndForward");
        // With forwarding, the address given is localhost, reached through the jump host.
        assertTrue(job.await("point SSMC at localhost").contains(" via relay-account@jump.example"), job.out.toString());
        // The forward works while the job still waits for ENTER.
        assertTrue(showsysmgr().startsWith("System is up and running from"));
        assertTrue(job.enter().contains("Returning Simulator to pool"), job.out.toString());
    }

    @Test
    @Order(5)
    void simulatorTaskForwardsUntilTheInputPrompt() throws Exception {
        Job job = ant("simulator");
        job.await("Press ENTER when you are done with the simulator...");
        assertTrue(showsysmgr().startsWith("System is up and running from"));
        String out = job.enter();
        // The task's output carries the simulatortask prefix, and the build still succeeds.
        assertTrue(out.contains("[simulatortask] Returning Simulator to pool") && out.contains("BUILD SUCCESSFUL"), out);
        // its main: the same prompt, on the console
        Job main = new Job(HOME, "com.hp.util.simulator.SimulatorTask");
        main.await("Press ENTER when you are done with the simulator...");
        assertTrue(showsysmgr().startsWith("System is up and running from"));
        assertTrue(main.enter().contains("Returning Simulator to pool"), main.out.toString());
        // the jump host's key is not known: the build fails, and the simulator goes back to the pool
        out = ant("-Duser.home=" + Files.createTempDirectory("home"), "simulator").end();
        // The build fails on the unknown host key, yet the task still returns the simulator.
        assertTrue(out.contains("reject HostKey: jump.example") && out.contains("[simulatortask] Returning Simulator"), out);
        // No VM may be left in the in-use folder.
        assertTrue(inventory().stream().noneMatch(line -> line.contains(INUSE)), out);
    }

    @Test
    @Order(6)
    void bootstrapForwardsToTheSimulatorAndReadiesItButNeverGold() throws Exception {
        Job job = simulator("bootstrap", "127.0.0.56");
        job.await("Moving Bibunus into ready");
        assertTrue(vm("Bibunus").contains(READY), vm("Bibunus"));
        // The socket count before showsysmgr opens a connection through the forward.
        int sockets = sockets(job);
        // this machine's port 3869 leads to the simulator's SSH
        assertTrue(showsysmgr().startsWith("System is up and running from"));
        // The forward logs this once it has connected to the simulator.
        job.await("SUCCESS!  connected to /127.0.0.56:22");
        // once showsysmgr has closed it, the forward closes both of its sockets
        for (int i = 0; i < 50 && sockets(job) > sockets; i++) {
            Thread.sleep(100);
        }
        assertTrue(sockets(job) <= sockets, "the forward's sockets stay open");
        // bootstrap keeps running, so it is destroyed once checked.
        job.p.destroy();
        job.end();
        // This address leads to the gold copy, which bootstrap refuses to move.
        Job gold = simulator("bootstrap", "127.0.0.50");
        gold.await("I would have moved it.. but this is the gold copy that we can't play with!!");
        gold.p.destroy();
        gold.end();
        // The trailing space keeps group-v10 from matching a longer id such as group-v100.
        assertTrue(vm("gold").contains("parent=@group-v10 "), vm("gold"));
    }

    @Test
    @Order(7)
    void restartAllRebootsTheReadySimulators() throws Exception {
        String out = simulator("restartAll").end();
        assertTrue(out.contains("Moving Bibunus into rebooting\nReverting Bibunus\nPowering on Bibunus"), out);
        // No VM is left in ready.
        assertTrue(inventory().stream().noneMatch(line -> line.contains(READY)), out);
        // another pool's ready VM stays; restarted in its own pool, its failed revert ends the job
        assertTrue(vm("Olok").contains("parent=@group-v6 "), vm("Olok"));
        // The same command for the pool named "Other Pool".
        out = new Job(HOME, "com.hp.util.simulator.Simulator", SimulatorConfig.url, "fred", "secret", "restartAll", "Other",
                "Pool").end();
        assertTrue(out.contains("Reverting Olok failed: Olok has no current snapshot"), out);
    }

    @Test
    @Order(8)
    void cloneCopiesGoldIntoRebooting() throws Exception {
        assertTrue(simulator("clone").end().contains("I have kicked off the clone operation"));
        // The main and the Ant target each start one clone, giving the two VMs counted next.
        assertTrue(ant("simulatorclone").end().contains("Clone initiated."));
        // two new VMs in rebooting with the pre-boot snapshot, powered on; gold stays where it is
        assertEquals(2, inventory().stream().filter(line -> line.contains(REBOOTING) && line.contains("name=pre-boot")
                && line.contains("powerState=poweredOn")).count());
        // Cloning leaves gold in its own folder.
        assertTrue(vm("gold").contains("parent=@group-v10 "), vm("gold"));
    }
}
