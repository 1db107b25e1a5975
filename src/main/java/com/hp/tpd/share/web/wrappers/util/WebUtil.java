package com.hp.tpd.share.web.wrappers.util;

import com.hp.tpd.share.view.menu.LocalizeEnum;

import java.lang.annotation.Annotation;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.introspect.Annotated;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;

/**
 * Helpers of the REST layer.
 */
public class WebUtil {

    /**
     * The mapper of every JSON body: null properties are left out, unknown properties of a
     * request body are ignored, and the getters with {@link LocalizeEnum} write localized text.
     */
    public static ObjectMapper initResolverObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
            @Override
            public boolean isHandled(Annotation ann) {
                return ann instanceof LocalizeEnum || super.isHandled(ann);
            }

            @Override
            public Object findSerializer(Annotated a) {
                return a.hasAnnotation(LocalizeEnum.class) ? new LocalizeEnum.Serializer() : super.findSerializer(a);
            }
        });
        return mapper;
    }
}
