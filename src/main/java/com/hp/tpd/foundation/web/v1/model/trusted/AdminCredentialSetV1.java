package com.hp.tpd.foundation.web.v1.model.trusted;

/**
 * The parameters that set the local administrator's credential: "adminUsername" (when it is
 * created; "admin" when not given), "newPassword", and "currentPassword" to change it.
 */
public interface AdminCredentialSetV1 {
}
