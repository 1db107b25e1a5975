/*
 * Ant task that calls Simulator.moveAnyReadyVMS on the pool; any failure becomes a BuildException,
 * which fails the build.
 */
package com.hp.util.simulator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class SimulatorClean extends Task {

    @Override
    public void execute() throws BuildException {
        try {
            Simulator.moveAnyReadyVMS("Simulator Pool", SimulatorConfig.url, "simadmin", "<PASSWORD>");
        } catch (Exception e) {
            throw new BuildException(e);
        }

    }

}
