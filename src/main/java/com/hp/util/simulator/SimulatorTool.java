/*
 * Builds a Swing window that lists lab simulators found in a vCenter folder, runs actions on them,
 * and provisions new ones by cloning template VMs. The constructor lays out a table backed by
 * OurTableModel and a button bar. It then starts a background thread that connects to vCenter,
 * opens two SSH sessions to a jump host, and turns each subfolder of the pool folder into a
 * SimulatorThread row. Most buttons act on the selected rows by index into the model's list; Clone
 * instead calls createNewSimulator on its own thread. createNewSimulator chains static helpers in
 * a fixed order: folder, switch and port group, three parallel clones on the shared pool tpe, host
 * placement, network attachment, snapshots and power-on, with progress gathered per thread by
 * print and flushed into log by println.
 */
package com.hp.util.simulator;

import com.google.common.base.Throwables;
import com.hp.util.Names;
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

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class SimulatorTool extends JFrame {

    private final JLabel status;
    private final JLabel vCenterStatus;
    private final JLabel jumpBoxStatus;
    /**
     * Set on the event dispatch thread by the startup thread, and read afterwards by that same
     * startup thread when it lists folders; it stays null until the vCenter connection succeeds.
     */
    private ServiceInstance serviceInstance;
    /**
     * SSH session to the jump host that is passed to every SimulatorThread; it is opened only
     * after vCenter has connected.
     */
    private Session session;
    /**
     * Holds the row list; every button reads otm.simulators by the table's selected indices, so
     * the table's view order must stay the same as the list order.
     */
    private final OurTableModel otm;
    /**
     * Second session to the same jump host under another account, also passed to every
     * SimulatorThread.
     */
    private Session leaseSession;
    private JTable table;

    /**
     * Seven ESX hosts. createNewSimulator picks one by the hash of the simulator name, so a given
     * name always maps to the same host, and a rerun finds the same switch and VMs there.
     */
    private static String[] hostnames = {
            "esx1.lab.example", "esx2.lab.example", "esx3.lab.example",
            "esx4.lab.example", "esx5.lab.example", "esx6.lab.example",
            "esx7.lab.example"
    };

    /**
     * Construction does all the work, including showing the frame and starting the connect thread,
     * so main only sizes and centres the frame afterwards.
     */
    public static void main(String[] args) throws Exception {
        SimulatorTool tool = new SimulatorTool("Simulator Tool 4 SSMC");
        tool.setSize(1024, 768);
        tool.setLocationRelativeTo(null);
    }


    public SimulatorTool(String title) throws Exception {
        super(title);

        final String[] columnNames = {"Name", "Status", "node0ip", "node1ip", "esdip", "restart"};
        otm = new OurTableModel();
        final TableCellRenderer ourRenderer = new ColorRenderer(true);
        table = new JTable(otm) {
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                // Columns 4 to 8 (clwait, sysmgr, serialNumber, users and volumes in getValueAt)
                // use the ColorRenderer; every other column keeps the default renderer.
                if (column == 5 || column == 4 || column == 7 || column == 8 || column == 6) {
                    return ourRenderer;
                }
                return super.getCellRenderer(row, column);
            }
        };
        JScrollPane scrollPane = new JScrollPane(table);
        table.setFillsViewportHeight(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        setVisible(true);

        final JPanel bottomBar = new JPanel();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(bottomBar, BorderLayout.SOUTH);


        final JButton close = new JButton("Close");
        bottomBar.add(close);
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });        

        jumpBoxStatus = new JLabel("jumpBox: unconnected");
        vCenterStatus = new JLabel("vCenter: unconnected");
        status = new JLabel("status");
        bottomBar.add(status);
        bottomBar.add(jumpBoxStatus);
        bottomBar.add(vCenterStatus);

        JButton execute = new JButton("Execute");
        bottomBar.add(execute);
        execute.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Gathers the selected rows in selection order and passes them to ExecuteFrame as
                // one list.
                ArrayList<SimulatorThread> sims = new ArrayList<SimulatorThread>();
                int[] selectedRow = table.getSelectedRows();
                for (int i : selectedRow) {
                    SimulatorThread simulatorThread = otm.simulators.get(i);
                    sims.add(simulatorThread);
                }
                new ExecuteFrame(sims);
            }
        });

        JButton reboot = new JButton("Reboot");
        bottomBar.add(reboot);
        reboot.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reboots each selected row in turn on the event dispatch thread.
                // Throwables.propagate rethrows a failure unchecked, which ends the loop, so later
                // selected rows are not touched.
                int[] selectedRow = table.getSelectedRows();
                for (int i : selectedRow) {
                    SimulatorThread simulatorThread = otm.simulators.get(i);
                    try {
                        simulatorThread.reboot();
                    } catch (Exception ex) {
                        throw Throwables.propagate(ex);
                    }
                }
            }
        });

        JButton revert = new JButton("Revert");
        bottomBar.add(revert);
        revert.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same pattern as Reboot: one call per selected row, stopping at the first
                // exception.
                int[] selectedRow = table.getSelectedRows();
                for (int i : selectedRow) {
                    SimulatorThread simulatorThread = otm.simulators.get(i);
                    try {
                        simulatorThread.revert();
                    } catch (Exception ex) {
                        throw Throwables.propagate(ex);
                    }
                }
            }
        });


        JButton clone = new JButton("Clone");
        bottomBar.add(clone);
        clone.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cloning runs on a separate thread so the long vCenter tasks don't block the
                // event dispatch thread. The new simulator is not added to the table by this code.
                Thread t = new Thread() {
                    public void _run() throws Exception {
                        // Picks the name by the current time. For example, with 40 names and a
                        // time of 1000012345 ms, 1000012345 % 40 = 25 selects the 26th name. If
                        // two clicks land on the same name, createNewSimulator reuses what the
                        // first one built.
                        String clonedName = Names.names.get((int) Math.abs(System.currentTimeMillis() % Names.names.size()));
                        createNewSimulator(clonedName);
                    }

                    @Override
                    public void run() {
                        try {
                            _run();
                        } catch (Exception ex) {
                            throw Throwables.propagate(ex);
                        }
                    }
                };
                t.setName("SimulatorTool1");
                t.start();
            }
        });


        JButton simCfg = new JButton("SimCfg");
        bottomBar.add(simCfg);
        
        JButton wipeButton = new JButton("Wipe");
        bottomBar.add(wipeButton);

        JButton ootb = new JButton("OOTB");
        bottomBar.add(ootb);
        
        simCfg.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Same per-row pattern as Reboot, calling simcfg and stopping at the first
                // exception.
                int[] selectedRow = table.getSelectedRows();
                for (int i : selectedRow) {
                    SimulatorThread simulatorThread = otm.simulators.get(i);
                    try {
                        simulatorThread.simcfg();
                    } catch (Exception ex) {
                        throw Throwables.propagate(ex);
                    }
                }
            }
        });
        
        wipeButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Wipe, OOTB, Delete and Refresh call straight through without wrapping; a runtime
                // exception from any row still stops the rows after it.
                int[] selectedRows = table.getSelectedRows();
                for (int selectedRow : selectedRows) {
                    SimulatorThread simulatorThread = otm.simulators.get(selectedRow);
                    simulatorThread.wipe();
                }
            }
        });
        
        ootb.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                int[] selectedRows = table.getSelectedRows();
                for (int selectedRow : selectedRows) {
                    SimulatorThread simulatorThread = otm.simulators.get(selectedRow);
                    simulatorThread.ootb();
                }
            }
        });
        

        JButton delete = new JButton("Delete");
        bottomBar.add(delete);
        delete.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int[] selectedRows = table.getSelectedRows();
                for (int i : selectedRows) {
                    SimulatorThread simulatorThread = otm.simulators.get(i);
                    simulatorThread.delete();
                }
            }
        });
        
        JButton refresh = new JButton("Refresh");
        bottomBar.add(refresh);
        refresh.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                int[] selectedRows = table.getSelectedRows();
                for (int i : selectedRows) {
                    SimulatorThread simulatorThread = otm.simulators.get(i);
                    simulatorThread.refresh();
                }
            }
        });


            

        JButton getGoodOnes = new JButton("Grab good IPS");
        bottomBar.add(getGoodOnes);
        getGoodOnes.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Looks at every simulator, selected or not, and keeps those whose sysmgr text
                // matches exactly. sims maps each base name to its node0ip, so if a base name
                // appears twice only the last IP is kept.
                final ArrayList<String> ips = new ArrayList<String>();
                final HashMap<String, String> sims = new HashMap<String, String>();
                for (SimulatorThread simulator : otm.simulators) {
                    if ("System is up and running from".equals(simulator.sysmgr)) {
                        if ("Online=0x03, Integrated=0x03".equals(simulator.clwait)) {
                            // chec kthe other one...
                        }
                        ips.add(simulator.node0ip);
                        sims.put(simulator.baseName, simulator.node0ip);
                    }
                }
                Collections.sort(ips);
                for (String ip : ips) {
                    System.out.println(ip);
                }

                System.out.println("Now Danas list");
                StringBuilder builder = new StringBuilder();
                builder.append("vla_arrays = ");
                // Sorting the names makes the printed listing come out in the same order on every
                // run.
                String[] simNames = sims.keySet().toArray(new String[]{});
                Arrays.sort(simNames);
                for (String s : simNames) {
                    builder.append(s).append(",");
                }
                String line = builder.toString();
                // Drops the last character, which is the trailing comma: sims A and B build
                // 'vla_arrays = A,B,', which prints as 'vla_arrays = A,B'. With no matches, the
                // space after the equals sign is dropped instead.
                System.out.println(line.substring(0, line.length() - 1));
                // Prints each sim as a blank line followed by name, user, password and address
                // keys, in a properties-style block.
                for (String s : simNames) {
                    System.out.println();
                    System.out.println(s + ".name=" + s);
                    System.out.println(s + ".user=root");
                    System.out.println(s + ".pswd=<array-password>");
                    System.out.println(s + ".addr=" + sims.get(s));
                }

            }
        });






        // Startup runs off the event dispatch thread. Each connection step is pushed onto that
        // thread with invokeAndWait, so the status labels change in order, and the wait ensures
        // serviceInstance, session and leaseSession are set before the folder listing below reads
        // them.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            vCenterStatus.setText("vCenter: connecting");
                            try {
                                // On failure the message is shown in the label and rethrown.
                                // invokeAndWait wraps it in InvocationTargetException, which is
                                // rethrown unchecked and ends this thread before the SSH step, so
                                // the table stays empty.
                                serviceInstance = SimulatorCluster.connect("https://vcenter.lab.example/sdk", "vcenter-user", "<vcenter-password>");
                                vCenterStatus.setText("vCenter: connected");

                            } catch (MalformedURLException e) {
                                vCenterStatus.setText("vCenter: " + e.getMessage());
                                throw Throwables.propagate(e);
                            } catch (RemoteException e) {
                                vCenterStatus.setText("vCenter: " + e.getMessage());
                                throw Throwables.propagate(e);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    throw Throwables.propagate(e);
                } catch (InvocationTargetException e) {
                    throw Throwables.propagate(e);
                }

                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            jumpBoxStatus.setText("jumpBox: connecting");
                            try {
                                // The label reads connected only when both sessions are open. If
                                // the second connect throws, the thread ends and no rows are
                                // loaded.
                                session = connectTo("gateway-user", "<gateway-password>", "jumpbox.lab.example", 22);
                                leaseSession = connectTo("lab-user", "<lab-password>", "jumpbox.lab.example", 22);
                                jumpBoxStatus.setText("jumpBox: connected");

                            } catch (Exception e) {
                                jumpBoxStatus.setText("jumpBox: " + e.getMessage());
                                throw Throwables.propagate(e);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    throw Throwables.propagate(e);
                } catch (InvocationTargetException e) {
                    throw Throwables.propagate(e);
                }


                // This is the same pool folder name that createNewSimulator clones into, so
                // folders it creates are picked up by this listing.
                Folder poolFolder = null;
                try {
                    poolFolder = Simulator.findFolder(serviceInstance, "321simulator");
                } catch (RemoteException e) {
                    throw Throwables.propagate(e);
                }

                // Starts as an empty array so the loop below is well defined; a failed lookup is
                // rethrown rather than leaving it empty.
                ManagedEntity[] childEntity = new ManagedEntity[0];
                try {
                    childEntity = poolFolder.getChildEntity();
                } catch (RemoteException e) {
                    throw Throwables.propagate(e);
                }
                // Only Folder children become rows, and any folder whose name contains 'original'
                // is skipped; VMs or other entities directly in the pool folder are ignored.
                for (final ManagedEntity managedEntity : childEntity) {
                    if (managedEntity instanceof Folder) {
                        final Folder entity = (Folder) managedEntity;
                        String name = entity.getName();
                        if (!name.contains("original")) {
                            SimulatorThread st = null;
                            try {
                                // Each row gets its folder name, the shared model, both SSH
                                // sessions, the vCenter instance and its own folder.
                                st = new SimulatorThread(name, otm, session, serviceInstance, entity, leaseSession);
                            } catch (Exception e) {
                                throw Throwables.propagate(e);
                            }
                            try {
                                // add blocks until the row is on the list, so rows appear in the
                                // folder's child order.
                                otm.add(st);
                            } catch (InvocationTargetException e) {
                                throw Throwables.propagate(e);
                            } catch (InterruptedException e) {
                                throw Throwables.propagate(e);
                            }
                        }
                    }
                }
            }
        };
        t.setName("SimulatorTool2");
        t.start();
    }


    /**
     * Table model backed by a list of SimulatorThread. The list is only changed on the event
     * dispatch thread through add, so getValueAt and the button handlers, which also run there,
     * see a consistent list.
     */
    public class OurTableModel extends AbstractTableModel {

        final ArrayList<SimulatorThread> simulators = new ArrayList<SimulatorThread>();

        /**
         * Must be called from a background thread, because invokeAndWait throws an Error when
         * called on the event dispatch thread. It returns only after the row is added and the
         * table has been told to redraw.
         */
        public void add(final SimulatorThread st) throws InvocationTargetException, InterruptedException {
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    simulators.add(st);
                    fireTableDataChanged();
                }
            });
        }

        /**
         * Asks the table for a full redraw after a row's fields change, with the same threading
         * rule as add.
         */
        public void changed() throws InvocationTargetException, InterruptedException {
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    fireTableDataChanged();
                }
            });
        }

        @Override
        public int getRowCount() {
            return simulators.size();
        }

        @Override
        public int getColumnCount() {
            // Eleven columns, one per case in getValueAt. getColumnName is not overridden, so the
            // headers are AbstractTableModel's default letters.
            return 11;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Values are read live from the SimulatorThread fields on every paint, so calling
            // changed is enough to show new state.
            SimulatorThread s = simulators.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return s.baseName;
                case 1:
                    return s.node0ip;
                case 2:
                    return s.node1ip;
                case 3:
                    return s.esdip;
                case 4:
                    return s.clwait;
                case 5:
                    return s.sysmgr;
                case 6:
                    return s.serialNumber;
                case 7:
                    return s.users;
                case 8:
                    return s.volumes;
                case 9:
                    return s.lastCommand;
                case 10:
                    return s.busy;
                default:
                    return null;
            }
        }
    }


    /**
     * Opens an SSH session with password login. Host keys are checked against known_hosts in the
     * user's home directory with strict checking, so a host that is missing from that file or has
     * a changed key makes connect throw JSchException.
     */
    private static Session connectTo(String user, String password, String host, int port) throws JSchException {

        JSch jsch = new JSch();
        jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");

        Session gateway = jsch.getSession(user, host, port);
        gateway.setConfig("StrictHostKeyChecking", "yes");
        gateway.setUserInfo(getUserInfo(password));
        gateway.connect();
        return gateway;
    }

    /**
     * Gives JSch the fixed password when it asks. The passphrase is null because no key file is
     * used here, and promptYesNo returns false, so any yes/no question, such as accepting a new
     * host key, is declined.
     */
    private static UserInfo getUserInfo(final String passwd) {
        return new UserInfo() {

            @Override
            public String getPassphrase() {
                return null;
            }

            @Override
            public String getPassword() {
                return passwd;
            }

            @Override
            public boolean promptPassword(String message) {
                return true;
            }

            @Override
            public boolean promptPassphrase(String message) {
                return true;
            }

            @Override
            public boolean promptYesNo(String message) {
                return false;
            }

            @Override
            public void showMessage(String message) {
                // Messages from the server, such as banners, go to standard output.
                System.out.println(message);
            }
        };
    }

    /**
     * Opens a vCenter session. Any failure, including a malformed URL, is printed as a banner on
     * standard error and rethrown as an unchecked RuntimeException, so callers never see the
     * declared checked exceptions from this body.
     */
    static ServiceInstance connect(String url, String username, final String password) throws MalformedURLException, RemoteException {
        try {
            return new ServiceInstance(new URL(url), username, password, true);
        } catch (Exception e) {
            System.err.println("*****************************************************************************************************************************");
            System.err.println("***** Failure while connecting to vCenter at '" + url + "' with the user baseName '" + username + "'  *************");
            System.err.println("*****************************************************************************************************************************");
            System.err.println("this stack trace might help ");
            throw new RuntimeException(e);
        }
    }


    /**
     * Builds or completes one simulator named baseName. Each step reuses what already exists, so
     * rerunning with the same name finishes a partial build instead of making duplicates. Keep the
     * order: the network attach needs the port group and the finished clones, and power-on comes
     * last.
     */
    public static void createNewSimulator(final String baseName) throws Exception {

        ServiceInstance si = connect("https://vcenter.lab.example/sdk", "vcenter-user", "<vcenter-password>");

        final Folder poolFolder = Simulator.findFolder(si, "321simulator");
        final Folder simulatorFolder = ensureFolderExists(si, baseName, poolFolder);
        // String.hashCode is fixed for a given name; % 7 gives -6 to 6 and Math.abs maps that to
        // an index from 0 to 6. For example, a hash of -10 gives -3, so index 3.
        final String hostname = hostnames[Math.abs(baseName.hashCode() % 7)];
        si.getHostProfileManager();
        final HostSystem host = ensureSwitchAndPortGroup(baseName, si, hostname);

        // the three clones run in parallel on the thread pool; the latch waits for all of them
        CountDownLatch cdl = new CountDownLatch(3);
        // The ESD VM comes from the esdgold template and both nodes come from clustergold; the
        // suffixes _ESD, _NODE0 and _NODE1 make each clone's name unique within the folder.
        Future<VirtualMachine> esdgold = cloneNewVM(0, si, poolFolder, "esdgold", baseName + "_ESD", simulatorFolder, host, cdl);
        Future<VirtualMachine> clustergold0 = cloneNewVM(1, si, poolFolder, "clustergold", baseName + "_NODE0", simulatorFolder, host, cdl);
        Future<VirtualMachine> clustergold1 = cloneNewVM(2, si, poolFolder, "clustergold", baseName + "_NODE1", simulatorFolder, host, cdl);
        cdl.await();
        // get rethrows a clone failure as ExecutionException, which ends createNewSimulator before
        // any migration or network change.
        VirtualMachine esdVM = esdgold.get();
        VirtualMachine node0VM = clustergold0.get();
        VirtualMachine node1VM = clustergold1.get();
        // The futures are already complete here; any VM not on the chosen host is migrated there,
        // so the attach below finds the port group on the VM's host.
        putOnCorrectHost(host, esdgold, clustergold0, clustergold1);
        attachNetwork(host, baseName, esdVM, node0VM, node1VM);
        // The snapshots are named pre-boot and requested before power-on; the returned tasks are
        // not waited on.
        esdVM.createSnapshot_Task("pre-boot", "automated snapshot", false, false);
        node0VM.createSnapshot_Task("pre-boot", "automated snapshot", false, false);
        node1VM.createSnapshot_Task("pre-boot", "automated snapshot", false, false);
        ensurePoweredUp(esdVM, node0VM, node1VM);
        println(" [COMPLETE]");
    }

    /**
     * Any RuntimeException from the lookup is taken to mean the folder is absent, and the folder
     * is created under poolFolder. A RemoteException from the lookup is not caught and passes to
     * the caller.
     */
    public static Folder ensureFolderExists(ServiceInstance si, String baseName, final Folder poolFolder) throws RemoteException {
        Folder folder = null;
        try {
            folder = Simulator.findFolder(si, poolFolder, baseName);
        } catch (RuntimeException e) {
            folder = poolFolder.createFolder(baseName);
        }
        return folder;
    }

    /**
     * Submits the power-on calls to tpe so they start concurrently, then waits on each task in
     * turn. VMs that are already on are skipped; if none need starting, it only logs [COMPLETE].
     * print and println keep this thread's lines together as one log entry.
     */
    public static void ensurePoweredUp(VirtualMachine... machines) throws ExecutionException, InterruptedException, RemoteException {
        print("Ensuring machines are powered up ");
        ArrayList<Future<Task>> tasks = new ArrayList<Future<Task>>();
        for (final VirtualMachine machine : machines) {
            VirtualMachinePowerState powerState = machine.getRuntime().getPowerState();
            if (!powerState.equals(VirtualMachinePowerState.poweredOn)) {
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
            // get waits for the submitted call and waitForTask waits for vCenter to finish the
            // power-on; a failure in either ends the method with the rest unchecked.
            task.get().waitForTask();
        }

        println(" [COMPLETE]");
    }
    /**
     * Shared by clones and power-ons. Core and maximum size are both 32, so threads never time
     * out, and the queue is bounded at 100. Under the default policy, a submission that finds all
     * threads busy and the queue full is rejected with RejectedExecutionException.
     */
    static ThreadPoolExecutor tpe = new ThreadPoolExecutor(
            32, 32, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(100)
    );

    /**
     * Returns at once with a future for one clone. The task reuses a VM already named
     * destinationName in destinationFolder; otherwise it clones the template whose lowercased name
     * equals sourceMachine onto host, powered off and not as a template. The latch is counted down
     * in finally, so createNewSimulator's await returns even when a clone fails.
     */
    public static Future<VirtualMachine> cloneNewVM(final int i, final ServiceInstance si, final Folder sourceFolder, final String sourceMachine, final String destinationName, final Folder destinationFolder, final HostSystem host,
            final CountDownLatch cdl) throws Exception
    {
        return tpe.submit(new Callable<VirtualMachine>() {
            @Override
            public VirtualMachine call() throws Exception {
                try {
                    // Collects this clone's progress and logs it once with println, so parallel
                    // clones don't interleave their text.
                    StringBuilder thisCall = new StringBuilder();

                    // does it already exist?
                    thisCall.append("Does " + destinationName + "  exist? ");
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
                    VirtualMachine gold = Simulator.getVirtualMachine(si, sourceFolder, new Simulator.Filter() {
                        @Override
                        public boolean match(String name) {
                            // Only the candidate name is lowercased, so sourceMachine must already
                            // be lowercase to match.
                            return name.toLowerCase().equals(sourceMachine);
                        }
                    });
                    VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();


                    VirtualMachineRelocateSpec relocSpec = new VirtualMachineRelocateSpec();
                    // The clone is placed directly on the chosen host, so new clones normally need
                    // no move in putOnCorrectHost.
                    relocSpec.setHost(host.getMOR());

                    cloneSpec.setLocation(relocSpec);
                    cloneSpec.setPowerOn(false);
                    cloneSpec.setTemplate(false);

                    thisCall.append("Kicking off clone");
                    Task task = gold.cloneVM_Task(destinationFolder, destinationName, cloneSpec);

                    // Polls the task state once a second. The error state ends the wait with
                    // IllegalStateException carrying vCenter's message, which the future reports
                    // as ExecutionException; any other state except success keeps polling.
                    while (!task.getTaskInfo().getState().equals(TaskInfoState.success)) {
                        if (task.getTaskInfo().getState().equals(TaskInfoState.error)) {
                            throw new IllegalStateException("Clone of " + destinationName + " failed: " + task.getTaskInfo().getError().getLocalizedMessage());
                        }
                        TimeUnit.SECONDS.sleep(1);
                    }
                    // The new VM is found again by name in the destination folder rather than
                    // taken from the task result.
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
     * Migrates only VMs whose current host reference value differs from host. It starts every
     * migration before waiting on any, so the moves run together. A failed future passed in here
     * throws ExecutionException from get.
     */
    public static void putOnCorrectHost(HostSystem host, Future<VirtualMachine>... machines) throws RemoteException, InterruptedException, ExecutionException {
        ArrayList<Task> startedThese = new ArrayList<Task>();
        for (Future<VirtualMachine> machine : machines) {
            ManagedObjectReference hostRef = machine.get().getRuntime().getHost();
            if (!hostRef.getVal().equals(host.getMOR().getVal())) {
                Task task = machine.get().migrateVM_Task(
                        null,               // resource pool; null keeps the current pool
                        host,               // which host to move the thing to...
                        VirtualMachineMovePriority.defaultPriority,
                        VirtualMachinePowerState.poweredOn            // only migrate if the VM is in this power state
                );
                startedThese.add(task);

            }
        }

        // Waits for the migrations in start order; the method returns once all have finished.
        for (Task task : startedThese) {
            task.waitForTask();
        }
    }

    /**
     * Finds the host network named baseName, which is the port group made by
     * ensureSwitchAndPortGroup, and points each VM's card labelled 'Network adapter 3' at it. A
     * card already on that network is left alone; the others are reconfigured one VM at a time,
     * waiting for each task.
     */
    public static void attachNetwork(HostSystem host, String baseName, VirtualMachine... machines) throws RemoteException, InterruptedException {
        print("Putting VMs on the same network");
        Network[] networks = host.getNetworks();
        Network useThisOne = null;
        for (Network network : networks) {
            if (network.getName().equals(baseName)) {
                useThisOne = network;
                break;
            }
        }

        // Fails before any VM is changed when the host has no network with that exact name.
        if (useThisOne == null) {
            throw new IllegalStateException("Could not find a network " + baseName);
        }

        for (VirtualMachine machine : machines) {
            VirtualDevice[] device = machine.getConfig().getHardware().getDevice();
            for (VirtualDevice virtualDevice : device) {
                if (virtualDevice instanceof VirtualEthernetCard) {
                    VirtualEthernetCard card = (VirtualEthernetCard) virtualDevice;
                    // Only this adapter is rewired, and the match is on the exact label text.
                    if (card.getDeviceInfo().getLabel().equals("Network adapter 3")) {
                        if (card.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
                            VirtualEthernetCardNetworkBackingInfo backing = (VirtualEthernetCardNetworkBackingInfo) card.getBacking();
                            // Compares managed object reference values, not object identity.
                            if (backing.getNetwork().getVal().equals(useThisOne.getMOR().getVal())) {
                                println(" Already Attached [ATTACHED] ");
                                continue;
                            }
                        }
                        // The new backing replaces whatever the card had before, including a
                        // backing that is not a network; the device name is set to the network
                        // name.
                        VirtualEthernetCardNetworkBackingInfo newBI = new VirtualEthernetCardNetworkBackingInfo();
                        newBI.setNetwork(useThisOne.getMOR());
                        newBI.setDeviceName(baseName);
                        card.setBacking(newBI);

                        VirtualDeviceConfigSpec deviceSpec = new VirtualDeviceConfigSpec();
                        deviceSpec.setDevice(card);
                        // edit changes the existing card in place; the card object keeps the
                        // device key it was read with.
                        deviceSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);

                        VirtualMachineConfigSpec machineSpec = new VirtualMachineConfigSpec();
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
     * Pending text for the current thread's log entry; print appends to it and println flushes it
     * and clears it.
     */
    static ThreadLocal<StringBuilder> currentBuffer = new ThreadLocal<StringBuilder>();

    /**
     * Needs no lock because each thread has its own buffer; only the shared log is guarded.
     */
    private static void print(String s) {
        if (currentBuffer.get() == null) {
            currentBuffer.set(new StringBuilder());
        }

        currentBuffer.get().append(s);
    }

    /**
     * Appends the thread's pending text, then s and a newline, to log as one entry, and clears the
     * buffer. For example print("A "), print("B "), println("C") adds 'A B C' plus a newline. The
     * class-level lock keeps entries from parallel clone threads from mixing.
     */
    private static synchronized void println(String s) {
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
     * Shared progress log, written only through println.
     */
    static StringBuilder log = new StringBuilder();

    /**
     * Finds the host by name in the inventory and makes sure a virtual switch and a port group,
     * both named baseName, exist on it. Returns the host for the later clone, migrate and attach
     * steps.
     */
    private static HostSystem ensureSwitchAndPortGroup(final String baseName, final ServiceInstance si, final String hostname) throws RemoteException {
        final String portGroupName = baseName;
        final String switchName = baseName;


        print("Creating switch & port group...");
        final Folder rootFolder = si.getRootFolder();
        // The lookup is by the exact name picked from hostnames.
        final HostSystem host = (HostSystem) new InventoryNavigator(rootFolder).searchManagedEntity("HostSystem", hostname);
        HostNetworkSystem hns = host.getHostNetworkSystem();

        // if a switch with this name is already there, assume its port group is too
        for (HostVirtualSwitch hostVirtualSwitch : hns.getNetworkInfo().getVswitch()) {
            if (hostVirtualSwitch.getName().equals(switchName)) {
                println(" switch already present [EXISTS]");
                return host;
            }
        }

        try {
            HostVirtualSwitchSpec spec = new HostVirtualSwitchSpec();
            // Eight ports; no bridge is set in the spec, so the switch gets no physical uplink.
            spec.setNumPorts(8);
            hns.addVirtualSwitch(switchName, spec);
            print(" switch done ");
        } catch (AlreadyExists e) {
            print(" switch already present ");
        }

        try {
            HostPortGroupSpec hpgs = new HostPortGroupSpec();
            hpgs.setName(portGroupName);
            // VLAN 0 means untagged traffic on the port group.
            hpgs.setVlanId(0);
            hpgs.setVswitchName(switchName);
            hpgs.setPolicy(new HostNetworkPolicy());
            hns.addPortGroup(hpgs);
            println(" port group done [COMPLETE]");
        } catch (AlreadyExists e) {
            // A port group that already exists counts as done, so the method returns the host in
            // either case.
            println(" port group areadly existed [COMPLETE]");
        }

        return host;
    }
}
