/*
 * Builds, for one base name, a three-VM simulator cluster (an ESD VM and two node VMs) in vCenter,
 * then configures it over SSH and telnet through a jump host. _call drives the steps in a fixed
 * order. It connects, finds or creates a per-name folder, picks an ESX host by hash and adds a
 * switch and port group. It then clones the three VMs in parallel, powers them up, moves them to
 * the host and attaches the network. It reads their IPs from lease files, opens local port
 * forwards on the shared session, starts ESD, runs simcfg, wipe and ootb, and checks cluster
 * state. Output goes to per-thread buffers that println flushes into the shared log, which call
 * copies into a Result. listIPs and listGoodIPS report on clusters that already exist.
 */
package com.hp.util.simulator;

import com.google.common.base.Stopwatch;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.HostNetworkPolicy;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostVirtualSwitch;
import com.vmware.vim25.HostVirtualSwitchSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineMovePriority;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance handles one base name; the IP fields it fills while _call runs are copied into the
 * Result by call.
 */
public class SimulatorCluster implements Callable<Result> {

  /**
   * Names the folder, the vSwitch, the port group, the VM name prefix, the wipe target, and seeds
   * the simcfg number.
   */
  String baseName;
  /**
   * These three IPs stay null until waitForIPRegistration succeeds, so a Result from an early
   * failure carries nulls.
   */
  String esdIP;
  String node0IP;
  String node1IP;

  /**
   * Shared by every thread that logs for this instance; it is appended only from the synchronized
   * println.
   */
  StringBuilder log = new StringBuilder();


  /**
   * Shell prompt marker that waitForPrompt looks for after login and after long-running commands.
   */
  public static final String PROMPT = "~#";


  /**
   * Jump host settings used by connectToJumpBox; the lease lookup in getIP(String) connects to the
   * same host and port under another user.
   */
  private static String jumpHost = "localhost";
  private static int jumpPort = 8057;
  private static String jumpUser = "svc-gateway";

  private static String jumpPassword = "<jump-password>";


  /**
   * vCenter SDK endpoint used by every connect call in this class.
   */
  private static String url = "https://localhost:8443/sdk";

  /**
   * _call indexes this seven-entry array by the hash of baseName, so a given name always maps to
   * the same ESX host.
   */
  private static String[] hostnames = {"esx-node-1.example",
      "esx-node-2.example",
      "esx-node-3.example",
      "esx-node-4.example",
      "esx-node-5.example",
      "esx-node-6.example",
      "esx-node-7.example"
  };


