/*
 * Constants shared by the simulator classes: the shell prompt, the jump host settings, the service
 * URL used by the pool tasks, and status texts that are compared with table cells.
 */
package com.hp.util.simulator;

public interface SimulatorConfig {

    public final static String PROMPT = "~#";

    public final static String jumpHost = "jumphost.example";
    public final static int    jumpPort = 22;
    public final static String jumpUser = "hopuser";
    public final static String jumpPassword = "<JUMP_PASSWORD>";
    public static String url = "https://vcenter.example/sdk";

    /**
     * ColorRenderer compares cell text with these using equals, so a value must match the
     * displayed text character for character.
     */
    public final static String CLUSTER_MASTER_NOT_DETERMINED = "Cluster master not determined" ;
    public final static String ONLINE_0X03_INTEGRATED_0X00 = "Online=0x03, Integrated=0x00";
    public final static String MASTER_0_ONLINE_0X01_INTEGRATED_0X00 = "Online=0x01, Integrated=0x00";
    public final static String ONLINE_0X03_INTEGRATED_0X03 = "Online=0x03, Integrated=0x03";
    public final static String SYSTEM_IS_UP_AND_RUNNING_FROM = "System is up and running from";
    public final static String CANNOT_REACH_TOC_QUORUM = "Cannot reach TOC quorum.";


}
