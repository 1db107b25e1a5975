/*
 * Drives one simulated system made of three virtual machines, named baseName plus _NODE0, _NODE1
 * and _ESD. It finds these machines through the vSphere API and reads each one's IP address over a
 * JSch session, from a file named after the machine's MAC address. It then forwards local ports
 * over a second session to each machine's telnet port. Each action method (refresh, reboot,
 * simcfg, ootb, wipe, revert, delete, starter, execute) starts its own thread, logs in as root
 * over telnet and scripts a console dialogue by waiting for expected text and sending replies.
 * Progress is published in public fields followed by otm.changed(). reboot, simcfg, revert and
 * wipe end by calling initIPs again, which fills the ports and MACs the other actions read.
 */
package com.hp.util.simulator;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance per base name; the constructor starts the first discovery thread, so the fields
 * below hold their initial values until that thread fills them.
 */
public class SimulatorThread {
    static AtomicInteger forwardPorts = new AtomicInteger(10000);
    final String baseName;
    private final SimulatorTool.OurTableModel otm;
    private final Session session;
    private final ServiceInstance serviceInstance;
    private final Folder entity;
    private final Session leaseSession;
    /**
     * These show "unknown" until discovery resolves them and "grabbing.." while a lookup for that
     * machine is under way.
     */
    String node0ip = "unknown";
    String node1ip = "unknown";
    String esdip = "unknown";
    VirtualMachine node0vm;
    VirtualMachine node1vm;
    VirtualMachine esdvm;
    // local ports forwarded to the telnet port of each machine
    int node0port;
    /**
     * Each is the port JSch picked when forwarding was requested with local port 0; they stay zero
     * until initIPs has reached that machine.
     */
    int node1port;
    int esdport;
    public String clwait;
    public String sysmgr;
    public String lastCommand;
    public String serialNumber;
    /**
     * Set true for the run of each worker thread and cleared in its finally. Callers that invoke
     * initIPs clear it while the discovery thread they started may still be running, and that
     * thread sets it again.
     */
    public boolean busy = false;
    /**
     * Filled by getMacAddresses at the start of each discovery attempt; reboot and simcfg use them
     * to name the lease file whose timestamp they watch.
     */
    private String node0MAC;
    private String node1MAC;
    private String esdMAC;
    public String users;
    public String volumes;
    String commandResult;

    /**
     * Set by _start and reused by _execute: the consumer and streams of one long-lived console
     * session, so execute needs starter to have logged in first because _execute writes to epw.
     */
    private StringConsumer sc;
    private InputStream ebr;
    private PrintWriter epw;

    /**
     * Starts discovery and returns before any address is known; a failure on all five discovery
     * attempts surfaces only on the discovery thread, not here.
     */
    public SimulatorThread(String baseName, SimulatorTool.OurTableModel otm, Session session, ServiceInstance serviceInstance, Folder entity, Session leaseSession) throws Exception {
        this.baseName = baseName;
        this.otm = otm;
        this.session = session;
        this.serviceInstance = serviceInstance;
        this.entity = entity;
        this.leaseSession = leaseSession;
        initIPs();
    }

    /**
     * Wraps the checked exceptions of otm.changed() as unchecked ones so it can be called where
     * those exceptions are not declared; setBusy does the same for the busy flag.
     */
    private void setClWait(String s){
        clwait = s;
        try {
            otm.changed();
        } catch (InvocationTargetException e) {
            throw Throwables.propagate(e);
        } catch (InterruptedException e) {
            throw Throwables.propagate(e);
        }
    }

