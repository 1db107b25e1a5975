package com.hp.tpd.foundation.web.v1.model.session;

import com.hp.tpd.share.web.model.base.BaseHypermedia;

/**
 * A session as its login gives it: the token (JSON "Authorization", the header later requests
 * send), when it was created, whether its user is the local administrator, how many systems it
 * may reach, and the links of the session service.
 */
public interface SessionTokenV1 extends BaseHypermedia {

    void setLocalAdmin(boolean localAdmin);

    void setSystemsCount(int systemsCount);
}
