/*
 * Declares no members of its own; a system summary exposes exactly what DeviceGet declares.
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.share.web.model.base.DeviceGet;

public interface SystemSummaryV1 extends DeviceGet {


}
