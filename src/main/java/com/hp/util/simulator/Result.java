/*
 * Mutable holder for one simulator's outcome: success flag, exception, addresses, name and logs.
 */
package com.hp.util.simulator;

public class Result {

    public boolean success = false;
    String masterIP;
    String node0;
    String node1;
    String esd;
    String baseName;
    String logs;
    public Exception exception;

}
