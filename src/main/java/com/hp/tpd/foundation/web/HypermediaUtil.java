package com.hp.tpd.foundation.web;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.resteasy.filters.HypermediaResponseFilter;
import com.hp.tpd.share.web.annotations.RegisterService;
import com.hp.tpd.share.web.model.base.BaseHypermedia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.UriInfo;

/**
 * Resolves the link relations that the resources of the application register
 * ({@link RegisterService} on the class, RegisterLinkRelation on the method) to URLs.
 */
public class HypermediaUtil {

    private static final Pattern TEMPLATE = Pattern.compile("\\{[^}]*\\}");

    /**
     * The URL of the relation of the service, under the request's base URI, with its first path
     * template filled with param (a path without templates ignores it).
     */
    public static String getLinkRelation(String appName, String serviceName, String relation, String param,
            UriInfo uriInfo) throws BaseException {
        return fill(getTemplate(appName, serviceName, relation, uriInfo), param);
    }

    /**
     * Adds to the entity the link of the relation of the service, with its path templates filled
     * with params in order (a value such as "{SystemWWN}" leaves a template for the client).
     */
    public static void addLinkRelation(String appName, String serviceName, String relation, UriInfo uriInfo,
            BaseHypermedia entity, String... params) throws BaseException {
        entity.addLink(relation, fill(getTemplate(appName, serviceName, relation, uriInfo), params));
    }

    private static String getTemplate(String appName, String serviceName, String relation, UriInfo uriInfo)
            throws BaseException {
        for (Class<?> resourceClass : new FoundationApplication().getClasses()) {
            RegisterService service = resourceClass.getAnnotation(RegisterService.class);
            if (service != null && service.value().equals(serviceName)) {
                String href = HypermediaResponseFilter.getLinkRelations(resourceClass, uriInfo).get(relation);
                if (href != null) {
                    return href;
                }
            }
        }
        throw new BaseException("No link relation " + relation + " of service " + serviceName + " in " + appName);
    }

    /**
     * The template with its path parameters filled in order; extra values are ignored, missing
     * ones leave the template.
     */
    private static String fill(String href, String... params) {
        Matcher matcher = TEMPLATE.matcher(href);
        StringBuffer filled = new StringBuffer();
        for (int i = 0; matcher.find(); i++) {
            matcher.appendReplacement(filled, Matcher.quoteReplacement(i < params.length ? params[i] : matcher.group()));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }
}