  /**
   * Checks every existing cluster in parallel. For each subfolder, it finds the NODE0 IP, forwards
   * a fresh local port to its telnet port, logs in and runs showsysmgr and clwait. A line is
   * printed as [OK] only when the string ending Integrated=0x03 appears within two seconds; either
   * of the other two strings gives [BAD] with that string.
   */
  public void listGoodIPS() throws  Exception {

    ExecutorService executorService = Executors.newFixedThreadPool(32);

    ServiceInstance si = connect(url, "svc-vcenter", "<password>");
     Folder poolFolder = Simulator.findFolder(si, "321simulator");

    ManagedEntity[] childEntity = poolFolder.getChildEntity();
    // Stored in the session field; every task below adds its forward to this one SSH session.
    session = connectTo("svc-gateway", "<jump-password>", "localhost", jumpPort);
    // Atomic because the 32 pool threads take ports at the same time; incrementAndGet makes the
    // first port 10001.
    final AtomicInteger forwardPorts = new AtomicInteger(10000);
    final ArrayList<Future<String>> waitOn = new ArrayList<>();
    for (ManagedEntity managedEntity : childEntity) {
      if (managedEntity instanceof Folder) {
        final Folder entity = (Folder) managedEntity;
        final String name = entity.getName();
        // Folders whose name contains "original" are skipped, both here and in listIPs.
        if (!name.contains("original")) {
          waitOn.add(executorService.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
              String ip = getIP(si, entity, name + "_NODE0");
              int lport = forwardPorts.incrementAndGet();
              session.setPortForwardingL(lport, ip, 23);

              TelnetConnect tc = new TelnetConnect(lport);
              tc.invoke();
              InputStream br = tc.getBr();
              PrintWriter pw = tc.getPw();
              login(br, pw);
              send(pw, "showsysmgr");
              readUntil(br,"System is up and running from");
              send(pw, "clwait");
              // If none of the three strings appears within two seconds, readUntil throws;
              // future.get below then rethrows it as an ExecutionException and ends the listing.
              String didSee = readUntil(br,TimeUnit.SECONDS, 2, "Master=0, Online=0x03, Integrated=0x00","Master=0, Online=0x03, Integrated=0x03","Cluster master not determined");
              if (didSee.equals("Master=0, Online=0x03, Integrated=0x03")) {
                return ip + "," + name + "[OK]";
              }
              return ip + "," + name + "[BAD] " + didSee;
            }
          }));
        }
      }
    }
    // Results print in submission order, and each get blocks until that folder's task ends,
    // whatever order the tasks finish in.
    for (Future<String> future : waitOn) {
      String s = future.get();
      System.out.println(s);
    }

  }




  /**
   * Prints each non-"original" cluster as name (node0,node1,esd), one line per folder, looking up
   * the IPs one after another; a VM with no lease prints as null.
   */
  public void listIPs() throws  Exception {

    ServiceInstance si = connect(url, "svc-vcenter", "<password>");
     Folder poolFolder = Simulator.findFolder(si, "321simulator");


    ManagedEntity[] childEntity = poolFolder.getChildEntity();
    for (ManagedEntity managedEntity : childEntity) {
      if (managedEntity instanceof Folder) {
        Folder entity = (Folder) managedEntity;
        String name = entity.getName();
        if (!name.contains("original")) {
          System.out.print(name + " (");
          System.out.print(getIP(si, entity, name + "_NODE0") + ",");
          System.out.print(getIP(si, entity, name + "_NODE1") + ",");
          System.out.println(getIP(si, entity, name + "_ESD") + ")");
        }
      }

    }
  }



  /**
   * Runs only the health listing; the "dump" name is not read on that path.
   */
  public static void main(String[] args) throws Exception {
    SimulatorCluster sc = new SimulatorCluster("dump");
    sc.listGoodIPS();

  }

  public SimulatorCluster(String name) {
    this.baseName = name;
  }

  /**
   * Never lets an exception from _call escape; it is stored in the Result instead. The finally
   * block copies whatever IPs and log exist at that point, so a failure partway through still
   * reports the IPs already found. masterIP is always node0's IP.
   */
  @Override
  public Result call() throws  Exception {
    Result r = new Result();
    try {
      _call();
      r.success = true;
      return r;
    } catch (Exception e) {
      r.success = false;
      r.exception = e;
      return r;
    } finally {
      r.masterIP = node0IP;
      r.node0 = node0IP;
      r.node1 = node1IP;
      r.esd = esdIP;
      r.logs = log.toString();
      r.baseName = baseName;
    }

  }


  /**
   * Steps check for existing state (folder, switch, VM, power, host, network, marker files), so
   * rerunning the same name after a failure picks up where it stopped. The order matters: IPs
   * exist only after the network is attached and leases appear, and the telnet steps need the
   * forwards set up by setupPortForward.
   */
  public void _call() throws Exception {
    println("Connecting to " + url);
    ServiceInstance si = connect(url, "svc-vcenter", "<password>");
    println("Looking for simulator folder");
    Folder poolFolder = Simulator.findFolder(si, "321simulator");
    println("Checking for Folder");
    Folder simulatorFolder = ensureFolderExists(si, poolFolder);
    println(SimulatorState.FOLDEREXISTS.toString());
    // Modulo is taken before Math.abs, so the index is always 0..6 even for a negative hash. For
    // example, a hashCode of -15 gives -15 % 7 = -1, abs 1, so hostnames[1].
    String hostname = hostnames[Math.abs(baseName.hashCode() % 7)];
    si.getHostProfileManager();
    HostSystem host = ensureSwitchAndPortGroup(si, hostname);




    // Each clone task counts down in its finally block, so await returns even when a clone throws;
    // the failure then surfaces from the matching get below.
    CountDownLatch cdl = new CountDownLatch(3);

    // The ESD VM is cloned from "esdgold"; both nodes come from "clustergold".
    Future<VirtualMachine> esdgold = cloneNewVM(0, si, poolFolder, "esdgold", baseName+"_ESD", simulatorFolder, host, cdl);
    Future<VirtualMachine> clustergold0 = cloneNewVM(1, si, poolFolder, "clustergold", baseName + "_NODE0", simulatorFolder, host, cdl);
    Future<VirtualMachine> clustergold1 = cloneNewVM(2, si, poolFolder, "clustergold", baseName + "_NODE1", simulatorFolder, host, cdl);
    cdl.await();
    VirtualMachine esdVM = esdgold.get();
    VirtualMachine node0VM = clustergold0.get();
    VirtualMachine node1VM = clustergold1.get();

    // VMs are powered on before any migration, because putOnCorrectHost asks for migrations in the
    // poweredOn state.
    ensurePoweredUp(esdVM, node0VM, node1VM);
    // Takes the futures rather than the VMs; they are already complete after the gets above, so
    // get returns at once.
    putOnCorrectHost(host, esdgold, clustergold0, clustergold1);
    println(" [COMPLETE]");



    attachNetwork(host, esdVM, node0VM, node1VM);


    // Blocks until every VM's MAC has a lease file; the ESD is looked up first, then node0, then
    // node1.
    Map<VirtualMachine, String> vm2IP = waitForIPRegistration(si, simulatorFolder, esdVM, node0VM, node1VM);
    // The ESD gets a forward to SSH port 22; the nodes get forwards to telnet port 23.
    Map<VirtualMachine, Integer> vm2PORT = setupPortForward(vm2IP, esdVM);

    Integer node0Port = vm2PORT.get(node0VM);
    node0IP = vm2IP.get(node0VM);

    Integer node1Port = vm2PORT.get(node1VM);
    node1IP = vm2IP.get(node1VM);
    esdIP = vm2IP.get(esdVM);



    // ESD is started before the nodes are configured; each node must show a login prompt before
    // simcfg runs.
    makeSureESDIsrunning(vm2IP.get(esdVM), vm2PORT.get(esdVM));
    readyForLogin(node0IP, node0Port);
    readyForLogin(node1IP, node1Port);

    // The first argument is the answer to simcfg's "(0 or 1)" prompt, so node0 answers 0 and node1
    // answers 1.
    runSimCfg(0, node0IP, node0Port);
    runSimCfg(1, node1IP, node1Port);

    // Wipe and ootb run only against node0; both nodes are then checked with verifyFunctional.
    wipe(node0IP, node0Port);
    ootb(node0IP, node0Port);
    verifyFunctional(node0IP, node0Port);
    verifyFunctional(node1IP, node1Port);
    println(baseName + "@" + node0IP + " Created and ready to go!  have fun! ");
    // Disconnecting the jump host session also ends every port forward that setupPortForward
    // opened on it.
    session.disconnect();

  }

  /**
   * Finds the ESX host by name and makes sure a vSwitch and port group named baseName exist. If a
   * switch with that name is already listed, it returns at once without checking the port group.
   * Otherwise it creates each one and treats AlreadyExists as success, so a concurrent or repeated
   * run does not fail here.
   */
  private HostSystem ensureSwitchAndPortGroup(ServiceInstance si, String hostname) throws RemoteException {
    // Bring up the VM's switch and portgroup names

    String portGroupName = baseName;
    String switchName = baseName;

    print("Creating switch & port group...");
    Folder rootFolder = si.getRootFolder();
    HostSystem host = (HostSystem) new InventoryNavigator(
        rootFolder).searchManagedEntity(
        "HostSystem", hostname);
    HostNetworkSystem hns = host.getHostNetworkSystem();
    for (HostVirtualSwitch hostVirtualSwitch : hns.getNetworkInfo().getVswitch()) {
      if (hostVirtualSwitch.getName().equals(switchName)) {
        println(" switch already present [EXISTS]");
        return host;
      }
    }


    try {
      HostVirtualSwitchSpec spec = new HostVirtualSwitchSpec();
      // The switch is created with eight ports.
      spec.setNumPorts(8);
      hns.addVirtualSwitch(switchName, spec);
      print(" switch done ");
    } catch (AlreadyExists e) {
      print(" switch already present ");
    }

    try {
      HostPortGroupSpec hpgs = new HostPortGroupSpec();
      hpgs.setName(portGroupName);
      // VLAN ID 0 leaves the port group untagged; the policy is an empty HostNetworkPolicy object.
      hpgs.setVlanId(0);
      hpgs.setVswitchName(switchName);
      HostNetworkPolicy policy = new HostNetworkPolicy();
      hpgs.setPolicy(policy);
      hns.addPortGroup(hpgs);
      println(" port group done [COMPLETE]");
    } catch (AlreadyExists e) {
      println(" port group areadly existed [COMPLETE]");
    }
    return host;
  }

  /**
   * Holds each thread's unfinished line, so clone threads logging at the same time do not
   * interleave text inside one line of the shared log.
   */
  ThreadLocal<StringBuilder> currentBuffer = new ThreadLocal<StringBuilder>();

  /**
   * Needs no lock because it only touches the calling thread's own buffer; the text reaches log
   * only on that thread's next println.
   */
  private void print(String s) {
    if (currentBuffer.get() == null) {
      currentBuffer.set(new StringBuilder());
    }
    currentBuffer.get().append(s);
  }

  /**
   * Appends any pending text for this thread plus s as one line, then clears the buffer;
   * synchronized so appends to log from several threads do not mix.
   */
  private synchronized void println(String s) {
    StringBuilder stringBuilder = currentBuffer.get();
    if (stringBuilder != null) {
      stringBuilder.append(s).append("\n");
      log.append(stringBuilder);
      currentBuffer.remove();
    } else {
      log.append(s).append("\n");
    }

  }

  /**
   * Runs only when clwait reports the string ending Integrated=0x03, otherwise it throws. An
   * "ootb" marker file in the login directory makes reruns skip the step. When ootb shows a ">"
   * menu, it answers 1 and copies all output to the log until the remote end closes the stream.
   * The marker is written only after that, so a run that fails before this point is repeated next
   * time.
   */
  public void ootb(String ip, int portforwardPort) throws Exception {
    print("OOTB ");
    String s = waitClState(ip, portforwardPort);
    if ( ! s.equals("Master=0, Online=0x03, Integrated=0x03")) {
      throw new IllegalStateException("Unfortunatly " + baseName + " has a clwait of " + s + " can not continue");
    }
    TelnetConnect tc = null;
    try {
      tc = new TelnetConnect(portforwardPort).invoke();
      InputStream br = tc.getBr();
      PrintWriter pw = tc.getPw();
      login(br, pw);


      send(pw, "cat ootb");
      // cat prints "yes" when the marker exists and "No such file or directory" when it does not.
      String found = readUntil(br, "yes","No such file or directory");
      if (found.equals("yes")) {
        println("OOTB has already been run.. moving on..[DONE]");
        return;
      }
      send(pw, "ootb");
      int rc;
      // readUntil returns the first listed string found, so ">" is chosen over the prompt when
      // both appear in the output.
      String first = readUntil(br, ">", PROMPT);
      if (first.equals(">")) {
        send(pw, "1");
        while ((rc = tc.tc.getInputStream().read()) != -1) {
          print(""+ ((char) rc));
        }
      }
      send(pw, "echo 'yes' > ootb");
      println(" [DONE] ");
    } finally {
      // Only the path where invoke succeeded reaches here with tc set.
      tc.close();
    }
  }


  /**
   * Answers simcfg's prompts with the node number and a seven-digit number, writes a "simcfg"
   * marker, reboots, and logs output until the connection drops. The marker check means a rerun
   * returns early. The finally block still calls readyForLogin on that path, because return inside
   * try does not skip finally.
   */
  private void runSimCfg(int number, String ip, int portforwardPort) throws Exception {
    print("SIMCFG ");
    TelnetConnect telnetConnect = null;
    try {
      telnetConnect = new TelnetConnect(portforwardPort).invoke();
      InputStream br = telnetConnect.getBr();
      PrintWriter pw = telnetConnect.getPw();
      login(br, pw);


      send(pw, "cat simcfg");
      String found = readUntil(br, "yes", "No such file or directory");
      if (found.equals("yes")) {
        println("SimCfg has already been run.. moving on..[DONE]");
        return;
      }
      send(pw, "simcfg");
      readUntil(br, "(0 or 1):");
      pw.println(number);
      readUntil(br, "(7 digit number):");
      // Seeding with baseName's hash makes the seven digits the same for both nodes and for every
      // rerun of the same name.
      Random r = new Random(baseName.hashCode());
      StringBuilder sb = new StringBuilder();
      for (int x=0; x<7; x++) {
        sb.append(r.nextInt(10));
      }
      pw.println(sb.toString());
      readUntil(br, "enter yes or no:");
      send(pw, "yes");

      // Waits for the shell prompt so the marker is written only after simcfg has finished.
      waitForPrompt(br);
      send(pw, "echo 'yes' > simcfg");
      send(pw, "shutdown -r now");
      int rc;
      while ((rc = telnetConnect.tc.getInputStream().read()) != -1) {
        print(""+ ((char) rc));

      }
      println("\nSystem is rebooting... [DONE] ");
    } finally {
      if (telnetConnect != null) {
        telnetConnect.close();
        // Waits up to 600 seconds for the node to come back from the reboot and show a login
        // prompt.
        readyForLogin(ip, portforwardPort);
      }
    }
  }

  /**
   * Opens a new telnet connection on the forwarded port each time and waits up to a minute for
   * "login:", printing "-" after each miss. It gives up after 600 seconds in total. Only the
   * IllegalStateException from a readUntil timeout is retried; any other exception from invoke or
   * reading goes to the caller.
   */
  private void readyForLogin(String ip, int port) throws Exception {
    print(baseName + " Waiting for to be ready for login ");
    boolean ready = false;
    Stopwatch startedAt = Stopwatch.createStarted();
    while (!ready && startedAt.elapsed(TimeUnit.SECONDS) < 600) {
      TelnetConnect tc = new TelnetConnect(port);
      try {
        tc.invoke();
        InputStream br = tc.getBr();
        PrintWriter pw = tc.getPw();
        try {
          readUntil(br, "login:");
          ready = true;

        } catch (IllegalStateException e) {
          print("-");
        }
      }finally {
        if (tc != null) {
          tc.close();
        }
      }

    }
    // The outcome is decided by elapsed time, measured after the loop ends.
    if (startedAt.elapsed(TimeUnit.SECONDS) >= 600) {
      throw new IllegalStateException("Waited "+startedAt+" and I could never log in!");
    }
    println("+ its ready!");

  }

  /**
   * Every command, including the password sent by login, is also written to the log before it goes
   * out.
   */
  public void send(PrintWriter pw, String msg) {
    println(msg);
    pw.println(msg);
  }

  /**
   * Connects as root to the forwarded local port. It passes the ESD's own IP as the host key
   * alias, so the known_hosts lookup uses that IP instead of localhost. It then runs esd and logs
   * each output line until the command's stream ends.
   */
  private void makeSureESDIsrunning(String ip, int portforwardPort) throws  Exception {

    print("Making sure ESD is running on " + ip);
    Session s = connectTo("root", "<esd-root-password>", "localhost", portforwardPort, ip);

    ChannelExec exec = (ChannelExec) s.openChannel("exec");
    exec.setCommand("esd");
    InputStreamReader isr = new InputStreamReader(exec.getInputStream());
    exec.connect();
    BufferedReader br = new BufferedReader(isr);
    String line;
    print("Executing ESD ");
    while ((line = br.readLine()) != null) {
      println(line);
    };
    s.disconnect();

  }



  /**
   * Logs in, then checks cluster state over a second connection opened by waitClState.
   * Integrated=0x00 leads to setsysmgr wipe for baseName, confirmed with "y"; Integrated=0x03
   * counts as already wiped. Any other result, which can only be "Cluster master not determined",
   * throws.
   */
  public void wipe(String ip, int portforwardPort) throws Exception {

    print("Wiping ");
    TelnetConnect telnetConnect = null;
    try {
      telnetConnect = new TelnetConnect(portforwardPort).invoke();
      InputStream br = telnetConnect.getBr();
      PrintWriter pw = telnetConnect.getPw();
      login(br, pw);

      String s = waitClState(ip, portforwardPort);
      if (s.equals("Master=0, Online=0x03, Integrated=0x00")) {
        send(pw, "setsysmgr wipe " + baseName);
        readUntil(br, "select q=quit y=yes n=no:");
        send(pw, "y");
        waitForPrompt(br);
        println("[DONE]");
      } else if (s.equals("Master=0, Online=0x03, Integrated=0x03")) {
        print(" Already done... [DONE]");
      } else {
        throw new IllegalStateException("uh oh!   asking for clwait and we got a " + s);
      }
    } finally {
      telnetConnect.close();
    }

  }


  /**
   * Succeeds if showsysmgr prints its running line within a minute and waitClState sees any of its
   * three strings. The clwait result itself is not compared.
   */
  public void verifyFunctional(String ip, int portforwardPort) throws Exception {
    TelnetConnect tc = null;
    try {
      tc = new TelnetConnect(portforwardPort).invoke();
      InputStream br = tc.getBr();
      PrintWriter pw = tc.getPw();
      login(br, pw);
      send(pw, "showsysmgr");
      readUntil(br, "System is up and running from ");
      waitClState(ip, portforwardPort);
    } finally {
      if (tc != null) {
        tc.close();
      }
    }

  }

  /**
   * Same as the timed variant with a one-minute limit.
   */
  public  String readUntil(InputStream is, String... msgs) throws IOException, InterruptedException {
    return readUntil(is, TimeUnit.MINUTES,1 , msgs);
  }


  /**
   * Polls rather than blocks: it reads only as many bytes as available() reports and sleeps a
   * second when none are ready. Every chunk is logged and added to the text seen so far. The msgs
   * are checked in argument order against all of that text, so the first listed match wins, even
   * across chunk boundaries. On timeout it throws IllegalStateException with everything it read.
   */
  private  String readUntil(InputStream is, TimeUnit unit, int duration, String... msgs) throws IOException, InterruptedException {
    Stopwatch startAt = Stopwatch.createStarted();
    StringBuilder sb = new StringBuilder();
    // elapsed is truncated to the given unit, so SECONDS with 2 keeps reading until at least two
    // full seconds have passed.
    while (startAt.elapsed(unit) < duration) {
      byte[] inputData = new byte[1024];
      int amountToRead = Math.min(is.available(), inputData.length);
      int result = is.read(inputData,0,amountToRead);
      if (result > 0) {
        String s = new String(inputData, 0, result);
        print(s);
        sb.append(s);
        for (String msg : msgs) {
          if (sb.toString().contains(msg)) {
            return msg;
          }
        }
      } else if (result == 0) {
        TimeUnit.SECONDS.sleep(1);
      }
    }
    throw new IllegalStateException( "Waited " + startAt + " didn't find a " + Arrays.toString(msgs) + " in the response! here is what we saw\n\t" + sb.toString() + "\n\n");
  }

  /**
   * Each step waits up to one minute; a missing "login:", "Password:" or prompt throws
   * IllegalStateException.
   */
  public void login(InputStream br, PrintWriter pw) throws IOException, InterruptedException {
    readUntil(br, "login:");
    send(pw, "root");
    readUntil(br, "Password:");
    send(pw, "<root-password>");
    waitForPrompt(br);
  }

  public  void waitForPrompt(InputStream br) throws IOException, InterruptedException {
    readUntil(br, PROMPT);
  }











  /**
   * Resolves machines one at a time and keeps calling getIP for each until a lease appears, with
   * no pause or limit; each attempt opens a new SSH session to the jump host.
   */
  public Map<VirtualMachine, String> waitForIPRegistration( ServiceInstance si, Folder simulatorFolder, VirtualMachine... machines) throws  Exception {
    Map<VirtualMachine,String> ips = new HashMap<>();
    for (VirtualMachine machine : machines) {
      String ip = null;
      while (ip == null) {
        ip = getIP(si, simulatorFolder, machine.getName());
      }
      ips.put(machine, ip);
    }
    return ips;
  }

  /**
   * Finds the VM by exact name in the given folder and tries each Ethernet card's MAC against the
   * lease files. It returns the IP of the first card that has a lease, or null if none does.
   */
  public String getIP( ServiceInstance si, Folder lookhere, final String machineName) throws Exception {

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

  // Looks up the IP leased to the given MAC: the jump host keeps one file per lease, named after the MAC.
  public String getIP(String macAddress) throws Exception {
    // A new session per lookup, closed in finally whether a lease is found or not.
    Session leaseSession = connectTo("svc-leases", "<password>", jumpHost, jumpPort);
    try {
      ChannelExec exec = (ChannelExec) leaseSession.openChannel("exec");
      exec.setCommand("ls");
      // the streams are taken before the channels connect: output that comes before them is lost
      InputStreamReader isr = new InputStreamReader(exec.getInputStream());
      exec.connect();
      BufferedReader br = new BufferedReader(isr);
      String line;
      while ((line = br.readLine()) != null) {
        // The first file name containing the MAC text wins; the match is a plain case-sensitive
        // substring test.
        if (line.contains(macAddress)) {
          ChannelExec cat = (ChannelExec) leaseSession.openChannel("exec");
          // Wraps the file name in single quotes and rewrites each embedded quote as '\'' so the
          // shell treats the whole name as one word; for example it's becomes 'it'\''s'.
          cat.setCommand("cat '" + line.replace("'", "'\\''") + "'");
          BufferedReader b = new BufferedReader(new InputStreamReader(cat.getInputStream()));
          cat.connect();
          // Only the first line of the lease file is used as the IP.
          return b.readLine();
        }
      }
      return null;
    } finally {
      if (leaseSession != null)
      leaseSession.disconnect();
    }
  }


  Session connectToJumpBox() throws Exception {
    return connectTo(jumpUser, jumpPassword, jumpHost, jumpPort);
  }


  private Session connectTo(String user, String password, String host) throws JSchException {
   // Defaults to the standard SSH port 22.
   return connectTo(user, password, host, 22);
  }

  private Session connectTo(String user, String password, String host, int port) throws JSchException {
    return connectTo(user, password, host, port, null);
  }

  // hostKeyAlias: the host whose key known_hosts holds, when host:port is a local forward to it
  private Session connectTo(String user, String password, String host, int port, String hostKeyAlias) throws JSchException {
    JSch jsch = new JSch();
    jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
    Session gateway;
    gateway = jsch.getSession(user, host, port);
    // With strict checking on, connect fails unless known_hosts already has a key for the host, or
    // for the alias when one is given; a null alias means the host name itself is looked up.
    gateway.setConfig("StrictHostKeyChecking", "yes");
    gateway.setHostKeyAlias(hostKeyAlias);
    gateway.setUserInfo(getUserInfo(password));
    gateway.connect();
    return gateway;
  }

  /**
   * Shared by clone and power-on tasks. A ThreadPoolExecutor starts threads beyond its four core
   * threads only once the 100-slot queue is full; a submit that finds both full is rejected.
   */
  ThreadPoolExecutor tpe = new ThreadPoolExecutor(4, 16, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(100));

  /**
   * Returns a VM that already exists under destinationName in the destination folder. Otherwise it
   * clones the gold VM onto the chosen host, powered off and not as a template, polls the task
   * once a second and then looks the new VM up again. The latch is counted down on every path,
   * including failures.
   */
  public Future<VirtualMachine> cloneNewVM(int i, final  ServiceInstance si, final  Folder poolFolder, final String sourceMachine, final String destinationName, final  Folder destinationFolder, final HostSystem host, final CountDownLatch cdl) throws Exception {
    return tpe.submit(new Callable<VirtualMachine>() {
      @Override
      public VirtualMachine call() throws Exception {
        try {
          StringBuilder thisCall = new StringBuilder();
          thisCall.append("Does "+destinationName+"  exist? ");
          VirtualMachine virtualMachine = Simulator.getVirtualMachine(si, destinationFolder, new Simulator.Filter() {
            @Override
            public boolean match(String name) {
              return name.equals(destinationName);
            }
          });
          if (virtualMachine != null) {
            thisCall.append(" yes it does!");
            println(thisCall.toString());
            return virtualMachine;
          }
          thisCall.append("Does not exist -- finding gold");
          final VirtualMachine gold = Simulator.getVirtualMachine(si, poolFolder, new Simulator.Filter() {
            @Override
            public boolean match(String name) {
              // The candidate name is lowercased before comparing, so "EsdGold" matches, but
              // sourceMachine itself must be given in lower case.
              return name.toLowerCase().equals(sourceMachine);
            }
          });
          VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();
          VirtualMachineRelocateSpec relocSpec = new VirtualMachineRelocateSpec();
          relocSpec.setHost(host.getMOR());
          cloneSpec.setLocation(relocSpec);
          cloneSpec.setPowerOn(false);
          cloneSpec.setTemplate(false);

          thisCall.append("Kicking off clone");
          Task task = gold.cloneVM_Task(destinationFolder, destinationName, cloneSpec);
          // Any state other than success or error, such as queued or running, keeps the loop
          // waiting.
          while (!task.getTaskInfo().getState().equals(TaskInfoState.success)) {
            if (task.getTaskInfo().getState().equals(TaskInfoState.error)) {
              throw new IllegalStateException("Clone of " + destinationName + " failed: " + task.getTaskInfo().getError().getLocalizedMessage());
            }
            TimeUnit.SECONDS.sleep(1);
          }
          virtualMachine = Simulator.getVirtualMachine(si, destinationFolder, new Simulator.Filter() {
            @Override
            public boolean match(String name) {
              return name.equals(destinationName);
            }
          });

          thisCall.append(".. complete! ");
          println(thisCall.toString());
          return virtualMachine;
        } finally {
          cdl.countDown();
        }
      }
    });
  }

  /**
   * Static, so every instance in the JVM draws from one counter and concurrent clusters never get
   * the same local port; the first port handed out is 1501.
   */
  static AtomicInteger portStart = new AtomicInteger(1500);

  /**
   * Jump host session that holds the port forwards; listGoodIPS and setupPortForward both assign
   * it.
   */
  Session session;

  /**
   * Opens the jump host session and gives each VM the next port from portStart, forwarding to port
   * 22 for the ESD and port 23 for the others. HashMap order decides which VM gets which number,
   * so callers must read ports from the returned map. For example, the first cluster in a fresh
   * JVM gets ports 1501 to 1503.
   */
  public Map<VirtualMachine, Integer> setupPortForward(Map<VirtualMachine, String> virtualMachineStringMap, VirtualMachine esdNode) throws Exception {
    print("Setting up port forwarding to " + virtualMachineStringMap.values());
     session = connectToJumpBox();
    HashMap<VirtualMachine, Integer> rtn = new HashMap<VirtualMachine, Integer>();
    for (VirtualMachine virtualMachine  : virtualMachineStringMap.keySet()) {
      String ip = virtualMachineStringMap.get(virtualMachine);
      int port = portStart.incrementAndGet();
      if (! virtualMachine.equals(esdNode)) {
        session.setPortForwardingL(port, ip,23);
      } else {
        session.setPortForwardingL(port, ip,22);
      }
      rtn.put(virtualMachine, port);
    }
    println(" [DONE] ");
    return rtn;
  }

  /**
   * Supplies the password to JSch. promptYesNo returns false, so any yes/no question, such as
   * accepting an unknown host key, is declined; messages go to standard out.
   */
  private static UserInfo getUserInfo(final String passwd) {
    return new UserInfo(){
      public String getPassphrase() { return null; }
      public String getPassword() { return passwd; }
      public boolean promptPassword(String message) { return true; }
      public boolean promptPassphrase(String message) { return true; }
      public boolean promptYesNo(String message) { return false; }
      public void showMessage(String message) {
        System.out.println(message);
      }
    };
  }

  /**
   * Makes up to five attempts, each on a new telnet connection with a fresh login, and returns the
   * first of the three clwait strings seen within two seconds. A timeout on clwait prints the
   * error and waits five seconds before the next try. A timeout during login is not caught here
   * and ends the method. After five misses it throws with didSee, which is then null.
   */
  private String waitClState(String ip, int portforwardPort) throws Exception {
    TelnetConnect telnetConnect = null;
    String didSee = null;
    for (int tries = 5; tries > 0; tries--) {
      try {
        telnetConnect = new TelnetConnect(portforwardPort).invoke();
        InputStream br = telnetConnect.getBr();
        PrintWriter pw = telnetConnect.getPw();
        login(br, pw);
        send(pw, "clwait");
        // Cleared on each try so the final message refers only to the last attempt.
        didSee = null;
        try {
          didSee = readUntil(br, TimeUnit.SECONDS, 2, "Master=0, Online=0x03, Integrated=0x00", "Master=0, Online=0x03, Integrated=0x03", "Cluster master not determined");
          return didSee;
        } catch (IllegalStateException e) {
          System.out.println(e.getMessage());
            Thread.sleep(5000);
        }
      } finally {
        telnetConnect.close();
      }
    }
    throw new IllegalStateException("We encountered an unexpected result from CLWAIT\n\t"+didSee);
  }






  /**
   * Every failure, including a malformed URL, is printed and rethrown as a RuntimeException, so
   * callers see that type rather than the declared checked ones.
   */
  static ServiceInstance connect(String url, String username, String password) throws MalformedURLException, RemoteException{
    try {
      return new ServiceInstance( new URL(url), username, password, true);
    } catch (Exception e) {
      System.err.println( "*****************************************************************************************************************************" );
      System.err.println( "***** Failure while connecting to vCenter at '" + url + "' with the user baseName '" + username + "'  *************" );
      System.err.println( "*****************************************************************************************************************************" );
      System.err.println("this stack trace might help " );
      throw new RuntimeException(e);
    }
  }


  /**
   * When Simulator.findFolder throws a RuntimeException, a folder named baseName is created under
   * the pool folder.
   */
  public  Folder ensureFolderExists(ServiceInstance si, Folder poolFolder) throws RemoteException {

    Folder folder = null;
    try {
      folder = Simulator.findFolder(si, poolFolder, baseName);
    } catch (RuntimeException e) {
      folder = poolFolder.createFolder(baseName);
    }
    return folder;
  }


  /**
   * Starts power-on for every VM not in the poweredOn state, so a suspended VM is started too. The
   * calls run in parallel on tpe, and the method then waits for each returned task. If all VMs are
   * already on, it only logs.
   */
  public  void ensurePoweredUp(VirtualMachine ... machines) throws ExecutionException, InterruptedException, RemoteException {
    print("Ensuring machines are powered up ");
    ArrayList<Future<Task>> tasks = new ArrayList<Future<Task>>();
    for (final VirtualMachine machine : machines) {
      VirtualMachinePowerState powerState = machine.getRuntime().getPowerState();
      if (! powerState.equals(VirtualMachinePowerState.poweredOn)) {
        print(machine.getName() + " isn't... turning on now ");
        tasks.add(tpe.submit(new Callable<Task>() {
          @Override
          public Task call() throws Exception {
            return machine.powerOnVM_Task(null);
          }
        }));
      }
    }
    for (Future<Task> task : tasks) {
      // get yields the power-on Task, and waitForTask blocks until vCenter reports that task
      // finished.
      task.get().waitForTask();
    }
    println(" [COMPLETE]");
  }




  /**
   * Compares host references by their value string. It starts a migration for each VM on another
   * host before waiting, so the moves run at the same time.
   */
  public static void putOnCorrectHost(HostSystem host, Future<VirtualMachine> ... machines) throws RemoteException, InterruptedException, ExecutionException {
    ArrayList<Task> startedThese = new ArrayList<Task>();
    for (Future<VirtualMachine> machine : machines) {
      ManagedObjectReference hostRef = machine.get().getRuntime().getHost();
      if (! hostRef.getVal().equals(host.getMOR().getVal())) {
        Task task = machine.get().migrateVM_Task(null, host, VirtualMachineMovePriority.defaultPriority, VirtualMachinePowerState.poweredOn);
        startedThese.add(task);
      }
    }
    for (Task startedThis : startedThese) {
      startedThis.waitForTask();
    }
  }


  /**
   * Looks for the host network named baseName, the port group made in ensureSwitchAndPortGroup,
   * and throws if it is missing. In each VM only the card labelled "Network adapter 3" is moved
   * onto that network, and a card already backed by it is skipped. Each change is a separate edit
   * reconfigure that is awaited before the next one.
   */
  public void attachNetwork(HostSystem host, VirtualMachine ... machines) throws RemoteException, InterruptedException {

    //  ** Attach network **
    print("Putting VMs on the same network");
    Network[] networks = host.getNetworks();
    Network useThisOne = null;
    for (Network network : networks) {
      if (network.getName().equals(baseName)) {
        useThisOne = network;
        break;
      }
    }
    if (useThisOne == null) {
      throw new IllegalStateException("Could not find a network " + baseName);
    }

    for (VirtualMachine machine : machines) {
      VirtualDevice[] device = machine.getConfig().getHardware().getDevice();
      for (VirtualDevice virtualDevice : device) {
        if (virtualDevice instanceof VirtualEthernetCard) {
          VirtualEthernetCard card = (VirtualEthernetCard) virtualDevice;
          if (card.getDeviceInfo().getLabel().equals("Network adapter 3")) {
            if (card.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
              VirtualEthernetCardNetworkBackingInfo backing = (VirtualEthernetCardNetworkBackingInfo) card.getBacking();
              if (backing.getNetwork().getVal().equals(useThisOne.getMOR().getVal())) {
                println(" Already Attached [ATTACHED] ");
                continue;
              }
            }
            VirtualEthernetCardNetworkBackingInfo newBI = new VirtualEthernetCardNetworkBackingInfo();
            newBI.setNetwork(useThisOne.getMOR());
            newBI.setDeviceName(baseName);
            card.setBacking(newBI);
            VirtualDeviceConfigSpec deviceSpec = new VirtualDeviceConfigSpec();
            deviceSpec.setDevice(card);
            deviceSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);
            VirtualMachineConfigSpec machineSpec = new VirtualMachineConfigSpec();
            // One device change per reconfigure, editing the existing card with its new backing.
            machineSpec.deviceChange = new VirtualDeviceConfigSpec[1];
            machineSpec.deviceChange[0] = deviceSpec;
            Task task = machine.reconfigVM_Task(machineSpec);
            task.waitForTask();
            println("[ATTACHED] ");

          }
        }
      }
    }
  }





  /**
   * Reads stdout and stderr on two threads so neither stream can fill up and stall the command.
   * Each result is awaited for up to 360 seconds, and a longer wait throws TimeoutException.
   */
  void waitOnStreams(final StringBuilder out, final StringBuilder err, final ChannelExec channel) throws InterruptedException, ExecutionException, TimeoutException {

    ExecutorService service = Executors.newFixedThreadPool(2);
    Future<String> stdout = service.submit(new Callable<String>() {
      @Override
      public String call() throws Exception {
        return runner(channel.getInputStream(), channel);
      }
    });
    Future<String> stderr = service.submit(new Callable<String>() {
      @Override
      public String call() throws Exception {
        return runner(channel.getErrStream(), channel);
      }
    });
    out.append(stdout.get(360,TimeUnit.SECONDS));
    err.append(stderr.get(360, TimeUnit.SECONDS));
    service.shutdown();
  }

  /**
   * Drains whatever bytes are available, echoing them to standard out, then checks whether the
   * channel has closed. If it is still open, it sleeps 100 ms and repeats. When the channel closes
   * it prints the exit status and returns everything read.
   */
  private String runner(InputStream in, ChannelExec channel) throws IOException {
    StringBuilder sb = new StringBuilder();
    byte[] buffer = new byte[1024];
    while (true) {
      while (in.available() > 0) {
        int i = in.read(buffer, 0, 1024);
        if (i < 0) break;
        sb.append(new String(buffer, 0, i));
        System.out.print(new String(buffer, 0, i));
      }
      if (channel.isClosed()) {
        System.out.println("exit-status: " + channel.getExitStatus());
        break;
      }
      try {
        Thread.sleep(100);
      } catch (Exception ee) {
      }
    }
    return sb.toString();
  }


}
