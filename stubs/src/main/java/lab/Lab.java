package lab;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The lab: one program that starts the stand-ins for the outside hosts (see README.md,
 * "Stand-ins") on their loopback addresses from stubs/hosts, serving from the data files under
 * the lab folder (stubs/lab) until stopped. Run it with -Djdk.net.hosts.file=stubs/hosts.
 */
public class Lab {

    private final List<AutoCloseable> services = new ArrayList<>();

    /** Starts every stand-in over the data in dir. */
    public static Lab start(File dir) throws Exception {
        Lab lab = new Lab();
        try {
            lab.services.add(Gerrit.start(dir));
            lab.services.addAll(RemoteRunHosts.start(dir));
            lab.services.addAll(ArrayCli.start(dir));
            lab.services.add(Jenkins.start(dir));
            lab.services.add(MailServer.start(new File(System.getProperty("lab.mail", "target/lab-mail"))));
            VCenter pool = VCenter.start(dir, "vcenter.example", 443);
            lab.services.add(pool);
            lab.services.addAll(SimulatorPool.start(dir, pool));
            lab.services.add(ManagementInstance.start(dir));
            lab.services.add(SimulatorLab.start(dir, "lab"));
            if (Boolean.getBoolean("lab.cluster")) {
                lab.services.add(SimulatorLab.start(dir, "cluster"));
            }
        } catch (Exception e) {
            lab.close();
            throw e;
        }
        return lab;
    }

    public void close() {
        for (AutoCloseable service : services) {
            try {
                service.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Lab lab = start(new File(args.length > 0 ? args[0] : "stubs/lab"));
        Runtime.getRuntime().addShutdownHook(new Thread(lab::close));
        System.out.println("lab ready");
        Thread.currentThread().join();
    }
}
