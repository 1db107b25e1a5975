package com.hp.util.simulator;

import static com.hp.util.Run.BASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.hp.util.Run;
import com.jcraft.jsch.Session;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import lab.SimulatorLab;

/**
 * SimulatorTool's model and SimulatorThreads (its rows and buttons) without a display, as its start
 * joins them, against the lab's vcenter.lab.example: Layth up, Ragog set up with simcfg, Ecio as cloned;
 * SimulatorCluster; the rules they rest on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SimulatorToolsTest {
    static SimulatorLab lab;
    static SimulatorTool.OurTableModel otm;
    static ServiceInstance si;
    static Session session;
    static Session gsession;

    @BeforeAll
    static void startTheWindowsJob() throws Exception {
        lab = SimulatorLab.start(new File(BASE, "stubs/lab"), "lab");
        // the window's model without its frame (a JFrame can't be made without a display)
        otm = ((SimulatorTool) allocate(SimulatorTool.class)).new OurTableModel();
        // what the thread SimulatorTool2 does
        si = SimulatorCluster.connect("https://vcenter.lab.example/sdk", "vcenter-user", "<vcenter-password>");
        Method connectTo = SimulatorTool.class.getDeclaredMethod("connectTo", String.class, String.class, String.class,
                int.class);
        connectTo.setAccessible(true);
        session = (Session) connectTo.invoke(null, "gateway-user", "<gateway-password>", "jumpbox.lab.example", 22);
        gsession = (Session) connectTo.invoke(null, "lab-user", "<lab-password>", "jumpbox.lab.example", 22);
        for (ManagedEntity entity : Simulator.findFolder(si, "321simulator").getChildEntity()) {
            if (entity instanceof Folder && !entity.getName().contains("original")) {
                otm.add(new SimulatorThread(entity.getName(), otm, session, si, (Folder) entity, gsession));
            }
        }
    }

    @AfterAll
    static void stopLab() {
        lab.close();
    }

    /** An object of the class, made without running a constructor. */
    static Object allocate(Class<?> type) throws Exception {
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        return unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), type);
    }

    static SimulatorThread sim(String name) {
        return otm.simulators.stream().filter(s -> s.baseName.equals(name)).findFirst().orElseThrow();
    }

    /** The table's row of the simulator name, as the model gives it. */
    static List<Object> row(String name) {
        List<Object> row = new ArrayList<>();
        for (int column = 0; column < otm.getColumnCount(); column++) {
            row.add(otm.getValueAt(otm.simulators.indexOf(sim(name)), column));
        }
        return row;
    }

    /** Waits until the row of name, not busy, passes done; returns it. */
    static List<Object> await(String name, int seconds, Predicate<List<Object>> done) throws InterruptedException {
        for (int i = 0; i < seconds * 2 && !(done.test(row(name)) && !sim(name).busy); i++) {
            Thread.sleep(500);
        }
        assertTrue(done.test(row(name)) && !sim(name).busy, row(name).toString());
        return row(name);
    }

    static List<Object> read(String name) throws InterruptedException {
        return await(name, 60, row -> "showvv | wc -l".equals(row.get(9)));
    }

    /** When the last of Layth's machines reported its address. */
    static long layth() throws Exception {
        long at = Long.MAX_VALUE;
        for (String mac : new String[] {"c", "d", "e"}) {
            at = Math.min(at, new File(BASE, "target/lab/macs/vcenter.lab.example/00:50:56:a0:0" + mac + ":00").lastModified());
        }
        return at;
    }

    @Test
    @Order(1)
    void theRowsShowEachSimulatorsAddressesAndState() throws Exception {
        assertEquals(List.of("Layth", "127.0.0.60", "127.0.0.61", "127.0.0.62", "Online=0x03, Integrated=0x03",
                "System is up and running from", "1625371", "PASS", "7", "showvv | wc -l", false), read("Layth"));
        assertEquals(List.of("Ecio", "127.0.0.66", "127.0.0.67", "127.0.0.68", "Cluster master not determined",
                "Cannot reach TOC quorum.", "123456", "FAIL", "1"), read("Ecio").subList(0, 9));
    }

    @Test
    @Order(2)
    void theButtonsChangeTheSimulatorsAndTheirRows() throws Exception {
        read("Ragog");
        read("Layth");
        read("Ecio");
        // Wipe and OOTB start Ragog's system, Execute shows it
        sim("Ragog").wipe();
        await("Ragog", 60, row -> row.subList(4, 9).equals(List.of("Online=0x03, Integrated=0x03",
                "System is up and running from", "1634582", "PASS", "5")));
        sim("Ragog").ootb();
        await("Ragog", 60, row -> "OOTB done".equals(row.get(9)));
        StringBuffer console = new StringBuffer();
        sim("Ragog").starter((st, text) -> console.append(text));
        await("Ragog", 30, row -> console.indexOf("~#") > 0);
        sim("Ragog").execute("showsys -d", (st, text) -> console.append(text));
        await("Ragog", 30, row -> console.indexOf("Mgmt Address  : 192.168.99.99") > 0);
        // Reboot restarts Layth's machines, each reporting its address again; SimCfg sets up Ecio's
        // nodes; Revert takes Ragog back to its snapshot, as cloned
        long before = layth();
        sim("Layth").reboot();
        sim("Ecio").simcfg();
        sim("Ragog").revert();
        await("Ecio", 150, row -> "Online=0x03, Integrated=0x00".equals(row.get(4)) && !"123456".equals(row.get(6))
                && "showvv | wc -l".equals(row.get(9)));
        await("Ragog", 150, row -> row.subList(4, 10).equals(List.of("Cluster master not determined",
                "Cannot reach TOC quorum.", "123456", "FAIL", "1", "showvv | wc -l")));
        assertTrue(layth() > before);
        assertEquals("System is up and running from", read("Layth").get(5));
    }

    @Test
    void cloneMakesASimulatorThatDeleteRemoves() throws Exception {
        SimulatorTool.createNewSimulator("Aubetor");
        Folder folder = Simulator.findFolder(si, "Aubetor");
        otm.add(new SimulatorThread("Aubetor", otm, session, si, folder, gsession));
        assertEquals(List.of("Cluster master not determined", "Cannot reach TOC quorum.", "123456"),
                read("Aubetor").subList(4, 7));
        sim("Aubetor").delete();
        Path inventory = Path.of(BASE, "target/lab/vcenter/vcenter.lab.example.txt");
        String gone = "(?s).*name=Aubetor(_\\w+)? parent=@group-v.*";
        for (int i = 0; i < 60 && Files.readString(inventory).matches(gone); i++) {
            Thread.sleep(500);
        }
        assertFalse(Files.readString(inventory).matches(gone));
    }

    @Test
    void colorRendererColoursTheStateColumns() {
        ColorRenderer r = new ColorRenderer(true);
        Object[][] cells = {{4, "Online=0x03, Integrated=0x03", Color.GREEN}, {4, "Online=0x03, Integrated=0x00", Color.RED},
            {5, "System is up and running from", Color.GREEN}, {5, "Cannot reach TOC quorum.", Color.RED},
            {5, "grabbing...", Color.WHITE}, {6, "123456", Color.RED}, {6, "1625371", Color.RED},
            {7, "FAIL", Color.RED}, {7, "PASS", Color.GREEN}, {6, "1625371", Color.GREEN}, {8, "1", Color.RED},
            {8, "7", Color.GREEN}, {4, null, Color.WHITE}, {10, false, Color.WHITE}};
        for (Object[] cell : cells) {
            // a serial other than 123456 keeps the colour of the cell before it
            assertEquals(cell[2], r.getTableCellRendererComponent(null, cell[1], false, false, 0, (Integer) cell[0])
                    .getBackground(), cell[0] + " " + cell[1]);
        }
    }

    /** SimulatorCluster against the lab's localhost:8443 (Aflas and Yaemar up) and its jump host localhost:8057. */
    @Test
    void clusterCallProvisionsASimulatorThatListIPsAndMainList() throws Exception {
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
            Run.Job main = new Run.Job("com.hp.util.simulator.SimulatorCluster");
            main.await("127.0.0.80,Aflas[OK]\n127.0.0.83,Yaemar[OK]\n" + result.node0 + ",Ladreran[OK]\n");
            main.p.destroy();
        }
    }

    /** readUntil(stream, unit, duration, markers) of the class. */
    static Method readUntil(Class<?> type) throws Exception {
        Method m = type.getDeclaredMethod("readUntil", InputStream.class, TimeUnit.class, int.class, String[].class);
        m.setAccessible(true);
        return m;
    }

    static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    void readUntilTakesTheFirstMarkerInArgumentOrderAndTimesOut() throws Exception {
        SimulatorThread st = (SimulatorThread) allocate(SimulatorThread.class);
        Field model = SimulatorThread.class.getDeclaredField("otm");
        model.setAccessible(true);
        model.set(st, otm);
        SimulatorCluster sc = new SimulatorCluster("Layth");
        assertEquals("Password:", st.readUntil(in("login: root\nPassword:"), "Password:", "login:"));
        assertEquals("Password:", sc.readUntil(in("login: root\nPassword:"), "Password:", "login:"));
        assertEquals("null", readUntil(SimulatorThread.class).invoke(st, in("login:"), TimeUnit.SECONDS, 1,
                new String[] {"~#"}));
        assertEquals("bad", st.lastCommand);
        assertTrue(assertThrows(InvocationTargetException.class, () -> readUntil(SimulatorCluster.class).invoke(sc,
                in("login:"), TimeUnit.SECONDS, 1, new String[] {"~#"})).getCause() instanceof IllegalStateException);
    }
}