    private void setBusy(boolean b) {
        busy = b;
        try {
            otm.changed();
        } catch (InvocationTargetException e) {
            throw Throwables.propagate(e);
        } catch (InterruptedException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Runs the whole discovery on a new thread and returns at once. Each attempt resolves the
     * three MACs and IPs and forwards a local port to telnet port 23 of each machine. It then logs
     * in to node 0 and reads cluster state, system manager state, serial number, a user check and
     * a volume count, before closing the connection.
     */
    private void initIPs() throws Exception {
        Thread t = new Thread() {
            @Override
            public void run() {
                int tries = 5;
                boolean success = false;
                // An exception anywhere restarts the attempt from the beginning, so a partly
                // filled table is refreshed again on the next try.
                while (tries > 0 && ! success) {
                    try {
                        setBusy(true);
                        getMacAddresses();

                        // Publishing "grabbing.." first lets the table show progress, since getIP
                        // queries vSphere and then runs a remote command, which can take a while.
                        node0ip = "grabbing..";
                        otm.changed();
                        node0ip = getIP(serviceInstance, entity, baseName + "_NODE0");
                        // Local port 0 makes JSch choose a free port and return it; a retried
                        // attempt opens new forwards rather than reusing the earlier ones.
                        node0port = session.setPortForwardingL(0, node0ip, 23);

                        node1ip = "grabbing..";
                        otm.changed();
                        node1ip = getIP(serviceInstance, entity, baseName + "_NODE1");
                        node1port = session.setPortForwardingL(0, node1ip, 23);

                        esdip = "grabbing..";
                        otm.changed();
                        esdip = getIP(serviceInstance, entity, baseName + "_ESD");
                        esdport = session.setPortForwardingL(0, esdip, 23);
                        otm.changed();

                        TelnetConnect tc = new TelnetConnect(node0port);
                        tc.invoke();
                        InputStream br = tc.getBr();
                        PrintWriter pw = tc.getPw();

                        // login to the server
                        login(br, pw);

                        setClWait("grabbing..");
                        send(pw, "clwait");
                        // readUntil returns the pattern that matched, not the console text, so
                        // clwait ends up as one of these four strings, or "null" if none appeared
                        // within two seconds.
                        setClWait(readUntil(br, TimeUnit.SECONDS, 2,
                                "Online=0x01, Integrated=0x00",
                                "Online=0x03, Integrated=0x00",
                                "Online=0x03, Integrated=0x03",
                                "Cluster master not determined"));
                        // Reads on to the prompt so the reply to the next command starts with a
                        // clean buffer instead of leftover clwait output.
                        readUntil(br, TimeUnit.SECONDS, 5, "~#");


                        send(pw, "showsysmgr");
                        sysmgr = "grabbing...";
                        otm.changed();
                        // Uses the one-minute default; when both phrases are in the buffer, the
                        // first one listed wins because patterns are tested in argument order.
                        sysmgr = readUntil(br,
                                "System is up and running from",
                                "Cannot reach TOC quorum.");
                        otm.changed();
                        readUntil(br, TimeUnit.SECONDS, 5, "~#");

                        // serial number.

                        serialNumber = "grabbing...";
                        otm.changed();

                        send(pw, "showsys -d");
                        // captureUntil returns all text read, including the echoed command and the
                        // prompt, or null after two seconds.
                        String showsysOutput = captureUntil(br, TimeUnit.SECONDS, 2, "~#");
                        if (showsysOutput != null) {
                            String[] split = showsysOutput.split("\n");
                            for (String line : split) {
                                // For a line "Serial Number: 1234567" the text after the first
                                // colon, trimmed, gives "1234567"; a later matching line would
                                // overwrite an earlier one.
                                if (line.contains("Serial Number")) {
                                    serialNumber = line.substring(line.indexOf(":") + 1).trim();
                                    otm.changed();
                                }
                            }
                        }
                        // Still "grabbing..." means no line matched or the capture timed out; the
                        // raw output is printed and the field is set to "unknown".
                        if ("grabbing...".equals(serialNumber)){
                            System.out.println(baseName + "Trouble getting serial number.. saw this "  + showsysOutput);
                            serialNumber = "unknown";
                            otm.changed();
                        }

                        users = "grabbing...";
                        otm.changed();

                        send(pw, "showuser");
                        users = captureUntil(br,
                                TimeUnit.SECONDS, 2,
                                "~#");
                        // On timeout users stays null and is published as is; otherwise either
                        // error phrase marks the check "FAIL" and anything else "PASS".
                        if (users != null) {
                            if (users.contains("Could not read domain information")
                                    || users.contains("Could not find users")) {
                                users = "FAIL";
                            } else {
                                users = "PASS";
                            }
                        }
                        otm.changed();

                        volumes = "grabbing...";
                        readUntil(br, TimeUnit.SECONDS, 5, "~#");
                        otm.changed();

                        String showvvcmd = "showvv | wc -l";
                        send(pw, showvvcmd);
                        volumes = captureUntil(br,
                                TimeUnit.SECONDS, 10,
                                "~#");

                        // The echoed line "showvv | wc -l" fails to parse and is skipped, so the
                        // first line that is a bare number wins, for example "17" gives "17". Trim
                        // also removes a trailing carriage return. If no line parses, volumes
                        // keeps the whole captured text.
                        if (volumes != null) {
                            String[] volumeLines =  volumes.split("\n");
                            for (String line : volumeLines) {
                                try {
                                    Integer volumeCount = Integer.parseInt(line.trim());
                                    volumes = volumeCount.toString();
                                    break;
                                } catch (NumberFormatException e) {
                                    // not an int.. skip over this
                                }
                            }
                        }

                        tc.close();

                        otm.changed();
                        success = true;
                    } catch (Exception e) {
                        // Pre-decrement: attempts one to four swallow the exception and loop, and
                        // the fifth rethrows after the finally has cleared busy.
                        if (-- tries ==0 )
                            throw Throwables.propagate(e);
                    } finally {
                        setBusy(false);
                    }
                }
            }
        };
        t.setName("SimulatorThread#initIPs");
        t.start();

    }

    /**
     * Returns "~#" once the prompt appears, or the string "null" after one minute.
     */
    public String waitForPrompt(InputStream br) throws IOException, InterruptedException {
        return readUntil(br, "~#");
    }

    /**
     * Same as the timed form with a one-minute limit and no consumer.
     */
    public String readUntil(InputStream is, String... msgs) throws IOException, InterruptedException {
        return readUntil(is, TimeUnit.MINUTES, 1, msgs);
    }

    /**
     * Records the command in lastCommand and refreshes the table before writing it, so the table
     * shows the step in progress; println ends the line with the platform line separator.
     */
    public void send(PrintWriter pw, String msg) throws InvocationTargetException, InterruptedException {
        lastCommand = msg;
        otm.changed();
        pw.println(msg);
    }


    /**
     * Polls the stream until the buffered text contains any of msgs and returns everything read so
     * far, or null once duration units have elapsed. Each read asks for at most what available()
     * reports, capped at 1024 bytes, so it does not wait for more data. Bytes are decoded with the
     * platform charset.
     */
    private String captureUntil(InputStream is, TimeUnit unit, int duration, String... msgs) throws Exception {
        Stopwatch startAt = Stopwatch.createStarted();
        StringBuilder sb = new StringBuilder();
        // elapsed(unit) is truncated to whole units, so with SECONDS and 2 the loop keeps polling
        // until two full seconds have passed.
        while (startAt.elapsed(unit) < duration) {
            byte[] inputData = new byte[1024];
            int amountToRead = Math.min(is.available(), inputData.length);
            int result = is.read(inputData, 0, amountToRead);
            if (result != -1) {
                String chunk = new String(inputData, 0, result);
                sb.append(chunk);
                for (String msg : msgs) {
                    // The whole buffer is searched each time, so a pattern split across two chunks
                    // is still found.
                    if (sb.toString().contains(msg)) {
                        return sb.toString();
                    }
                }
            } else {
                if (result == 0)
                    TimeUnit.SECONDS.sleep(1);
            }
        }
        return null;
    }

    private String readUntil(InputStream is, TimeUnit unit, int duration, String... msgs) throws IOException, InterruptedException {
        return readUntil(is, unit, duration, null, msgs);
    }

    /**
     * Returns the first entry of msgs, in argument order, that the accumulated text contains. On
     * timeout it sets lastCommand to "bad" and returns the string "null" rather than null, so
     * callers such as login and ootb can call equals on the result directly.
     */
    private String readUntil(InputStream is, TimeUnit unit, int duration, StringConsumer sc, String... msgs) throws IOException, InterruptedException {
        Stopwatch startAt = Stopwatch.createStarted();
        StringBuilder sb = new StringBuilder();
        while (startAt.elapsed(unit) < duration) {
            byte[] inputData = new byte[1024];
            int amountToRead = Math.min(is.available(), inputData.length);
            int result = is.read(inputData, 0, amountToRead);
            if (result != -1) {
                String chunk = new String(inputData, 0, result);
                // The consumer sees every chunk, prompt included, before the pattern check can end
                // the loop.
                if (sc != null) {
                    sc.consume(this, chunk);
                }
                sb.append(chunk);
                for (String msg : msgs) {
                    if (sb.toString().contains(msg)) {
                        return msg;
                    }
                }
            } else {
                if (result == 0)
                    TimeUnit.SECONDS.sleep(1);
            }
        }
        lastCommand = "bad";
        try {
            otm.changed();
            return "null";
        } catch (InvocationTargetException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Returns the machine's annotation text from its configuration rather than resolving any
     * address.
     */
    public String getIPViaVM(ServiceInstance si, Folder lookhere, final String machineName) throws Exception {
        VirtualMachine vm = Simulator.getVirtualMachine(si, lookhere, new Simulator.Filter() {

            @Override
            public boolean match(String name) {
                return name.equals(machineName);
            }

        });
        return vm.getConfig().getAnnotation();
    }

    /**
     * Tries each ethernet card in device order and returns the first address found in that card's
     * lease file, or null when none of them resolves.
     */
    public String getIP(ServiceInstance si, Folder lookhere, final String machineName) throws Exception {
        VirtualMachine vm = Simulator.getVirtualMachine(si, lookhere, new Simulator.Filter() {

            @Override
            public boolean match(String name) {
                return name.equals(machineName);
            }

        });
        VirtualDevice[] devices = vm.getConfig().getHardware().getDevice();
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualEthernetCard) {
                VirtualEthernetCard virtualEthernetCard = (VirtualEthernetCard) device;
                String macAddress = virtualEthernetCard.getMacAddress();
                String ip = getIP(macAddress);
                if (ip != null) {
                    return ip;
                }

            }
        }
        return null;
    }

    /**
     * All three lookups must succeed; getMacAddress throws for a machine without an ethernet card,
     * which fails the current discovery attempt.
     */
    public void getMacAddresses() throws Exception {
        node0MAC = getMacAddress(baseName + "_NODE0");
        node1MAC = getMacAddress(baseName + "_NODE1");
        esdMAC = getMacAddress(baseName + "_ESD");
    }

    /**
     * Runs stat -c %Z on the lease host for the file named by the MAC and returns its change time,
     * in seconds, as text. The reboot loops read it before shutdown, then poll until it differs.
     * For example, "100" stays "100" while the machine is down and becomes "160" once a new lease
     * is written.
     */
    public String getLastTouchedIP(String macAddress) throws Exception{
        ChannelExec stat = null;
        BufferedReader b = null;
        try {
            stat = (ChannelExec) leaseSession.openChannel("exec");
            stat.setCommand("stat -c %Z " + macAddress);
            // the stream is taken before the channel connects: output that comes before it is lost
            b = new BufferedReader(new InputStreamReader(stat.getInputStream()));
            stat.connect();
            // Only the first line of output is read; the channel is then disconnected in the
            // finally.
            return b.readLine();

        } finally {
            if (stat != null) {
                stat.disconnect();
            }
            if (b != null) {
                b.close();
            }
        }
    }


    /**
     * Returns the MAC of the first ethernet card only, and throws if the machine has none.
     */
    public String getMacAddress(final String machineName) throws Exception {
        VirtualMachine vm = Simulator.getVirtualMachine(serviceInstance, entity, new Simulator.Filter() {

            @Override
            public boolean match(String name) {
                return name.equals(machineName);
            }

        });
        VirtualMachineConfigInfo config = vm.getConfig();
        VirtualHardware hardware = config.getHardware();
        VirtualDevice[] devices = hardware.getDevice();
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualEthernetCard) {
                VirtualEthernetCard virtualEthernetCard = (VirtualEthernetCard) device;
                String macAddress = virtualEthernetCard.getMacAddress();
                return macAddress;
            }
        }
        throw new IllegalStateException("Couldn't figure out hte mac address of " + machineName);
    }

