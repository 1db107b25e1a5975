/*
 * Ant task that starts a pool clone through Simulator.cloneNewVM; it returns once the clone
 * starts, and any failure fails the build.
 */
package com.hp.util.simulator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class SimulatorClone extends Task {

    @Override
    public void execute() throws BuildException {
        try {
            Simulator.cloneNewVM("Simulator Pool", SimulatorConfig.url, "simadmin", "<PASSWORD>");
            System.out.println("Clone initiated.  It will take about 25minutes before it is ready");
        } catch (Exception e) {
            throw new BuildException(e);
        }

    }

}
