package com.hp.tpd.share.resteasy.handlers;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.logger.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Turns a {@link BaseException} into its HTTP status with a JSON body: the status, the message and
 * the extended messages (their text from the message registry).
 */
public class BaseExceptionHandler implements ExceptionMapper<BaseException> {

    private static final Logger logger = Logger.getLogger(BaseExceptionHandler.class);

    private final String name;

    public BaseExceptionHandler(String name) {
        this.name = name;
    }

    @Override
    public Response toResponse(BaseException exception) {
        logger.infof("%s: %d %s", name, exception.getHttpStatusCode(), exception.getMessage());
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("status", exception.getHttpStatusCode());
        body.put("message", exception.getMessage());
        if (exception.getExtendedErrorMessages() != null) {
            body.put("messages", exception.getExtendedErrorMessages().getMessages());
        }
        return Response.status(exception.getHttpStatusCode()).entity(body).type(MediaType.APPLICATION_JSON).build();
    }
}
