package com.hp.tpd.share.json.util;

import java.io.IOException;
import java.lang.reflect.Type;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ResolvableSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.ser.BeanSerializerFactory;
import org.codehaus.jackson.map.ser.std.SerializerBase;
import org.codehaus.jackson.schema.SchemaAware;

/**
 * Serializes values of one type (set with {@link #setType} before the serializer is made) as a
 * bean of that type: only the properties the type declares, whatever the value's class, and its
 * JSON schema is that type's.
 */
public class CustomSerializer extends SerializerBase<Object> {

    private static Class<?> type = Object.class;

    @SuppressWarnings("unchecked")
    public CustomSerializer() {
        super((Class<Object>) type);
    }

    public static void setType(Class<?> type) {
        CustomSerializer.type = type;
    }

    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        beanSerializer(provider).serialize(value, jgen, provider);
    }

    @Override
    public JsonNode getSchema(SerializerProvider provider, Type typeHint) throws JsonMappingException {
        return ((SchemaAware) beanSerializer(provider)).getSchema(provider, typeHint);
    }

    private JsonSerializer<Object> beanSerializer(SerializerProvider provider) throws JsonMappingException {
        JsonSerializer<Object> serializer = BeanSerializerFactory.instance.createSerializer(provider.getConfig(),
                provider.constructType(handledType()), null);
        if (serializer instanceof ResolvableSerializer) {
            ((ResolvableSerializer) serializer).resolve(provider);
        }
        return serializer;
    }
}
