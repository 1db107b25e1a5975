/*
 * Drives the SimulatorTool window end to end against a lab: the one-time setup starts the lab,
 * opens the window, keeps its table and its buttons by label, and waits for every simulator row to
 * load. Tests press buttons through press, which selects rows and clicks on the Swing event
 * thread, then poll the table model through row, await and until, because rows change after the
 * click returns. @Order fixes the sequence of the four window tests, and that orderer runs the
 * tests without @Order after them. The last tests call ColorRenderer, SimulatorCluster and the
 * network attachment directly.
 */
package com.hp.util.simulator;

import static com.hp.util.Run.BASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.hp.util.Run;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import lab.SimulatorLab;

/**
 * The SimulatorTool window as its main starts it (it needs a display: xvfb-run), against the lab's
 * vcenter.lab.example: Layth up, Ragog set up with simcfg, Ecio as cloned; its buttons pressed;
 * SimulatorCluster.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SimulatorToolsTest {
    static SimulatorLab lab;
    /**
     * The window's first table, shared by press, row and await.
     */
    static JTable table;
    /**
     * Filled once by label; a later button with the same text replaces an earlier one.
     */
    static final Map<String, JButton> buttons = new HashMap<>();
    /**
     * The user.home in force before the setup, which stopLab puts back.
     */
    static String home;

    @BeforeAll
    static void startTheWindow() throws Exception {
        // A SimulatorLab started from stubs/lab under the name "lab"; stopLab closes it.
        lab = SimulatorLab.start(new File(BASE, "stubs/lab"), "lab");
        // the SSH hosts' keys are checked against the known_hosts that the lab writes
        home = System.setProperty("user.home", BASE + "/target/lab/home");
        SimulatorTool.main(new String[0]);
        // The window that main opened is looked up among the open frames, not returned by main.
        Frame tool = frame(SimulatorTool.class);
        // The first JTable in the depth-first order of find.
        table = find(tool, JTable.class).get(0);
        for (JButton button : find(tool, JButton.class)) {
            buttons.put(button.getText(), button);
        }
        // Each name gets its own 60 seconds: a row is ready once column 9 shows "showvv | wc -l"
        // and column 10 is FALSE.
        for (String name : new String[] {"Layth", "Ragog", "Ecio"}) {
            await(name, 60, row -> "showvv | wc -l".equals(row.get(9)));
        }
    }

    @AfterAll
    static void stopLab() {
        // Disposes every frame, including the ExecuteFrame that the Execute test opens.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
        lab.close();
        System.setProperty("user.home", home);
    }

    /** The newest window of the type. */
    static Frame frame(Class<?> type) {
        // Stays null when no frame matches; each later match replaces the one before.
        Frame found = null;
        for (Frame frame : Frame.getFrames()) {
            found = type.isInstance(frame) ? frame : found;
        }
        return found;
    }

    /** The components of the type in the window, in order. */
    static <T> List<T> find(Container container, Class<T> type) {
        // Depth-first and pre-order: a matching container comes before the components inside it.
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /** Selects the rows of the simulators named and presses the button. */
    static void press(String button, String... names) throws Exception {
        // invokeAndWait runs the selection and the click on the event thread and returns once
        // doClick's listeners have run; work they start may still be going, hence the polling
        // helpers.
        SwingUtilities.invokeAndWait(() -> {
            table.clearSelection();
            for (String name : names) {
                for (int row = 0; row < table.getRowCount(); row++) {
                    // getValueAt takes view indices, the same ones the selection uses.
                    if (name.equals(table.getValueAt(row, 0))) {
                        // Every row with a listed name is added; a name with no row selects
                        // nothing.
                        table.addRowSelectionInterval(row, row);
                    }
                }
            }
            // An unknown label gives null here, and the resulting exception reaches the caller
            // from invokeAndWait.
            buttons.get(button).doClick();
        });
    }

    /** The table's row of the simulator name (empty while there is none). */
    static List<Object> row(String name) {
        List<Object> row = new ArrayList<>();
        // Reads the model rather than the view, so sorting or moved columns do not change the
        // indices the tests use.
        for (int r = 0; r < table.getModel().getRowCount(); r++) {
            if (name.equals(table.getModel().getValueAt(r, 0))) {
                for (int column = 0; column < table.getModel().getColumnCount(); column++) {
                    row.add(table.getModel().getValueAt(r, column));
                }
            }
        }
        return row;
    }

    static void until(int seconds, BooleanSupplier done, Supplier<Object> what) throws InterruptedException {
        // Checks twice a second: 60 seconds allows up to 120 checks of 500 ms each.
        for (int i = 0; i < seconds * 2 && !done.getAsBoolean(); i++) {
            Thread.sleep(500);
        }
        // The outcome is decided by one more check after the loop, and what is evaluated only for
        // the failure message.
        assertTrue(done.getAsBoolean(), () -> String.valueOf(what.get()));
    }

    /** Waits until the row of name, not busy, passes done. */
    static void await(String name, int seconds, Predicate<List<Object>> done) throws InterruptedException {
        BooleanSupplier ready = () -> {
            List<Object> row = row(name);
            // The empty check comes first so done never indexes an empty row; column 10 is the
            // busy flag, and null or true there counts as not ready.
            return !row.isEmpty() && done.test(row) && Boolean.FALSE.equals(row.get(10));
        };
        until(seconds, ready, () -> row(name));
    }

    @Test
    @Order(1)
    void theRowsShowEachSimulatorsAddressesAndState() throws Exception {
        // All 11 columns, the final false being the busy flag.
        assertEquals(List.of("Layth", "127.0.0.60", "127.0.0.61", "127.0.0.62", "Online=0x03, Integrated=0x03",
                "System is up and running from", "1625371", "PASS", "7", "showvv | wc -l", false), row("Layth"));
        // Only columns 0 to 8, leaving out the last command and the busy flag.
        assertEquals(List.of("Ecio", "127.0.0.66", "127.0.0.67", "127.0.0.68", "Cluster master not determined",
                "Cannot reach TOC quorum.", "123456", "FAIL", "1"), row("Ecio").subList(0, 9));
    }

    @Test
    @Order(2)
    void grabGoodIpsPrintsTheSimulatorsThatAreUpOnEachClick() throws Exception {
        // Clicking twice checks that the second click prints the same text again, not an
        // accumulation.
        for (int click = 0; click < 2; click++) {
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // The output of the click is captured into printed for the comparison.
            Run.printing(printed, () -> {
                press("Grab good IPS");
                return null;
            });
            assertEquals("127.0.0.60\nNow Danas list\nvla_arrays = Layth\n\nLayth.name=Layth\nLayth.user=root\n"
                    + "Layth.pswd=<array-password>\nLayth.addr=127.0.0.60\n", printed.toString());
        }
    }

    @Test
    @Order(3)
    void executeSendsTheTypedCommandToTheSelectedConsoles() throws Exception {
        press("Execute", "Layth");
        // The newest ExecuteFrame, the one this press opened.
        Frame execute = frame(ExecuteFrame.class);
        JTextArea console = find(execute, JTextArea.class).get(0);
        JTextField command = find(execute, JTextField.class).get(0);
        // Waits for the shell prompt before typing, so the command is not sent before the console
        // is ready.
        until(30, () -> console.getText().contains("~#"), console::getText);
        SwingUtilities.invokeAndWait(() -> {
            command.setText("showsys -d");
            // Fires the field's action listeners, as pressing Enter would.
            command.postActionEvent();
        });
        until(30, () -> console.getText().contains("System Name   : Layth"), console::getText);
    }

    /** Ragog (online, not integrated) is wiped and starts; Layth (integrated) is left; Ecio ends the job. */
    @Test
    @Order(4)
    void wipeStartsOnlyAnOnlineSystemThatIsNotIntegrated() throws Exception {
        // All three rows are selected in one press; each system's own state decides what happens
        // to it.
        press("Wipe", "Layth", "Ragog", "Ecio");
        // Ragog must finish with a passing state and 5 volumes, and no longer be busy.
        await("Ragog", 60, row -> row.subList(4, 10).equals(List.of("Online=0x03, Integrated=0x03",
                "System is up and running from", "1634582", "PASS", "5", "showvv | wc -l")));
        // Ecio keeps its failing state, and its last command is clwait.
        await("Ecio", 60, row -> row.subList(4, 10).equals(List.of("Cluster master not determined",
                "Cannot reach TOC quorum.", "123456", "FAIL", "1", "clwait")));
        // Layth's cells are the same as in the first test.
        await("Layth", 60, row -> row.subList(4, 10).equals(List.of("Online=0x03, Integrated=0x03",
                "System is up and running from", "1625371", "PASS", "7", "showvv | wc -l")));
    }

    @Test
    void colorRendererColoursTheStateColumns() {
        ColorRenderer r = new ColorRenderer(true);
        // Each entry holds a column, a value and the background expected for it; null values and
        // column 10 stay white.
        Object[][] cells = {{4, "Online=0x03, Integrated=0x03", Color.GREEN}, {4, "Online=0x03, Integrated=0x00", Color.RED},
            {5, "System is up and running from", Color.GREEN}, {5, "Cannot reach TOC quorum.", Color.RED},
            {5, "grabbing...", Color.WHITE}, {6, "123456", Color.RED}, {6, "1625371", Color.GREEN},
            {7, "FAIL", Color.RED}, {7, "PASS", Color.GREEN}, {8, "1", Color.RED},
            {8, "7", Color.GREEN}, {4, null, Color.WHITE}, {10, false, Color.WHITE}};
        for (Object[] cell : cells) {
            // The renderer is called without a table for row 0; the message names the column and
            // value of a mismatch.
            assertEquals(cell[2], r.getTableCellRendererComponent(null, cell[1], false, false, 0, (Integer) cell[0])
                    .getBackground(), cell[0] + " " + cell[1]);
        }
    }

    /** SimulatorCluster against the lab's localhost:8443 (Aflas and Yaemar up) and its jump host localhost:8057. */
    @Test
    void clusterCallProvisionsASimulatorThatListIPsAndMainList() throws Exception {
        // A second lab for the cluster, closed by try-with-resources when the test ends.
        try (SimulatorLab cluster = SimulatorLab.start(new File(BASE, "stubs/lab"), "cluster")) {
            Result result = new SimulatorCluster("Ladreran").call();
            assertTrue(result.success && result.logs.contains("Ladreran@" + result.node0 + " Created and ready to go!"),
                    result.logs + result.exception);
            ByteArrayOutputStream listed = new ByteArrayOutputStream();
            Run.printing(listed, () -> {
                new SimulatorCluster("list").listIPs();
                return null;
            });
            assertTrue(listed.toString().contains("Aflas (127.0.0.80,127.0.0.81,127.0.0.82)\nYaemar (127.0.0.83,"
                    + "127.0.0.84,127.0.0.85)\nLadreran (" + result.node0 + "," + result.node1 + "," + result.esd + ")\n"),
                    listed.toString());
            // A separate JVM gets user.home as a -D option because it does not see the property
            // set in this process.
            Run.Job main = new Run.Job("-Duser.home=" + BASE + "/target/lab/home", "com.hp.util.simulator.SimulatorCluster");
            main.await("127.0.0.80,Aflas[OK]\n127.0.0.83,Yaemar[OK]\n" + result.node0 + ",Ladreran[OK]\n");
            // Stopped as soon as the expected listing has appeared.
            main.p.destroy();

            // two calls at once: Yaemar forwards its ports while Aflas runs, and still has them once Aflas ends
            CountDownLatch aflasForwarded = new CountDownLatch(1), yaemarForwarded = new CountDownLatch(1);
            CountDownLatch aflasDone = new CountDownLatch(1);
            ExecutorService pool = Executors.newFixedThreadPool(2);
            // Aflas reaches verifyFunctional, signals aflasForwarded, then waits for
            // yaemarForwarded.
            Future<Result> first = pool.submit(checkingAfter("Aflas", aflasForwarded, yaemarForwarded));
            // Yaemar starts only after Aflas has forwarded its ports, so the two calls overlap.
            aflasForwarded.await(60, TimeUnit.SECONDS);
            // Yaemar's signal releases Aflas; Yaemar itself waits for aflasDone.
            Future<Result> second = pool.submit(checkingAfter("Yaemar", yaemarForwarded, aflasDone));
            Result a = first.get();
            // Counted down only after Aflas has returned, so Yaemar checks its nodes after Aflas
            // has ended.
            aflasDone.countDown();
            Result y = second.get();
            assertTrue(a.success && y.success, a.logs + a.exception + "\n" + y.logs + y.exception);
        }
    }

    /** A call of SimulatorCluster that, once its ports are forwarded, signals there and checks its nodes after go. */
    static SimulatorCluster checkingAfter(String name, CountDownLatch there, CountDownLatch go) {
        // Each latch wait gives up after 60 seconds, and the check then runs anyway.
        return new SimulatorCluster(name) {
            @Override
            public void verifyFunctional(String ip, int port) throws Exception {
                there.countDown();
                go.await(60, TimeUnit.SECONDS);
                super.verifyFunctional(ip, port);
            }
        };
    }

    /** A rerun after a setup that stopped once the ESD was on the simulator's network attaches the nodes too. */
    @Test
    void attachNetworkAttachesTheMachinesAfterOneAlreadyOnTheNetwork() throws Exception {
        // Sets up Ecio's machines before they are looked up by name.
        SimulatorTool.createNewSimulator("Ecio");
        ServiceInstance si = SimulatorTool.connect("https://vcenter.lab.example/sdk", "vcenter-user", "<vcenter-password>");
        // Ecio's folder is looked up inside the 321simulator folder.
        Folder ecio = Simulator.findFolder(si, Simulator.findFolder(si, "321simulator"), "Ecio");
        VirtualMachine[] vms = new VirtualMachine[3];
        for (int i = 0; i < 3; i++) {
            String name = new String[] {"Ecio_ESD", "Ecio_NODE0", "Ecio_NODE1"}[i];
            vms[i] = Simulator.getVirtualMachine(si, ecio, name::equals);
        }
        // The host that runs the ESD, passed to both forms of attachNetwork.
        HostSystem host = new HostSystem(si.getServerConnection(), vms[0].getRuntime().getHost());
        for (int rerun = 0; rerun < 2; rerun++) {
            // Puts both nodes back on VM Network, leaving the ESD as the only machine that may
            // already be on Ecio's network.
            SimulatorTool.attachNetwork(host, "VM Network", vms[1], vms[2]);
            // The first pass attaches through SimulatorTool, the second through SimulatorCluster;
            // both must give the same result.
            if (rerun == 0) {
                SimulatorTool.attachNetwork(host, "Ecio", vms);
            } else {
                new SimulatorCluster("Ecio").attachNetwork(host, vms);
            }
            for (VirtualMachine vm : vms) {
                for (VirtualDevice card : vm.getConfig().getHardware().getDevice()) {
                    // Only the adapter labelled "Network adapter 3" is checked, and it must be
                    // backed by the Ecio network.
                    if ("Network adapter 3".equals(card.getDeviceInfo().getLabel())) {
                        assertEquals("Ecio", ((VirtualEthernetCardNetworkBackingInfo) card.getBacking()).getDeviceName(),
                                rerun + " " + vm.getName());
                    }
                }
            }
        }
    }
}
