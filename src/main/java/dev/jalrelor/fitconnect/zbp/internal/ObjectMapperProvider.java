/*
 * Builds the Jackson mapper that turns ZBP request envelopes into JSON. Null properties are left
 * out, and Instant values are written as ISO-8601 UTC strings with fixed millisecond precision.
 */
package dev.jalrelor.fitconnect.zbp.internal;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.databind.ser.std.StdSerializer;

public class ObjectMapperProvider {

    private ObjectMapperProvider() {

    }

    public static ObjectMapper createObjectMapper() {
        return JsonMapper.builder()
                .changeDefaultPropertyInclusion(incl -> JsonInclude.Value.ALL_NON_NULL)
                .addModule(new SimpleModule().addSerializer(new InstantSerializer()))
                .build();
    }

    private static class InstantSerializer extends StdSerializer<Instant> {

        /**
         * appendInstant(3) always prints three fraction digits. A nano field of 123456789 becomes
         * ".123" and zero becomes ".000", followed by "Z".
         */
        private static final DateTimeFormatter FORMATTER = new DateTimeFormatterBuilder().appendInstant(3).toFormatter();

        protected InstantSerializer() {
            super(Instant.class);
        }

        @Override
        public void serialize(Instant value, JsonGenerator gen, SerializationContext provider) throws JacksonException {
            gen.writeString(FORMATTER.format(value));
        }
    }
}
