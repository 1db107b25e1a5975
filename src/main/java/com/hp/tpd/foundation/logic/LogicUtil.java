package com.hp.tpd.foundation.logic;

/**
 * Helpers of the logic modules.
 */
public class LogicUtil {

    /**
     * The class name prefixes under which ServerResource.getLogicModule looks for a logic
     * module's implementation, in order.
     */
    public static String[] getLogicPrependers() {
        return new String[] { "Device" };
    }
}
