/*
 * Ant task, also runnable from main, that checks a simulator out of the pool, calls
 * forwardLocalToSimulator, waits for the user to press Enter, and then checks the simulator back
 * in. The inner finally returns it even if forwarding or the prompt throws.
 */
package com.hp.util.simulator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Input;

public class SimulatorTask extends Task {

	public static void main(String[] args) {
		SimulatorTask st = new SimulatorTask();
		st.execute();
	}
	
	@Override
	public void execute() throws BuildException {
		try {
			log("Reserving Simulator from pool");
			Simulator sim = Simulator.checkout("Simulator Pool", SimulatorConfig.url, "simadmin", "<PASSWORD>");
			// A null result means the pool had nothing free; the task then ends without failing.
			if(sim == null) {
				log("Sorry no Simulators were available");
				return;
			}
			// A simulator without an IP is returned at once instead of being kept.
			if(sim.getIp() == null) {
				log("Unable to determine the IP of the simulator -- is it powered off?");
				log("...returning it back to the pool");
				sim.checkin();
				return;
			}
			try {
				sim.forwardLocalToSimulator();
		        Input i = new Input();
		        // run from main the task has no project: the prompt then gets one of its own (Ant's console input)
		        i.setProject(this.getProject() == null ? new Project() : this.getProject());
		        i.setMessage("Press ENTER when you are done with the simulator...");
		        i.execute();
			} finally {
		        log("Returning Simulator to pool");
				sim.checkin();
			}
		} catch (Exception e) {
			// Every failure, including BuildException, is rethrown as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

}