    /**
     * Prints the file named by the MAC on the lease host, relative to that session's working
     * directory, and takes its first line as the IP. readLine gives null when the command writes
     * nothing to standard output.
     */
    public String getIP(String macAddress) throws Exception {
        ChannelExec cat = null;
        BufferedReader b = null;
        try {
            cat = (ChannelExec) leaseSession.openChannel("exec");
            cat.setCommand("cat " + macAddress);
            b = new BufferedReader(new InputStreamReader(cat.getInputStream()));
            cat.connect();
            return b.readLine();

        } finally {
            if (cat != null) {
                cat.disconnect();
            }
            if (b != null) {
                b.close();
            }
        }
    }

    /**
     * Host keys are checked against the user's known_hosts file, and the password reaches JSch
     * through getUserInfo.
     */
    private Session connectTo(String user, String password, String host, int port) throws JSchException {
        JSch jsch = new JSch();
        jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
        Session gateway = jsch.getSession(user, host, port);
        gateway.setUserInfo(getUserInfo(password));
        gateway.connect();
        return gateway;
    }

    /**
     * Offers the given password whenever asked, supplies no key passphrase, and answers no to
     * every yes/no question JSch asks, such as whether to accept a host key absent from
     * known_hosts.
     */
    private static UserInfo getUserInfo(final String passwd) {
        return new UserInfo() {
            public String getPassphrase() {
                return null;
            }

            public String getPassword() {
                return passwd;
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
                System.out.println(message);
            }
        };
    }

