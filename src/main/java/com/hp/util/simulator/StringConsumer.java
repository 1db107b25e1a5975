/*
 * Callback through which a simulator thread delivers output text, tagged with its sender.
 */
package com.hp.util.simulator;

public interface StringConsumer {

    public void consume(SimulatorThread st, String msg);

}
