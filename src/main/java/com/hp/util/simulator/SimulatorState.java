package com.hp.util.simulator;

/**
 * Declaration order fixes ordinal() and compareTo, so reordering changes both.
 */
public enum SimulatorState {
    // unknown
    UNKNOWN,

    // state of simulator folder exists
    FOLDEREXISTS,
    CLONING,
    CLONED,
    // state of on network
    ONNETWORK,
    // state of simulator folder has been configured
    SIMCFG,
    REBOOTING,

    // states after ootb
    OOTB, ERROR, READY
}
