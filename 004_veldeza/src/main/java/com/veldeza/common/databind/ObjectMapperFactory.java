/*
 * Builds Jackson mappers for special uses. createMaskingMapper returns a mapper whose serializer
 * modifier puts a SensitiveSerializer on each property carrying SensitiveField. Such properties
 * are written either as a fixed mask or as a prefixed SHA-256 hex digest, and java.time values are
 * written as text rather than as timestamps.
 */
package com.veldeza.common.databind;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.veldeza.common.crypto.Cryptex;
import com.veldeza.common.databind.annotation.SensitiveField;

import java.io.IOException;
import java.util.List;

/**
 * ObjectMappers for special uses.
 */
public class ObjectMapperFactory {

	/**
	 * Fixed text written for MASK properties, whatever the value is.
	 */
	public static final String MASK = "******";

	private ObjectMapperFactory() {
	}

	/**
	 * Mapper for logging: properties annotated with SensitiveField are masked or digested.
	 */
	public static ObjectMapper createMaskingMapper() {
		SimpleModule module = new SimpleModule("SensitiveFieldMasking");
		module.setSerializerModifier(new BeanSerializerModifier() {
			@Override
			public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc,
					List<BeanPropertyWriter> beanProperties) {
				// Runs when Jackson builds a bean serializer and checks each property writer for
				// the annotation.
				for (BeanPropertyWriter writer : beanProperties) {
					SensitiveField sensitive = writer.getAnnotation(SensitiveField.class);
					if (sensitive != null) {
						writer.assignSerializer(new SensitiveSerializer(sensitive.value()));
					}
				}
				// The same list comes back; only the serializers of annotated writers change.
				return beanProperties;
			}
		});
		// Disabling FAIL_ON_EMPTY_BEANS lets beans with no properties be written as {} instead of
		// failing.
		return new ObjectMapper()
				.registerModule(new JavaTimeModule())
				.registerModule(module)
				.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
				.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
	}

	private static class SensitiveSerializer extends JsonSerializer<Object> {
		private final SensitiveField.SensitiveStrategy strategy;

		SensitiveSerializer(SensitiveField.SensitiveStrategy strategy) {
			this.strategy = strategy;
		}

		@Override
		public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			if (strategy == SensitiveField.SensitiveStrategy.ENCRYPT) {
				// String.valueOf turns any value into text before hashing, so equal text gives
				// equal "sha256:"-prefixed digests.
				gen.writeString("sha256:" + Cryptex.sha256(String.valueOf(value)));
			} else {
				// Any strategy other than ENCRYPT, including MASK, writes the fixed mask.
				gen.writeString(MASK);
			}
		}
	}
}
