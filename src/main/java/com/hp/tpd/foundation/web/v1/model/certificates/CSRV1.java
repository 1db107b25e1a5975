package com.hp.tpd.foundation.web.v1.model.certificates;

import java.util.List;

/**
 * A certificate signing request for the web server's certificate: the subject's fields, its
 * alternative names ("DNS:name" or "IP:address"), the request (PEM), whether the caller replaces
 * an outstanding request (overrideStatus) and whether one is outstanding (outStandingCertFlag).
 */
public interface CSRV1 {

    List<String> getSubjectAltNames();

    boolean getOverrideStatus();

    void setOutStandingCertFlag(boolean outStandingCertFlag);
}
