/*
 * Runs a command-line manager for a pool of simulator virtual machines kept in a vCenter folder
 * that has "ready", "inuse" and "rebooting" child folders. Checkout moves a random ready VM to
 * inuse and renames it with the user and time as a lease. A Simulator instance is also a daemon
 * thread that renames its VM every minute to refresh that lease. Checkin, an expired lease or
 * restartAll send a VM to rebooting, where it is reverted to its current snapshot and powered on,
 * and bootstrap later moves it back to ready once it answers over ssh. Port access goes either
 * through JSch local forwards over a jump host or through Listener threads that pump bytes between
 * socket pairs.
 */
package com.hp.util.simulator;

import com.hp.util.Names;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class Simulator extends Thread {
    /**
     * 60,000 ms. The run loop sleeps this long between lease renames, and moveAnyReadyVMS treats a
     * lease older than twice this (120,000 ms) as expired.
     */
    private static final long RENAMEEVERY = 1000 * 60 * 1; // lease refresh interval

    /**
     * Timestamp format for lock names; sdf() builds a new SimpleDateFormat from it on each call
     * rather than sharing one instance.
     */
    private static final String pattern = new String("HH:mm:ss.SSS Z MM-dd-yy");

    /**
     * Jump host account used by both forwardLocalToSimulator and isUpAndRunning to reach simulator
     * addresses through ssh port forwarding.
     */
    private static final String jumpHost = "jump.example";
    private static final String jumpUser = "relay-account";
    private static final String jumpPassword = "<JUMP_PASSWORD>";
    /**
     * Set only by forwardLocalToSimulator; checkin disconnects it, which also drops the local port
     * forwards opened on it.
     */
    private Session gateway;

    /**
     * The VM's name before the lock suffix was appended; updateLease and checkin find the VM in
     * inuse by a substring match on it.
     */
    private String basename;
    private String poolName;
    public String ip;
    private String url;
    private String username;
    private String password;

    /**
     * Shared by every pump thread started by connect(InputStream, OutputStream): total sums bytes
     * read and count counts reads, and both start at 1 so the average never divides by zero.
     */
    static AtomicLong total = new AtomicLong(1);

    static AtomicLong count = new AtomicLong(1);

    public static final String WWN = "2FF70002AC01855E";

    /**
     * Expects vCenter URL, user, password, operation and pool name. The pool name is every
     * remaining argument joined by spaces, so names with spaces need no quoting. An unknown
     * operation matches no case and main ends without doing anything; any exception is rethrown
     * wrapped in RuntimeException.
     */
    public static void main(String[] args) {
        try {
            if (args.length < 5) {
                log("Please follow this usage: Simulator vcenterurl user pass operation pool");
                log("For example:");
                log("\t Simulator https://vcenter.example/sdk fred secret clone Simulator Pool");
                log("\t Simulator https://vcenter.example/sdk fred secret clean  Simulator Pool");
                log("\t Simulator https://vcenter.example/sdk fred secret reserve Simulator Pool");
                log("\t Simulator https://vcenter.example/sdk fred secret reserveAndForward Simulator Pool");
                log("\t Simulator https://vcenter.example/sdk fred secret bootstrap 192.168.0.129 Simulator Pool");
                log("\t Simulator https://vcenter.example/sdk fred secret restartAll Simulator Pool");
                System.exit(1);
            }
            String url = args[0];
            String username = args[1];
            String password = args[2];
            // Lower-cased so the documented spellings such as "reserveAndForward" and "restartAll"
            // match the case labels.
            String op = args[3].toLowerCase();
            // For example, arguments ending "clone Simulator Pool" give the pool name "Simulator
            // Pool".
            String poolName = getPoolNameAt(args, 4);
            switch (op) {
                case "clone": {
                    cloneNewVM(poolName, url, username, password);
                    break;
                }
                case "clean": {
                    moveAnyReadyVMS(poolName, url, username, password);
                    break;
                }
                case "reserveandforward": {
                    reserveAndOptionalyForward(poolName, true, url, username, password);
                    break;
                }
                case "reserve": {
                    reserveAndOptionalyForward(poolName, false, url, username, password);
                    break;
                }
                // Here args[4] is the simulator address, so the pool name starts one argument
                // later. It returns instead of breaking; the Listener threads started by
                // startForward keep accepting after main ends.
                case "bootstrap": {
                    String simulatorAddress = args[4];
                    poolName = getPoolNameAt(args, 5);
                    // Waits for the simulator to answer before opening relays and moving it to
                    // ready, so a VM only enters ready once it is reachable.
                    waitForSimulatorToStart(simulatorAddress);
                    startForward("0.0.0.0", simulatorAddress);
                    putInReadyState(simulatorAddress, url, username, password, poolName);
                    return;
                }
                case "restartall": {
                    restartAll(poolName, url, username, password);
                    break;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Recycles every VM in ready, one at a time: each is moved to rebooting first, so checkout can
     * no longer pick it, and then reverted and powered on. waitFor blocks on each task, and a
     * failed task throws, which stops the remaining VMs from being processed.
     */
    private static void restartAll(String poolName, String url, String username, String password) throws Exception {
        ServiceInstance si = connect(url, username, password);
        try {
            Folder f = findFolder(si, poolName);
            Folder ready = findFolder(si, f, "ready");
            Folder rebooting = findFolder(si, f, "rebooting");
            ArrayList<VirtualMachine> virtualMachines = getVirtualMachines(ready);
            for (VirtualMachine virtualMachine : virtualMachines) {
                move(virtualMachine, rebooting);
                Task task = virtualMachine.revertToCurrentSnapshot_Task(null);
                waitFor(task, "Reverting " + virtualMachine.getName());
                Task t = virtualMachine.powerOnVM_Task(null);
                waitFor(t, "Powering on " + virtualMachine.getName());
            }
        } finally {
            disconnect(si);
        }
    }

    /**
     * Polls every 5 seconds with no limit. isUpAndRunning catches its own ssh and I/O errors and
     * returns false, so the loop ends only once showsysmgr reports the system running.
     */
    private static void waitForSimulatorToStart(String ip) throws InterruptedException {
        boolean started = false;
        while (!started) {
            System.out.println("Waiting for Simulator to start");
            try {
                started = isUpAndRunning(ip);
            } catch (JSchException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Thread.sleep(5 * 1000);
        }
    }

    /**
     * Starts six relay threads: local 5781 to 5785 map to the same ports on the simulator, and
     * local 3869 maps to the simulator's ssh port 22.
     */
    private static void startForward(String bindAddress, String simulatorAddress) {
        new Simulator.Listener(bindAddress, 5781, simulatorAddress, 5781);
        new Simulator.Listener(bindAddress, 5782, simulatorAddress, 5782);
        new Simulator.Listener(bindAddress, 5783, simulatorAddress, 5783);
        new Simulator.Listener(bindAddress, 5784, simulatorAddress, 5784);
        new Simulator.Listener(bindAddress, 5785, simulatorAddress, 5785);
        new Simulator.Listener(bindAddress, 3869, simulatorAddress, 22);
    }

    /**
     * given an ip and a poolname find the simulator and put it in a ready state
     */
    private static void putInReadyState(String ip, String url, String username, String password, String poolName)
            throws Exception {
        // Searches every VM under the pool folder, including subfolders, for one whose address
        // from getIP equals ip. getIP waits at least a second per VM and up to ten for one without
        // a usable address, so large pools scan slowly. If nothing matches, the method returns
        // without logging or throwing.
        ServiceInstance si = connect(url, username, password);
        try {
            Folder simulatorPool = findFolder(si, poolName);
            Folder ready = findFolder(si, simulatorPool, "ready");

            ManagedEntity[] entities = new InventoryNavigator(simulatorPool).searchManagedEntities("VirtualMachine");
            log("Finding the Virtual Machine with an IP of " + ip);
            for (ManagedEntity managedEntity : entities) {
                VirtualMachine machine = (VirtualMachine) managedEntity;
                String vmip;
                try {
                    // getIP throws IllegalStateException after its retries run out; such VMs are
                    // skipped instead of ending the search.
                    vmip = getIP(machine);
                } catch (IllegalStateException e) {
                    // no address (powered off, say): not the one looked for
                    continue;
                }
                if (ip.equals(vmip)) {
                    log(machine.getName() + "-->" + vmip);
                    // The clone source is named "gold" in any letter case (see cloneNewVM), and it
                    // is never moved into ready even if its address matches.
                    if (machine.getName().toLowerCase().equals("gold")) {
                        log("I would have moved it.. but this is the gold copy that we can't play with!!");
                        return;
                    } else {
                        move(machine, ready);
                        return;
                    }
                }
            }
        } finally {
            disconnect(si);
        }
    }

    /**
     * Joins args[i] onward with single spaces and trims the trailing one; for example {"x",
     * "Simulator", "Pool"} at 1 gives "Simulator Pool", and an i at or past the end gives an empty
     * string.
     */
    private static String getPoolNameAt(String[] args, int i) {
        StringBuilder sbPoolName = new StringBuilder();
        for (int x = i; x < args.length; x++) {
            sbPoolName.append(args[x]);
            sbPoolName.append(" ");
        }
        return sbPoolName.toString().trim();
    }

    /**
     * Runs two commands, each over its own direct ssh session to port 22, and requires both
     * outputs to contain their expected text.
     */
    private static boolean isLocalAndRunning(String simulatorAddress) throws JSchException, IOException {
        boolean showSysMgr = runCommandAndItBetterContain(simulatorAddress, "showsysmgr",
                "System is up and running from");
        boolean showUser = runCommandAndItBetterContain(simulatorAddress, "showuser", "3paradm");
        return showSysMgr && showUser;
    }

    /**
     * Opens a fresh ssh session with the fixed simulator account, runs cmd and reads its output
     * until end of stream, then checks for mustContain as a substring. Any ssh or I/O error is
     * printed and reported as false instead of being thrown.
     */
    private static boolean runCommandAndItBetterContain(String simulatorAddress, String cmd, String mustContain) {
        try {
            JSch jsch = new JSch();
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
            // JSch.setConfig is static, so strict host key checking applies to every JSch session
            // in the JVM; the host must already be listed in known_hosts.
            JSch.setConfig("StrictHostKeyChecking", "yes");
            Session localhost = jsch.getSession("3paradm", simulatorAddress, 22);
            localhost.setUserInfo(getUserInfo("<SIMULATOR_PASSWORD>"));
            localhost.connect();

            Channel channel = localhost.openChannel("exec");
            ((ChannelExec) channel).setCommand(cmd);
            InputStream in = channel.getInputStream();
            channel.connect();
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            System.out.println(sb.toString());
            if (sb.toString().contains(mustContain)) {
                return true;
            } else {
                System.out
                        .println(cmd + " result did not contain " + mustContain + " instead it had " + sb.toString());
                return false;
            }
        } catch (JSchException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks a simulator out, points the user at it directly or through localhost forwards, and
     * blocks until ENTER on standard input. The finally block returns the VM to the pool even if
     * forwarding or reading fails. It returns true when nothing was lent out and false after a
     * completed loan.
     */
    private static boolean reserveAndOptionalyForward(String poolName, boolean forward, String url, String username,
            String password) throws Exception {
        log("Reserving Simulator from " + poolName);
        Simulator sim = Simulator.checkout(poolName, url, username, password);
        if (sim == null) {
            log("Sorry no Simulators were available " + poolName);
            return true;
        } else {
            // A VM without a known address cannot be used, so it goes straight back through
            // checkin.
            if (sim.getIp() == null) {
                log("Unable to determine the IP of the simulator -- is it powered off?");
                log("...returning it back to the pool");
                sim.checkin();
                return true;
            }
            try {
                if (forward) {
                    sim.forwardLocalToSimulator();
                    log("Go ahead and point SSMC at localhost and press ENTER when you are done with the simulator...");
                } else {
                    log("Go ahead and point SSMC at " + sim.getIp()
                            + " and press ENTER when you are done with the simulator...");
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
                br.readLine();
            } finally {
                log("Returning Simulator to pool");
                sim.checkin();
            }
        }
        return false;
    }

    public static void log(String msg) {
        System.out.println(msg);
    }

    /**
     * Connects to the jump host and keeps the session in gateway so checkin can close it. Local
     * ports 5781, 5782, 5783, 5785 and 3869 are forwarded to the same ports at ip as reached from
     * the jump host; 5784 is not among them.
     */
    public void forwardLocalToSimulator() throws JSchException {
        log("Forwarding local ports 5781, 5782, 5783, 5785, 3869(ssh alternate) to the simulator at " + ip + " via "
                + jumpUser + "@" + jumpHost);

        JSch jsch = new JSch();
        jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
        JSch.setConfig("StrictHostKeyChecking", "yes");

        gateway = jsch.getSession(jumpUser, jumpHost, 22);
        gateway.setUserInfo(getUserInfo(jumpPassword));
        gateway.connect();

        gateway.setPortForwardingL(5781, ip, 5781);
        gateway.setPortForwardingL(5782, ip, 5782);
        gateway.setPortForwardingL(5783, ip, 5783);
        gateway.setPortForwardingL(5785, ip, 5785);
        gateway.setPortForwardingL(3869, ip, 3869);
    }

    /**
     * Searches the whole inventory below the root folder and returns the first folder whose name
     * matches ignoring case. With duplicate names, inventory order decides which one wins; with no
     * match it throws RuntimeException.
     */
    static Folder findFolder(ServiceInstance si, String folderName) throws RemoteException {
        if (folderName == null) {
            throw new IllegalArgumentException("Folder can't be null!");
        }
        Folder rootFolder = si.getRootFolder();

        ManagedEntity[] entities = new InventoryNavigator(rootFolder).searchManagedEntities("Folder");
        for (ManagedEntity managedEntity : entities) {
            if (managedEntity.getName().equalsIgnoreCase(folderName)) {
                return (Folder) managedEntity;
            }
        }
        throw new RuntimeException("Could not find a poolName named " + folderName);

    }

    /**
     * Same as the search from the root, but limited to the subtree under parentFolder; for example
     * "Ready" finds a child named "ready", and deeper descendants count too.
     */
    static Folder findFolder(ServiceInstance si, Folder parentFolder, String childFolderName)
            throws RemoteException {
        if (childFolderName == null) {
            throw new IllegalArgumentException("Folder can't be null!");
        }
        ManagedEntity[] entities = new InventoryNavigator(parentFolder).searchManagedEntities("Folder");
        for (ManagedEntity managedEntity : entities) {
            if (managedEntity.getName().equalsIgnoreCase(childFolderName)) {
                return (Folder) managedEntity;
            }
        }
        throw new RuntimeException("Could not find a poolName named " + childFolderName + " within "
                + parentFolder.getName());
    }

    /**
     * Collects every VM in the folder's subtree in inventory order; it returns an empty list when
     * there are none.
     */
    static ArrayList<VirtualMachine> getVirtualMachines(Folder f) throws Exception {
        ArrayList<VirtualMachine> rtn = new ArrayList<VirtualMachine>();
        ManagedEntity[] entities = new InventoryNavigator(f).searchManagedEntities("VirtualMachine");
        for (ManagedEntity managedEntity : entities) {
            rtn.add((VirtualMachine) managedEntity);
        }
        return rtn;
    }

    /**
     * Returns the first VM in the folder's subtree whose name passes the filter, or null if none
     * does.
     */
    static VirtualMachine getVirtualMachine(ServiceInstance si, Folder folder, Filter f) throws Exception {
        if (folder == null) {
            throw new IllegalArgumentException("Folder can't be null!");
        }

        ManagedEntity[] entities = new InventoryNavigator(folder).searchManagedEntities("VirtualMachine");
        for (ManagedEntity managedEntity : entities) {
            String name = managedEntity.getName();
            if (f.match(name)) {
                return (VirtualMachine) managedEntity;
            }
        }
        return null;
    }

    public static SimpleDateFormat sdf() {
        return new SimpleDateFormat(pattern);
    }

    /**
     * Clones the pool's "gold" VM into rebooting under a name picked from Names.names, then
     * snapshots the clone as "pre-boot" and powers it on. Only the clone is awaited; the snapshot
     * and power-on tasks are started without waiting, so the method returns long before the
     * simulator is ready.
     */
    public static void cloneNewVM(String poolName, String url, String username, String password) throws Exception {
        ServiceInstance si = connect(url, username, password);
        Folder poolFolder = findFolder(si, poolName);
        Folder rebootingFolder = findFolder(si, poolFolder, "rebooting");
        VirtualMachine gold = getVirtualMachine(si, poolFolder, new Filter() {
            @Override
            public boolean match(String name) {
                return name.toLowerCase().equals("gold");
            }
        });

        VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();
        VirtualMachineRelocateSpec relocSpec = new VirtualMachineRelocateSpec();

        cloneSpec.setLocation(relocSpec);
        // Left powered off here; the loop below snapshots it and then powers it on, and later
        // reverts return to that current snapshot.
        cloneSpec.setPowerOn(false);
        cloneSpec.setTemplate(false);

        // The index is the current millisecond time modulo the list size; for example a time of
        // 1700000001234 with 50 names gives index 34.
        String clonedName = Names.names.get((int) Math.abs(System.currentTimeMillis() % Names.names.size()));
        Task task = gold.cloneVM_Task(rebootingFolder, clonedName, cloneSpec);

        waitFor(task, "Cloning " + clonedName);
        ArrayList<VirtualMachine> virtualMachines = Simulator.getVirtualMachines(rebootingFolder);
        for (VirtualMachine virtualMachine : virtualMachines) {
            if (virtualMachine.getName().equals(clonedName)) {
                virtualMachine.createSnapshot_Task("pre-boot", "automated snapshot", false, false);
                virtualMachine.powerOnVM_Task(null);
                break;
            }
        }

        log("I have kicked off the clone operation.  It can still take up to 30minutes before the simulator is ready");
    }

    /**
     * Set to true once any expired lease is reclaimed and not reset anywhere in this class, so
     * later calls in the same JVM also return true.
     */
    static boolean somethingInProgress = false;
    /**
     * Runs two passes. In the first, each VM in inuse whose lease (the completion time of its last
     * recent task) is over two minutes old is moved to rebooting, renamed to its base name,
     * reverted and powered on; errors are logged per VM and the loop goes on. In the second, each
     * rebooting VM whose newest task started over 30 minutes ago is reverted and powered on again.
     */
    public static boolean moveAnyReadyVMS(String poolName, String url, String username, String password)
            throws Exception {
        ServiceInstance si = connect(url, username, password);
        Folder poolFolder = findFolder(si, poolName);
        Folder rebooting = findFolder(si, poolFolder, "rebooting");
        Folder inuse = findFolder(si, poolFolder, "inuse");
        ArrayList<VirtualMachine> virtualMachines = getVirtualMachines(inuse);
        log("Found these VMs that are in-use. " + toNames(virtualMachines)
                + "  I will check to make sure their leases havn't expired");
        long now = System.currentTimeMillis();
        for (VirtualMachine virtualMachine : virtualMachines) {
            String name = virtualMachine.getName();
            // Locked names have the form base-user@time, so the text before the first dash is the
            // base name restored below; for example "alpha-ops@..." becomes "alpha".
            int dashIndex = name.indexOf("-");

            try {
                Task[] recentTasks = virtualMachine.getRecentTasks();
                long lastLocked = 0;
                // The last recent task is read as the lease renewal made by updateLease. With no
                // recent tasks, lastLocked stays 0, so the age exceeds the limit and the VM is
                // treated as expired.
                if (recentTasks != null && recentTasks.length > 0) {
                    Task recentTask = recentTasks[recentTasks.length - 1];
                    long time = recentTask.getTaskInfo().completeTime.getTime().getTime();
                    lastLocked = recentTask.getTaskInfo().completeTime.getTimeInMillis();
                }
                Date time = new Date(lastLocked);
                // For example, a lease renewed 150,000 ms ago exceeds 120,000 and is reclaimed,
                // while one renewed 90,000 ms ago is reported as current.
                if (now - lastLocked > (RENAMEEVERY * 2)) {

                    log(getBaseName(virtualMachine) + " @" + time + " [EXPIRED]");
                    // rebooting
                    move(virtualMachine, rebooting);
                    // The VM leaves inuse before it is renamed, so updateLease, which only
                    // searches inuse, no longer finds it.
                    waitFor(virtualMachine.rename_Task(name.substring(0, dashIndex)), "Renaming back to default name");
                    Task task = virtualMachine.revertToCurrentSnapshot_Task(null);
                    waitFor(task, "Reverting " + virtualMachine.getName());
                    Task t = virtualMachine.powerOnVM_Task(null);
                    waitFor(t, "Powering on " + virtualMachine.getName());
                    somethingInProgress = true;
                } else {
                    log(getBaseName(virtualMachine) + " @" + time + " [CURRENT]");
                }
            } catch (Exception e) {
                System.err.println("Something kept us from moving " + name + " can you check into it?");
                e.printStackTrace();
            }
        }
        ArrayList<VirtualMachine> rebootingMachines = getVirtualMachines(rebooting);
        if (rebootingMachines.size() > 0) {
            log("Found these rebooting machines " + toNames(rebootingMachines) + " lets make sure none are stuck");

            for (VirtualMachine rebootingMachine : rebootingMachines) {
                // Exceptions in this pass are not caught per VM, so one failure ends the whole
                // call.
                Task[] recentTasks = rebootingMachine.getRecentTasks();
                long mostRecentTime = 0;
                for (Task recentTask : recentTasks) {
                    TaskInfo taskInfo = recentTask.getTaskInfo();
                    // Takes the newest start time across recent tasks; with none, it stays 0 and
                    // the VM counts as stuck.
                    mostRecentTime = Math.max(mostRecentTime, taskInfo.getStartTime().getTimeInMillis());
                }
                // 1000 * 60 * 30 = 1,800,000 ms.
                if ((System.currentTimeMillis() - mostRecentTime) > (1000 * 60 * 30)) {
                    // 30 minutes old
                    log(rebootingMachine.getName() + " [STUCK]");
                    Task task = rebootingMachine.revertToCurrentSnapshot_Task(null);
                    waitFor(task, "Reverting " + rebootingMachine.getName());
                    Task t = rebootingMachine.powerOnVM_Task(null);
                    waitFor(t, "Powering on " + rebootingMachine.getName());
                } else {
                    log(rebootingMachine.getName() + " [STARTING UP]");
                }
            }
        }
        return somethingInProgress;
    }

    static ArrayList<String> toNames(ArrayList<VirtualMachine> machines) {
        ArrayList<String> rtn = new ArrayList<String>();
        for (VirtualMachine machine : machines) {
            rtn.add(machine.getName());
        }
        return rtn;
    }

    /**
     * Checks whether the simulator is up by forwarding its ports through the jump host and running
     * showsysmgr over the forwarded ssh port.
     */
    private static boolean isUpAndRunning(String ip) throws JSchException, IOException {
        // Both sessions start null so the finally block disconnects only those that were actually
        // created.
        Session gateway = null;
        Session localhost = null;
        try {
            JSch jsch = new JSch();
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
            JSch.setConfig("StrictHostKeyChecking", "yes");
            gateway = jsch.getSession(jumpUser, jumpHost, 22);
            gateway.setUserInfo(getUserInfo(jumpPassword));
            gateway.connect();
            gateway.setPortForwardingL(5781, ip, 5781);
            gateway.setPortForwardingL(5782, ip, 5782);
            gateway.setPortForwardingL(5783, ip, 5783);
            gateway.setPortForwardingL(5785, ip, 5785);
            gateway.setPortForwardingL(3869, ip, 3869);
            // Logs into the simulator through the forwarded local port 3869 instead of reaching
            // its address directly.
            localhost = jsch.getSession("3paradm", "localhost", 3869);
            // the forwarded port leads to the simulator: its key is known under its address
            localhost.setHostKeyAlias(ip);
            localhost.setUserInfo(getUserInfo("<SIMULATOR_PASSWORD>"));
            localhost.connect();

            Channel channel = localhost.openChannel("exec");
            ((ChannelExec) channel).setCommand("showsysmgr");
            InputStream in = channel.getInputStream();
            channel.connect();
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            // Only the exact marker phrase counts as running; any other output, including none,
            // gives false.
            if (!sb.toString().contains("System is up and running from")) {
                return false;
            } else {
                return true;
            }
        } catch (JSchException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            // release the forwarded ports so the next attempt can bind them again
            if (localhost != null) {
                localhost.disconnect();
            }
            if (gateway != null) {
                gateway.disconnect();
            }
        }
    }

    /**
     * Opens a new vCenter session; the false argument asks vijava not to ignore the server
     * certificate. Any failure, including a malformed URL, prints a banner and is rethrown as
     * RuntimeException.
     */
    static ServiceInstance connect(String url, String username, String password)
            throws MalformedURLException, RemoteException {
        try {
            return new ServiceInstance(new URL(url), username, password, false);
        } catch (Exception e) {
            System.err
                    .println("*****************************************************************************************************************************");
            System.err.println("***** Failure while connecting to vCenter at '" + url + "' with the user name '"
                    + username + "'  *************");
            System.err
                    .println("*****************************************************************************************************************************");
            System.err.println("this stack trace might help ");
            throw new RuntimeException(e);
        }
    }

    /**
     * Accepts null, so callers can pass the result of a failed or skipped connect.
     */
    static void disconnect(ServiceInstance si) {
        if (si != null && si.getServerConnection() != null) {
            si.getServerConnection().logout();
        }
    }

    /**
     * Picks a random VM from ready, because of the shuffle, and throws when ready is empty. It
     * moves the VM to inuse before renaming it with a locked name, waits for the rename, reads its
     * address and wraps it in a Simulator whose thread begins refreshing the lease. The returned
     * object keeps the name from before the rename as its basename.
     */
    public static Simulator checkout(String poolName, String url, String username, String password) throws Exception {
        ServiceInstance si = connect(url, username, password);
        try {

            Simulator s = null;

            Folder poolFolder = findFolder(si, poolName);
            Folder ready = findFolder(si, poolFolder, "ready");
            ArrayList<VirtualMachine> virtualMachines = getVirtualMachines(ready);
            Collections.shuffle(virtualMachines);
            if (virtualMachines.size() == 0) {
                log("No simulators immediatly available -- checking for ones people forgot to check-in");
                throw new RuntimeException("Sorry no available Virtual Machines");
            }
            VirtualMachine virtualMachine = virtualMachines.get(0);
            Folder inuse = findFolder(si, poolFolder, "inuse");
            move(virtualMachine, inuse);
            String baseName = virtualMachine.getName();
            String newName = getLockedName(baseName);
            Task task = virtualMachine.rename_Task(newName);
            ManagedEntity associatedManagedEntity = task.getAssociatedManagedEntity();
            // Locked names are the only ones with "@", so seeing one confirms the rename took
            // effect; the loop checks once a second with no limit.
            while (!(associatedManagedEntity.getName().contains("@"))) {
                log(" Waiting for lock to be applied");
                Thread.sleep(1000);
                associatedManagedEntity = task.getAssociatedManagedEntity();
            }

            String ip = getIP(virtualMachine);

            // create new Simulator which extends a thread for refresing it's lock
            s = new Simulator(poolFolder.getName(), baseName, ip, url, username, password);

            return s;
        } finally {
            disconnect(si);
        }
    }

    /**
     * Builds basename, a dash, the local user.name property, "@" and the current time formatted
     * with pattern; moveAnyReadyVMS relies on the first dash to recover basename.
     */
    private static String getLockedName(String basename) {
        String by = System.getProperty("user.name");
        String when = sdf().format(new Date());
        return basename + "-" + by + "@" + when;
    }

    /**
     * moveIntoFolder_Task takes an array, so the VM is wrapped in a one-element array, and the
     * move is awaited before returning.
     */
    private static void move(VirtualMachine virtualMachine, Folder folder) throws RemoteException,
            InterruptedException {
        ManagedEntity[] thinges = new ManagedEntity[1];
        thinges[0] = virtualMachine;
        Task moveTask = folder.moveIntoFolder_Task(thinges);
        waitFor(moveTask, "Moving " + virtualMachine.getName() + " into " + folder.getName());
    }

    /**
     * Polls the task every 100 ms with no timeout, printing progress only when it changes; for
     * example readings of 0, 0 and 40 print "0%" and then "40%". An error state throws
     * RuntimeException carrying vCenter's message, and only success ends the loop.
     */
    private static void waitFor(Task task, String msg) throws InterruptedException, RemoteException {
        log(msg);
        TaskInfoState state;
        int progress = -1;
        do {
            TaskInfo taskInfo = task.getTaskInfo();
            Integer progressValue = taskInfo.getProgress();
            if (progressValue != null) {
                int currentProgress = progressValue;
                if (currentProgress != progress) {
                    System.out.println(currentProgress + "%");
                    progress = currentProgress;
                }
            }
            Thread.sleep(100);
            state = task.getTaskInfo().getState();
            if (state.equals(TaskInfoState.error)) {
                throw new RuntimeException(msg + " failed: " + task.getTaskInfo().getError().getLocalizedMessage());
            }
        } while (!state.equals(TaskInfoState.success));
    }

    /**
     * Makes up to 10 tries, sleeping 1 second before each, so even a quick answer takes a second.
     * It returns the first NIC address that is non-null and does not start with "192"; a NIC whose
     * first address begins with 192 is skipped. A NullPointerException while reading guest data
     * counts as a failed try, and after the last try it throws IllegalStateException.
     */
    static String getIP(VirtualMachine vm) throws InterruptedException {
        int tries = 0;
        int MAXTRIES = 10;
        while (tries < MAXTRIES) {
            Thread.sleep(1000);
            try {
                for (GuestNicInfo nicInfo : vm.getGuest().net) {
                    String ip = nicInfo.getIpAddress()[0];
                    if (ip == null) {
                        continue;
                    }
                    if (ip.startsWith("192")) {
                        continue;
                    }
                    return ip;
                }
            } catch (NullPointerException e) {

            }
            tries++;
            System.err.println("Failed to initial determine IP of simulator -- trying " + (MAXTRIES - tries)
                    + " more times");
        }
        System.err.println("Failed to determine IP address of simulator " + vm.getName());
        throw new IllegalStateException("Failed to get the IP address of the simulator " + vm.getName());
    }

    /**
     * Takes the first two characters of the current name as a short label for the lease log lines.
     */
    private static String getBaseName(VirtualMachine vm) {
        return vm.getName().substring(0, 2);
    }

    /**
     * Renames this VM in inuse to a fresh locked name, which gives it a new last-task completion
     * time that moveAnyReadyVMS reads as the lease. The rename task is started but not awaited,
     * and each call opens and logs out its own vCenter session.
     */
    void updateLease() throws Exception {
        ServiceInstance si = connect(url, username, password);
        try {
            Folder poolFolder = findFolder(si, poolName);
            Folder inUseFolder = findFolder(si, poolFolder, "inuse");
            VirtualMachine vm = getVirtualMachine(si, inUseFolder, basename);

            String lockedName = getLockedName(basename);
            vm.rename_Task(lockedName);
        } finally {
            disconnect(si);
        }
    }

    /**
     * Matches by substring because the VM's current name is basename plus a lock suffix; for
     * example "alpha" finds "alpha-ops@...". The first match wins, and no match throws instead of
     * returning null.
     */
    private VirtualMachine getVirtualMachine(ServiceInstance si, Folder folder, String basename) throws Exception {
        ArrayList<VirtualMachine> virtualMachines = getVirtualMachines(folder);
        for (VirtualMachine virtualMachine : virtualMachines) {
            if (virtualMachine.getName().contains(basename)) {
                return virtualMachine;
            }
        }
        throw new RuntimeException("Could not locate a " + basename + " within the poolName " + folder.getName());
    }

    String getIp() {
        return ip;
    }

    /**
     * Fields are assigned before start() so the lease thread sees them. The thread is a daemon, so
     * it does not keep the JVM alive.
     */
    public Simulator(String folder, String name, String ip, String url, String username, String password) {
        this.ip = ip;
        this.basename = name;
        this.poolName = folder;
        this.url = url;
        this.username = username;
        this.password = password;
        setDaemon(true);
        start();
    }

    /**
     * The first refresh happens one full interval after checkout. Any failure ends the thread
     * through RuntimeException, and the lease then stops being renewed.
     */
    public void run() {
        try {
            while (true) {
                Thread.sleep(RENAMEEVERY);
                updateLease();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes any port forward first, logging rather than throwing on failure. It then finds the VM
     * in inuse, reverts it and waits for that, and starts the move to rebooting, the rename back
     * to basename and the power-on without waiting for them. It returns false on success.
     */
    public boolean checkin() throws Exception {
        try {
            if (gateway != null) {
                gateway.disconnect();
            }
        } catch (Exception e) {
            System.out.println("Failed to disconnect port forward");
        }
        ServiceInstance si = connect(url, username, password);
        try {
            Folder poolFolder = findFolder(si, poolName);
            Folder inuse = findFolder(si, poolFolder, "inuse");
            VirtualMachine vm = getVirtualMachine(si, inuse, basename);
            if (vm == null) {
                throw new RuntimeException("Failed to find " + basename + " in inuse " + poolName);
            }

            Folder rebooting = findFolder(si, poolFolder, "rebooting");

            // The revert is awaited before the move, so the VM is already back at its snapshot
            // when it enters rebooting.
            waitFor(vm.revertToCurrentSnapshot_Task(null), "Reverting");

            ManagedEntity[] thinges = new ManagedEntity[1];
            thinges[0] = vm;
            rebooting.moveIntoFolder_Task(thinges);
            vm.rename_Task(basename);
            vm.powerOnVM_Task(null);

            return false;
        } finally {
            disconnect(si);
        }
    }

    /**
     * This UserInfo class is responsible for getting us logged in via ssh. There is a simple rule
     * here that all of the password challenges are for the password.
     */
    private static UserInfo getUserInfo(final String password) {
        // Supplies one password to every password or passphrase prompt. promptYesNo answers false,
        // so any yes/no question, such as whether to accept an unknown host key, is declined.
        return new UserInfo() {

            public String getPassphrase() {
                return null;
            }

            public String getPassword() {
                return password;
            }

            public boolean promptPassword(String message) {
                return true;
            }

            public boolean promptPassphrase(String message) {
                return true;
            }

            public boolean promptYesNo(String message) {
                return false;
            }

            public void showMessage(String message) {
                log(message);
            }
        };
    }

    /**
     * Class which setups up a listener and then forwards everything along to another listener
     * 
     */
    public static class Listener extends Thread {

        /**
         * Address and port this listener binds to, and the ip and port each accepted connection is
         * relayed to.
         */
        private String bindTo;
        private int listenPort;
        private int destinationPort;
        private String ip;

        /**
         * The thread starts inside the constructor, so creating a Listener is enough to begin
         * accepting.
         */
        public Listener(String bindTo, int listenPort, String ip, int destinationPort) {
            this.bindTo = bindTo;
            this.listenPort = listenPort;
            this.ip = ip;
            this.destinationPort = destinationPort;
            start();
        }

        /**
         * Listens on all local interfaces and relays to the same port number on ip.
         */
        public Listener(String ip, int port) {
            this("0.0.0.0", port, ip, port);
        }

        /**
         * Listens on all local interfaces at listenPort and relays to destinationPort on ip.
         */
        public Listener(String ip, int listenPort, int destinationPort) {
            this("0.0.0.0", listenPort, ip, destinationPort);
        }

        /**
         * A bind failure throws and ends only this listener's thread. Otherwise it accepts
         * forever, opens an outbound socket for each inbound one and hands the pair to
         * Simulator.connect, whose pump threads carry the traffic so the accept loop is not
         * blocked. If the outbound connect fails, the inbound socket is closed.
         */
        public void run() {
            ServerSocket ss = null;
            try {
                ss = new ServerSocket();
                System.out.println("Listening for connections on " + bindTo + ":" + listenPort + " will forward to "
                        + ip + ":" + destinationPort);
                ss.bind(new InetSocketAddress(bindTo, listenPort));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            while (true) {
                Socket inbound = null;
                try {

                    inbound = ss.accept();
                    // Uses print, not println, so the SUCCESS or FAILURE text that follows appears
                    // on the same line.
                    System.out.print("Inbound connection on port " + listenPort
                            + " attempting to forward to simulator port " + destinationPort);
                    Socket outbound = new Socket(ip, destinationPort);

                    Simulator.connect(inbound, outbound);
                    System.out.println("SUCCESS!  connected to " + outbound.getRemoteSocketAddress());
                } catch (IOException e) {
                    System.out.println("FAILURE! " + e.getMessage());
                    if (inbound != null) {
                        try {
                            inbound.close();
                        } catch (IOException e1) {
                            throw new RuntimeException(e1);
                        }
                    }
                }

            }

        }
    }

    /**
     * Predicate over VM names used by getVirtualMachine(ServiceInstance, Folder, Filter).
     */
    public static interface Filter {
        boolean match(String name);
    }

    /**
     * Starts one pump thread per direction, so traffic flows both ways at once.
     */
    public static void connect(Socket from, Socket to) throws IOException {
        Simulator.connect(from.getInputStream(), to.getOutputStream());
        Simulator.connect(to.getInputStream(), from.getOutputStream());
    }

    /**
     * Copies source to sink in a new thread with a 1 MiB buffer until end of stream, writing each
     * read at once. Every 100th read prints the average read size; for example, after 99 reads of
     * 1000 bytes, count is 100 and total is 99,001, which prints 990.
     */
    public static void connect(final InputStream source, final OutputStream sink) throws IOException {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    byte[] buffer = new byte[1024 * 1024];
                    int i;
                    while ((i = source.read(buffer)) != -1) {
                        sink.write(buffer, 0, i);
                        if (count.get() % 100 == 0) {
                            System.out.println("Average packet size " + (total.get() / count.get()));
                        }
                        count.incrementAndGet();
                        total.addAndGet(i);
                    }
                } catch (IOException e) {
                    // "Socket closed": the other direction ended first and closed both sockets
                    if (!"Socket closed".equals(e.getMessage())) {
                        throw new RuntimeException(e);
                    }
                } finally {
                    // one side is done: close both sockets, which also ends the other direction
                    try {
                        source.close();
                        sink.close();
                    } catch (IOException e) {
                    }
                }
            }
        }, "Simulator");
        // Started here; the caller returns at once while the copy runs in the background.
        t.start();
    }
}
