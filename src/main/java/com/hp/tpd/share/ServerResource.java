package com.hp.tpd.share;

import com.hp.tpd.share.chrp.collections.ChrpFilter;
import com.hp.tpd.share.collections.FilterableCollection;
import com.hp.tpd.share.logic.module.LogicModuleNotFoundException;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * The base of every REST resource: the response helpers and the lookup of the logic modules.
 */
public class ServerResource {

    /** The package of the logic module implementations. */
    private static final String LOGIC_PACKAGE = "com.hp.tpd.foundation.logic.tpd.";

    /** One instance of each logic module class, made on first use. */
    private static final Map<String, Object> logicModules = new ConcurrentHashMap<String, Object>();

    /**
     * The implementation of the logic interface for the API version (the X-API-Version header, 1
     * when absent): class com.hp.tpd.foundation.logic.tpd.Device&lt;Interface&gt;V&lt;version&gt;.
     */
    public static <T> T getLogicModule(String apiVersion, Class<T> iface) throws BaseException {
        return getLogicModule(new String[] { "Device" }, apiVersion, iface);
    }

    /**
     * The implementation of the logic interface for the API version, the first class found of
     * com.hp.tpd.foundation.logic.tpd.&lt;prepender&gt;&lt;Interface&gt;V&lt;version&gt;.
     */
    public static <T> T getLogicModule(String[] prependers, String apiVersion, Class<T> iface) throws BaseException {
        String version = StringUtils.isBlank(apiVersion) ? "1" : apiVersion.trim();
        for (String prepender : prependers) {
            String name = LOGIC_PACKAGE + prepender + iface.getSimpleName() + "V" + version;
            Object module = logicModules.get(name);
            if (module == null) {
                try {
                    module = Class.forName(name).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    continue;
                } catch (ReflectiveOperationException e) {
                    throw new BaseException("Cannot create the logic module " + name, 500, e);
                }
                Object first = logicModules.putIfAbsent(name, module);
                module = first == null ? module : first;
            }
            if (iface.isInstance(module)) {
                return iface.cast(module);
            }
        }
        throw new LogicModuleNotFoundException(
                "No " + iface.getSimpleName() + " module for API version " + version, null);
    }

    protected static Response okResponse() {
        return Response.ok().build();
    }

    protected static Response okResponse(Object entity) {
        return Response.ok(entity).build();
    }

    /**
     * 201 with the entity; its Location is the path with each id appended as a path segment.
     */
    protected static Response createdResponse(Object entity, String path, String... ids) {
        StringBuilder location = new StringBuilder(path);
        for (String id : ids) {
            if (location.length() > 0 && location.charAt(location.length() - 1) != '/') {
                location.append('/');
            }
            location.append(encode(id));
        }
        return Response.created(URI.create(location.toString())).entity(entity).build();
    }

    protected static Response createdResponse(URI location) {
        return Response.created(location).build();
    }

    protected static Response statusResponse(int status, Object entity) {
        return Response.status(status).entity(entity).build();
    }

    protected static Response statusResponse(int status) {
        return statusResponse(status, null);
    }

    protected static Response statusResponse(Response.Status status, Object entity) {
        return statusResponse(status.getStatusCode(), entity);
    }

    protected static Response statusResponse(Response.Status status) {
        return statusResponse(status.getStatusCode(), null);
    }

    protected static Response noContentResponse() {
        return Response.noContent().build();
    }

    /**
     * The status with the message as its reason phrase and as the body.
     */
    protected static Response customError(final int status, final Response.Status.Family family, final String message) {
        Response.StatusType type = new Response.StatusType() {
            public int getStatusCode() {
                return status;
            }

            public Response.Status.Family getFamily() {
                return family;
            }

            public String getReasonPhrase() {
                return message;
            }
        };
        return Response.status(type).entity(message).build();
    }

    /** 200 with the items as a collection of type (see {@link #buildResponse(FilterableCollection, UriInfo)}). */
    protected static <T> Response buildResponse(List<T> items, Class<T> type, UriInfo uriInfo) {
        return buildResponse(new FilterableCollection<T>(items, type), uriInfo);
    }

    /**
     * 200 with the collection, which gets its "self" link (the request URI); its links can be
     * added to until the response is written.
     */
    protected static Response buildResponse(FilterableCollection<?> collection, UriInfo uriInfo) {
        collection.addLink("self", uriInfo.getRequestUri().toString());
        return okResponse(collection);
    }

    /**
     * 200 with the items as CSV (application/csv): a line of the column names, then a line of each
     * item's values of those properties (an empty cell for null).
     */
    protected static <T> Response buildResponseCsv(List<T> items, Class<T> type, UriInfo uriInfo, String[] columns)
            throws BaseException {
        StringBuilder csv = new StringBuilder(csvLine(Arrays.asList(columns)));
        for (T item : items) {
            List<String> cells = new ArrayList<String>();
            for (String column : columns) {
                cells.add(Objects.toString(ChrpFilter.getValue(ChrpFilter.getProperty(type, column), item), ""));
            }
            csv.append(csvLine(cells));
        }
        return Response.ok(csv.toString(), "application/csv").build();
    }

    /** The cells as a CSV line; a cell with a comma, quote or line break is quoted. */
    private static String csvLine(List<String> cells) {
        List<String> quoted = new ArrayList<String>();
        for (String cell : cells) {
            quoted.add(StringUtils.containsAny(cell, ",\"\r\n") ? '"' + cell.replace("\"", "\"\"") + '"' : cell);
        }
        return String.join(",", quoted) + "\r\n";
    }

    /**
     * The request's path with the path of fromMethod (of resourceClass) replaced by the path of
     * toMethod, its templates filled with params in order.
     */
    protected static String getRedirectString(UriInfo uriInfo, Class<?> resourceClass, String fromMethod,
            String toMethod, String... params) {
        String path = StringUtils.removeEnd(uriInfo.getAbsolutePath().toString(), "/");
        String from = StringUtils.removeEnd(UriBuilder.fromPath("/").path(resourceClass, fromMethod).toTemplate(), "/");
        path = StringUtils.removeEnd(path, from);
        return UriBuilder.fromUri(path).path(resourceClass, toMethod).build((Object[]) params).toString();
    }

    /** The text as one URL path segment ("user\domain" gives "user%5Cdomain"). */
    protected static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    protected static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