    /**
     * Reboots ESD, then node 0, then node 1, one at a time: each must report a new lease before
     * the next starts, and discovery runs again at the end.
     */
    public void reboot() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    setBusy(true);
                    _run();
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                } finally {
                    setBusy(false);
                }
            }

            public void _run() throws Exception {
                reboot(0, esdport, esdMAC);
                reboot(0, node0port, node0MAC);
                reboot(1, node1port, node1MAC);
                initIPs();
            }

            public void reboot(int number, int port, String macAddress) throws Exception {
                // Taken before shutdown, so a later change in the lease file's timestamp shows the
                // machine came back and asked for an address.
                String lastBooted = getLastTouchedIP(macAddress);
                TelnetConnect tc = new TelnetConnect(port);
                try {
                    tc.invoke();
                    InputStream br = tc.getBr();
                    PrintWriter pw = tc.getPw();

                    // login to the server
                    login(br, pw);

                    send(pw, "shutdown -r now");
                    int rc;
                    // Echoes console output to standard output until the remote side closes the
                    // connection, which the reboot does.
                    while ((rc = tc.tc.getInputStream().read()) != -1) {
                        System.out.print("" + ((char) rc));
                    }
                } finally {
                    tc.close();
                }

                // Polls every ten seconds with no upper limit, showing MAC and old timestamp in
                // lastCommand while waiting.
                while (getLastTouchedIP(macAddress).equals(lastBooted)) {
                    lastCommand =  macAddress + "," + lastBooted;
                    otm.changed();
                    TimeUnit.SECONDS.sleep(10);
                    System.out.println("Waiting for " + baseName + number + " to report any IP address changes");
                }
                lastCommand = number + " rebooted";
                otm.changed();

            }
        };
        t.setName("SimulatorThread.reboot");
        t.start();
    }

    /**
     * Runs the simcfg dialogue on node 0 and then node 1, each ending in a reboot, and waits 30
     * seconds before rediscovering.
     */
    public void simcfg() throws Exception {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    setBusy(true);
                    _run();
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                } finally {
                    setBusy(false);
                }
            }

            public void _run() throws Exception {

                simcfgOn(0, node0port, node0MAC);
                simcfgOn(1, node1port, node1MAC);
                TimeUnit.SECONDS.sleep(30L);
                initIPs();
            }

            private void simcfgOn(int number, int port, String macAddress) throws Exception {
                // The lease timestamp is read before the dialogue so the final loop can detect the
                // reboot it triggers.
                String lastBooted = getLastTouchedIP(macAddress);
                TelnetConnect tc = new TelnetConnect(port);
                tc.invoke();
                InputStream br = tc.getBr();
                PrintWriter pw = tc.getPw();
                // login to the server
                login(br, pw);
                send(pw, "simcfg");
                readUntil(br, "(0 or 1):");
                send(pw, "" + number);
                readUntil(br, "1699679");
                send(pw, "9");
                readUntil(br, "(7 digit number):");
                // Seeding with baseName.hashCode() makes the seven digits the same for a given
                // base name on every run; each digit is 0 to 9, so a leading zero is possible.
                Random r = new Random(baseName.hashCode());
                StringBuilder sb = new StringBuilder();
                for (int x = 0; x < 7; x++) {
                    sb.append(r.nextInt(10));
                }
                // Written directly rather than through send, so lastCommand keeps showing the
                // previous step instead of this number.
                pw.println(sb.toString());
                readUntil(br, "enter yes or no:");
                send(pw, "yes");

                // Waits for the prompt so the configuration has finished before the reboot command
                // is sent.
                waitForPrompt(br);

                send(pw, "shutdown -r now");
                int rc;
                while ((rc = tc.tc.getInputStream().read()) != -1) {
                    System.out.print("" + ((char) rc));
                }

                while (getLastTouchedIP(macAddress).equals(lastBooted)) {
                    lastCommand =  macAddress + "," + lastBooted;
                    otm.changed();
                    TimeUnit.SECONDS.sleep(10);
                    System.out.println("Waiting for " + baseName + number + " to report any IP address changes");
                }
                lastCommand = number + " rebooted";
                otm.changed();


            }
        };
        t.setName("SimulatorThread#simcfg");
        t.start();
    }

    /**
     * Runs the out-of-box setup dialogue on node 0 only, answering each question with a fixed
     * value; it does not rediscover afterwards.
     */
    public void ootb() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    setBusy(true);
                    _run();
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                } finally {
                    setBusy(false);
                }
            }

            public void _run() throws Exception {
                TelnetConnect telnetConnect = null;
                try {
                    telnetConnect = new TelnetConnect(node0port).invoke();
                    InputStream br = telnetConnect.getBr();
                    PrintWriter pw = telnetConnect.getPw();
                    // login to the server
                    login(br, pw);

                    send(pw, "ootb");

                    // ">" is listed first, so if both the menu marker and the prompt are buffered
                    // the menu path is taken; a plain prompt or a timeout ("null") skips the
                    // dialogue.
                    String first = readUntil(br, ">", "~#");
                    if (first.equals(">")) {
                        send(pw, "1");
                        readUntil(br, "Address: ");
                        send(pw, "192.168.99.99");      // management ip address
                        readUntil(br, ".0]:");
                        send(pw, "");                   // default prefix
                        readUntil(br, "none):");
                        send(pw, "");                   // default gateway
                        readUntil(br, "autonegotiation:");
                        send(pw, "auto");
                        readUntil(br, "if none):");
                        send(pw, "");                   // no vlan adjustments
                        readUntil(br, "if none):");
                        send(pw, "");                   // no dns servers
                        readUntil(br, "[y/n]");
                        send(pw, "n");                // auto-accept is no
                        readUntil(br, "[y/n]");
                        send(pw, "y");                // looks good
                        // Gives the final step up to a minute to return to the prompt; the
                        // captured text is not examined.
                        captureUntil(br, TimeUnit.MINUTES, 1, "~#");
                    }
                } finally {
                    // Runs even when the dialogue failed, so "OOTB done" marks the end of the
                    // attempt, not its success.
                    lastCommand = "OOTB done";
                    otm.changed();
                    if (telnetConnect != null)
                        telnetConnect.close();
                }
            }
        };
        t.setName("SimulatorThread#ootb");
        t.start();
    }

    /**
     * Powers off all three machines, destroys them, then destroys the folder entity itself. The
     * node0vm, node1vm and esdvm fields are left pointing at the destroyed machines.
     */
    public void delete() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    setBusy(true);
                    _run();
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                } finally {
                    setBusy(false);
                }
            }

            public void _run() throws Exception {

                node0vm = Simulator.getVirtualMachine(serviceInstance, entity, new Simulator.Filter() {

                    @Override
                    public boolean match(String name) {
                        return name.equals(baseName + "_NODE0");
                    }
                });

                node1vm = Simulator.getVirtualMachine(serviceInstance, entity, new Simulator.Filter() {

                    @Override
                    public boolean match(String name) {
                        return name.equals(baseName + "_NODE1");
                    }

                });


                esdvm = Simulator.getVirtualMachine(serviceInstance, entity, new Simulator.Filter() {

                    @Override
                    public boolean match(String name) {
                        return name.equals(baseName + "_ESD");
                    }

                });

                // All three power-off tasks are started before any is awaited, so the machines
                // shut down in parallel and the waits run in order.
                Task[] tasks = new Task[]{
                        node0vm.powerOffVM_Task(),
                        node1vm.powerOffVM_Task(),
                        esdvm.powerOffVM_Task()
                };
                for (Task task : tasks) {
                    System.out.println("Waiting for power off on " + task.getTaskInfo());
                    task.waitForTask();
                }
                // Destruction starts only after every machine reports powered off.
                tasks = new Task[]{
                        esdvm.destroy_Task(),
                        node0vm.destroy_Task(),
                        node1vm.destroy_Task(),
                };
                for (Task task : tasks) {
                    System.out.println("Waiting on " + task);
                    task.waitForTask();
                }
                // The folder is destroyed last, once the machines in it are gone.
                entity.destroy_Task().waitForTask();
            }
        };
        t.setName("SimulatorThread#delete");
        t.start();
    }


    /**
     * Reverts all three machines to their current snapshot, powers them on in the order ESD, node
     * 0, node 1, waits a minute and rediscovers.
     */
    public void revert() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    setBusy(true);
                    _run();
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                } finally {
                    setBusy(false);
                }
            }

            public void _run() throws Exception {

                node0vm = Simulator.getVirtualMachine(serviceInstance, entity, new Simulator.Filter() {

                    @Override
                    public boolean match(String name) {
                        return name.equals(baseName + "_NODE0");
                    }
                });

                node1vm = Simulator.getVirtualMachine(serviceInstance, entity, new Simulator.Filter() {

                    @Override
                    public boolean match(String name) {
                        return name.equals(baseName + "_NODE1");
                    }

                });


                esdvm = Simulator.getVirtualMachine(serviceInstance, entity, new Simulator.Filter() {

                    @Override
                    public boolean match(String name) {
                        return name.equals(baseName + "_ESD");
                    }

                });

                Task[] tasks = new Task[]{
                        node0vm.revertToCurrentSnapshot_Task(null),
                        node1vm.revertToCurrentSnapshot_Task(null),
                        esdvm.revertToCurrentSnapshot_Task(null)
                };
                for (Task task : tasks) {
                    System.out.println("Waiting for revert on " + task.getTaskInfo());
                    task.waitForTask();
                }

                tasks = new Task[]{
                        esdvm.powerOnVM_Task(null),
                        node0vm.powerOnVM_Task(null),
                        node1vm.powerOnVM_Task(null),
                };
                for (Task task : tasks) {
                    System.out.println("Waiting on " + task);
                    task.waitForTask();
                }

                System.out.println("Giving VMs a change to startup");
                // Gives the machines time to boot before discovery begins logging in; discovery
                // itself still allows five attempts.
                TimeUnit.MINUTES.sleep(1);
                System.out.println("Lets go grab their info....");
                initIPs();
            }

            // Creates the file /common/touchfiles/manualstartup, reboots the machine and waits, as
            // reboot does, until the lease file's timestamp changes.
            public void cleanOn(int number, int port, String macAddress) throws Exception {
                TelnetConnect telnetConnect = null;
                try {
                    String lastBooted = getLastTouchedIP(macAddress);
                    telnetConnect = new TelnetConnect(port).invoke();
                    InputStream br = telnetConnect.getBr();
                    PrintWriter pw = telnetConnect.getPw();

                    // login to the server
                    login(br, pw);
                    send(pw, "touch /common/touchfiles/manualstartup");
                    waitForPrompt(br);

                    send(pw, "shutdown -r now");
                    int rc;
                    while ((rc = telnetConnect.tc.getInputStream().read()) != -1) {
                        System.out.print("" + ((char) rc));
                    }

                    while (getLastTouchedIP(macAddress).equals(lastBooted)) {
                        lastCommand =  macAddress + "," + lastBooted;
                        otm.changed();
                        TimeUnit.SECONDS.sleep(10);
                        System.out.println("Waiting for " + baseName + number + " to report any IP address changes");
                    }

                    lastCommand = number + " rebooted";
                    otm.changed();

                } finally {
                    if (telnetConnect != null)
                        telnetConnect.close();
                }
            }
        };
        t.setName("SimulatorThread#revert");
        t.start();
    }

    /**
     * initIPs returns as soon as its own thread starts, so this thread sets busy and clears it
     * again almost at once.
     */
    public void refresh() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    setBusy(true);
                    initIPs();
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                } finally {
                    setBusy(false);
                }
            }

        };
        t.setName("SimulatorTheread#refresh");
        t.start();
    }


    /**
     * Checks cluster state on node 0 and wipes only when the nodes are online but not integrated;
     * discovery runs afterwards whether or not a wipe happened.
     */
    public void wipe() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    setBusy(true);
                    _run();
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                } finally {
                    setBusy(false);
                }
            }

            public void _run() throws Exception {

                TelnetConnect telnetConnect = null;
                try {
                    telnetConnect = new TelnetConnect(node0port).invoke();
                    InputStream br = telnetConnect.getBr();
                    PrintWriter pw = telnetConnect.getPw();

                    // login to the server
                    login(br, pw);

                    // ask for cluster info.
                    send(pw, "clwait");
                    setClWait(readUntil(br, TimeUnit.SECONDS, 10,
                            "Online=0x03, Integrated=0x00",
                            "Online=0x03, Integrated=0x03",
                            "Cluster master not determined"));

                    // Three cases: online but not integrated starts a wipe, already integrated
                    // does nothing, and anything else, including "null" and "Cluster master not
                    // determined", throws.
                    if (clwait.equals("Online=0x03, Integrated=0x00")) {

                        // initiate a wipe
                        send(pw, "setsysmgr wipe " + baseName);
                        readUntil(br, "select q=quit y=yes n=no:");
                        send(pw, "y");

                        // wait for startup to possibly complete
                        readUntil(br, "~#", "System has already been started up");
                        send(pw, "clwait");
                        // Expects the integrated state within five seconds; otherwise clwait
                        // becomes "null" without an exception.
                        setClWait(readUntil(br, TimeUnit.SECONDS, 5, "Online=0x03, Integrated=0x03"));
                    } else if (!clwait.equals("Online=0x03, Integrated=0x03")) {
                        throw new IllegalStateException("uh oh!   asking for clwait and we got a " + clwait);
                    }
                } finally {
                    if (telnetConnect != null)
                        telnetConnect.close();
                }

                // refresh the data at the end of any wipe
                initIPs();
            }
        };
        t.setName("SimulatorThread#wipe");
        t.start();
    }

    /**
     * Sends text on the session opened by starter and waits up to two minutes for its prompt;
     * output goes to the consumer passed to starter.
     */
    public void execute(final String text, final StringConsumer sc) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    setBusy(true);
                    _execute(text);
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                } finally {
                    setBusy(false);
                }
            }
        };
        t.setName("SimuatorThread#execute");
        t.start();
    }

    /**
     * Each prompt has a one-minute limit. Only the final check throws: a missed "login:" or
     * "Password:" just lets the next reply go out, and login then fails unless "~#" appears within
     * a minute.
     */
    public void login(InputStream br, PrintWriter pw) throws IOException, InterruptedException, InvocationTargetException {
        // login to the server
        readUntil(br, "login:");
        send(pw, "root");
        readUntil(br, "Password:");
        send(pw, "<root-password>");

        if (!waitForPrompt(br).equals("~#")){
            lastCommand = "cantlogin";
            otm.changed();
            throw new IllegalStateException(" Could not log in!");
        }
    }
    /**
     * Opens the long-lived console session used by execute, on its own thread.
     */
    public void starter(final StringConsumer sc){
        Thread t = new Thread(){
            @Override
            public void run() {
                try {
                        setBusy(true);
                        _start(sc);
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                } finally {
                    setBusy(false);
                }
            }
        };
        t.setName("SimulatorThread#starter");
        t.start();
    }


    /**
     * Stores the consumer and streams in fields and leaves the connection open for later execute
     * calls. Every step allows 30 seconds and passes all output to the consumer; a missing prompt
     * only sets lastCommand to "bad".
     */
    private void _start(StringConsumer sc) throws Exception {
        this.sc = sc;
        TelnetConnect etc = new TelnetConnect(node0port).invoke();
        this.ebr = etc.getBr();
        this.epw = etc.getPw();
        readUntil(ebr, TimeUnit.SECONDS, 30, sc, "login:");
        send(epw, "root");
        readUntil(ebr, TimeUnit.SECONDS, 30, sc, "Password:");
        send(epw, "<root-password>");
        readUntil(ebr, TimeUnit.SECONDS, 30, sc, "~#");

    }

    /**
     * Ends at the first "~#" or after two minutes, feeding all output to the consumer stored by
     * _start.
     */
    private void _execute(String text) throws Exception {
        send(epw, text);
        readUntil(ebr, TimeUnit.MINUTES,2, sc, "~#");
    }
    private void setCommandResult(String msg) throws InvocationTargetException, InterruptedException {
        commandResult = msg;
        otm.changed();
    }
}
