package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.share.FrameworkRulesTest;

/** The version 1 module of the test's logic interface, where getLogicModule looks for it. */
public class DeviceProbeLogicV1 implements FrameworkRulesTest.ProbeLogic {
}
