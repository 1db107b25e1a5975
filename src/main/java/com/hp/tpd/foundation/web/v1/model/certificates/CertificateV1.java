package com.hp.tpd.foundation.web.v1.model.certificates;

import com.hp.tpd.share.web.model.base.BaseGet;
import com.hp.tpd.share.web.model.base.BaseHypermedia;

/**
 * An X.509 certificate of the server's keystores, with its links.
 */
public interface CertificateV1 extends BaseGet, BaseHypermedia {

    /** The alias it is kept under (null for the server's own and the mutual certificate). */
    String getAlias();
}
