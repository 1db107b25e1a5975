package com.hp.tpd.share.view.menu;

import com.hp.tpd.share.chrp.errors.MessageRegistryStore;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * On the getter of an enum property: its JSON value is the localized text of the enum value, the
 * registry message &lt;enum class simple name&gt;.&lt;value name&gt; (the name when the registry has none).
 * The mapper of WebUtil writes such properties with {@link Serializer}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LocalizeEnum {

    /** Writes an enum value as its localized text. */
    class Serializer extends JsonSerializer<Enum<?>> {
        @Override
        public void serialize(Enum<?> value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            jgen.writeString(MessageRegistryStore.INSTANCE.getLocalizedMessage(
                    value.getDeclaringClass().getSimpleName() + "." + value.name(), null, value.name()));
        }
    }
}
