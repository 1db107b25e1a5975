package com.hp.tpd.share.chrp.collections;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.web.wrappers.util.WebUtil;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.codehaus.jackson.map.BeanPropertyDefinition;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.AnnotatedMethod;
import org.codehaus.jackson.map.introspect.BasicBeanDescription;

/**
 * The filtering and sorting that a request's query asks for, by the JSON property names of the
 * items:
 * <ul>
 * <li>filter=&lt;property&gt;:&lt;value&gt; keeps the items whose property is that value as
 * text (a string, number or enum name as JSON writes it; case ignored), a list property when one
 * of its elements is. Several filters must all match.</li>
 * <li>sort=&lt;property&gt;[,&lt;property&gt;...] sorts by the properties in turn, each in the
 * direction of its {@link SortOrder} (ascending without one), comparing its values with its
 * {@link SortComparator} when it has one. Without sort the items keep their order.</li>
 * </ul>
 * An unknown property or a filter without its colon is a 400.
 */
public class ChrpFilter {

    private static final ObjectMapper mapper = WebUtil.initResolverObjectMapper();

    private final List<String[]> filters = new ArrayList<String[]>();

    private final List<String> sortProperties = new ArrayList<String>();

    public ChrpFilter(UriInfo uriInfo) throws BaseException {
        Map<String, List<String>> query = uriInfo.getQueryParameters();
        for (String filter : query.getOrDefault("filter", Collections.<String>emptyList())) {
            int colon = filter.indexOf(':');
            if (colon < 1) {
                throw new BaseException("A filter is <property>:<value>, not " + filter, 400);
            }
            filters.add(new String[] { filter.substring(0, colon), filter.substring(colon + 1) });
        }
        for (String sort : query.getOrDefault("sort", Collections.<String>emptyList())) {
            Collections.addAll(sortProperties, StringUtils.split(sort, ","));
        }
    }

    /**
     * The items (read as type) that the filters keep, sorted as asked.
     */
    public <T> List<T> apply(List<T> items, Class<T> type) throws BaseException {
        List<T> kept = new ArrayList<T>(items);
        for (String[] filter : filters) {
            BeanPropertyDefinition property = getProperty(type, filter[0]);
            kept.removeIf(item -> !matches(getValue(property, item), filter[1]));
        }
        Comparator<Object> order = null;
        for (String name : sortProperties) {
            Comparator<Object> next = comparator(getProperty(type, name.trim()));
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null) {
            kept.sort(order);
        }
        return kept;
    }

    private static boolean matches(Object value, String text) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().anyMatch(element -> matches(element, text));
        }
        return value != null && value.toString().equalsIgnoreCase(text);
    }

    private static Comparator<Object> comparator(BeanPropertyDefinition property) {
        SortComparator custom = getAnnotation(property, SortComparator.class);
        Comparator<Object> values = custom == null ? ChrpFilter::compareValues : (a, b) -> {
            try {
                return (Integer) MethodUtils.invokeStaticMethod(custom.compareClass(), custom.compareMethod(), a, b);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot compare with " + custom.compareMethod(), e);
            }
        };
        Comparator<Object> items = (a, b) -> values.compare(getValue(property, a), getValue(property, b));
        SortOrder order = getAnnotation(property, SortOrder.class);
        return order != null && order.value() == SortOrder.SortOrderValue.REVERSE ? items.reversed() : items;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    /** The annotation of the property's getter, else of its setter. */
    private static <A extends Annotation> A getAnnotation(BeanPropertyDefinition property, Class<A> annotation) {
        A found = property.getGetter().getAnnotated().getAnnotation(annotation);
        AnnotatedMethod setter = property.getSetter();
        return found != null || setter == null ? found : setter.getAnnotated().getAnnotation(annotation);
    }

    /** The properties of type that JSON shows, by name, in their JSON order. */
    public static Map<String, BeanPropertyDefinition> getProperties(Class<?> type) {
        Map<String, BeanPropertyDefinition> properties = new LinkedHashMap<String, BeanPropertyDefinition>();
        BasicBeanDescription bean = mapper.getSerializationConfig().introspect(mapper.constructType(type));
        for (BeanPropertyDefinition property : bean.findProperties()) {
            if (property.hasGetter()) {
                properties.put(property.getName(), property);
            }
        }
        return properties;
    }

    public static BeanPropertyDefinition getProperty(Class<?> type, String name) throws BaseException {
        BeanPropertyDefinition property = getProperties(type).get(name);
        if (property == null) {
            throw new BaseException("No property " + name + " in " + type.getSimpleName(), 400);
        }
        return property;
    }

    /** The value of the property of the item (null for a null item). */
    public static Object getValue(BeanPropertyDefinition property, Object item) {
        try {
            return item == null ? null : property.getGetter().getAnnotated().invoke(item);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + property.getName(), e);
        }
    }
}
