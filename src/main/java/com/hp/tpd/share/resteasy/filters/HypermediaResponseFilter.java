package com.hp.tpd.share.resteasy.filters;

import com.hp.tpd.share.web.annotations.RegisterLinkRelation;
import com.hp.tpd.share.web.annotations.RegisterService;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BinaryOperator;

import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Adds to each response of a {@link RegisterService} resource a Link header for each link
 * relation of its service that needs no path parameter.
 */
public class HypermediaResponseFilter implements ContainerResponseFilter {

    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        Class<?> resourceClass = resourceInfo.getResourceClass();
        if (resourceClass == null || !resourceClass.isAnnotationPresent(RegisterService.class)) {
            return;
        }
        for (Map.Entry<String, String> relation : getLinkRelations(resourceClass, request.getUriInfo()).entrySet()) {
            if (!relation.getValue().contains("{")) {
                response.getHeaders().add("Link", Link.fromUri(relation.getValue()).rel(relation.getKey()).build());
            }
        }
    }

    /**
     * The URL template of each link relation of the resource class (request base URI, class path,
     * method path). Of several methods with one relation name, the one whose path ends with the
     * name wins, then the shortest path.
     */
    public static Map<String, String> getLinkRelations(Class<?> resourceClass, UriInfo uriInfo) {
        Map<String, String> relations = new TreeMap<String, String>();
        for (Method method : resourceClass.getMethods()) {
            RegisterLinkRelation relation = method.getAnnotation(RegisterLinkRelation.class);
            if (relation != null) {
                UriBuilder href = uriInfo.getBaseUriBuilder().path(resourceClass);
                if (method.isAnnotationPresent(Path.class)) {
                    href.path(method);
                }
                String suffix = "/" + relation.value();
                Comparator<String> preferred = Comparator.comparing((String h) -> !h.endsWith(suffix))
                        .thenComparing(String::length).thenComparing(Comparator.naturalOrder());
                relations.merge(relation.value(), href.toTemplate(), BinaryOperator.minBy(preferred));
            }
        }
        return relations;
    }
}
