package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.locale.SessionLocale;
import com.tpd.inform.api.TPDUserManager.TPDUser;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One open session of the device session logic, and the store of the open sessions (in memory).
 */
public class DeviceSessionLogicData {

    private static final Map<String, DeviceSessionLogicData> sessions = new ConcurrentHashMap<>();

    private static final AtomicInteger lastId = new AtomicInteger();

    private static final SecureRandom random = new SecureRandom();

    final String token;
    final String id = String.valueOf(lastId.incrementAndGet());
    final String userName;
    final boolean localAdmin;
    final String clientIp;
    final Calendar creationDate = Calendar.getInstance();
    final SessionLocale locale;
    /** The systems the user may reach, by WWN, with its role and domains on each. */
    final Map<String, TPDUser> systems = new ConcurrentSkipListMap<>();
    /** The systems selected in the session's context (at first all it may reach). */
    volatile List<String> selectedSystems;
    volatile long lastAccess = System.currentTimeMillis();

    DeviceSessionLogicData(String userName, boolean localAdmin, String clientIp, SessionLocale locale,
            Map<String, TPDUser> systems) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        this.token = HexFormat.of().formatHex(bytes);
        this.userName = userName;
        this.localAdmin = localAdmin;
        this.clientIp = clientIp;
        this.locale = locale;
        this.systems.putAll(systems);
        this.selectedSystems = new ArrayList<>(this.systems.keySet());
        sessions.put(token, this);
    }

    /** The open session of the token, used now; a 401 when there is none. */
    static DeviceSessionLogicData get(String token) throws BaseException {
        DeviceSessionLogicData session = token == null ? null : sessions.get(token);
        if (session == null) {
            throw new BaseException("Invalid session token", HttpURLConnection.HTTP_UNAUTHORIZED)
                    .setExtendedErrorMessage("Foundation.0002");
        }
        session.lastAccess = System.currentTimeMillis();
        return session;
    }

    /** The open sessions. */
    static Collection<DeviceSessionLogicData> getAll() {
        return sessions.values();
    }

    static void remove(String token) {
        sessions.remove(token);
    }

    public static int getNumberOfSession() {
        return getAll().size();
    }
}
