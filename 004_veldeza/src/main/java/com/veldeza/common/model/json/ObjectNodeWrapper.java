/*
 * Wraps a Jackson ObjectNode so subclasses can read and write typed top-level properties, getting
 * a default back when a key is absent or unreadable. getProperty and setProperty pick the matching
 * get or set overload by reflection on the value's runtime class. The overloads rely on Jackson's
 * coercions, and dates go through one yyyy-MM-dd HH:mm:ss formatter. The given node is kept, not
 * copied, so every change lands in it.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectNodeWrapper {
	
	private static final Logger logger = LoggerFactory.getLogger(ObjectNodeWrapper.class);
	
	protected final ObjectNode data;
	protected final ObjectMapper om = new ObjectMapper();
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * A null node is replaced by a fresh empty object, so data is never null afterwards.
	 */
	public ObjectNodeWrapper(ObjectNode data) {
		if(data!=null) {
			this.data = data;
		}else {
			this.data =  om.createObjectNode();
		}
	}
	
	public String getObjAsString() {
		return data.toString();
	}

	// dispatches to the typed get overload matching the runtime class of value
	protected <T> T getProperty(String prop, T value) {
		// The lookup needs an exact class match: an Integer value selects get(String, Integer). A
		// null value, or one of a class with no get overload such as ArrayNode, fails here; the
		// failure is logged and the given value comes back unchanged.
		try {
			Method m;
			Class<?>clazz = ObjectNodeWrapper.class;
			try {
				m = clazz.getDeclaredMethod("get", String.class, value.getClass());
			} catch (NoSuchMethodException | SecurityException e) {
				throw new RuntimeException(e);
			}
			return (T) m.invoke(this, prop, value);
		}catch (Exception e) {
			logger.error("unable to getProperty "+prop, e);
			return value;
		}
	}
	
	// dispatches to the typed set overload matching the runtime class of value
	protected <T> void setProperty(String prop, T value){
		// Unlike getProperty, any lookup or invoke failure, including one caused by a null value,
		// is rethrown as a RuntimeException.
		try {
			Method m;
			Class<?>clazz = ObjectNodeWrapper.class;
			m = clazz.getDeclaredMethod("set", String.class, value.getClass());
			m.invoke(this, prop, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	protected String getSubProperty(String prop, String subProp, String value) {
		try {
			// A top-level value that is not an object has no sub-fields, so it also falls back to
			// the default.
			if(!data.has(prop) || !data.get(prop).has(subProp))return value;
			return data.get(prop).get(subProp).asText();
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	protected void store(String prop, String value, String fname) {
		// Strings longer than 30000 characters go to a new temp file whose name starts with fname
		// and prop, and only the file's absolute path is stored. If writing fails, the property is
		// left as it was.
		if(value.length() > 30000) {
			try {
				Path file = Files.createTempFile(fname+prop+"_", ".txt");
				try (BufferedWriter writer = new BufferedWriter(
						new FileWriter(file.toFile()))) {
					writer.write(value);
				}
				data.put(prop, file.toAbsolutePath().toString());
			} catch (Exception e) {
				logger.warn("unable to store value "+prop+" to temporary file", e);
			}
		}else {
			try {
				// Text starting with { or [ is stored as a parsed JSON tree; if parsing fails, the
				// raw string is stored instead.
				if(value.startsWith("{") || value.startsWith("[")) {
					data.set(prop, om.readTree(value));
				}else {
					data.put(prop, value);
				}
			} catch (Exception e) {
				data.put(prop, value);
			}
		}
	}
	
	protected Double get(String prop, Double value) {
		try {
			if(!data.has(prop))return value;
			// A present key is coerced by Jackson rather than defaulted: a JSON null or
			// non-numeric text reads as 0.0, not as the given value.
			return data.get(prop).asDouble();
		}catch(Exception e) {
			return value;
		}
	}
	
	protected Integer get(String prop, Integer value) {
		try {
			if(!data.has(prop))return value;
			return data.get(prop).asInt();
		}catch(Exception e) {
			return value;
		}
	}
	
	protected Boolean get(String prop, Boolean value) {
		try {
			if(!data.has(prop))return value;
			return data.get(prop).asBoolean();
		}catch(Exception e) {
			return value;
		}
	}
	
	protected String get(String prop, String value) {
		try {
			if(!data.has(prop))return value;
			return data.get(prop).asText();
		}catch(Exception e) {
			return value;
		}
	}
	
	protected Date get(String prop, Date value) {
		try {
			if(!data.has(prop))return value;
			// Only text in the yyyy-MM-dd HH:mm:ss pattern parses; anything else returns the
			// default.
			return sdf.parse(data.get(prop).asText());
		}catch(Exception e) {
			return value;
		}
	}
	
	protected Long get(String prop, Long value) {
		try {
			if(!data.has(prop))return value;
			return data.get(prop).asLong();
		}catch(Exception e) {
			return value;
		}
	}
	
	protected JsonNode get(String prop, JsonNode value) {
		try {
			if(!data.has(prop))return value;
			return data.get(prop);
		}catch(Exception e) {
			return value;
		}
	}
	
	protected ObjectNode get(String prop, ObjectNode value) {
		try {
			// The isObject test applies to the wrapper's own node; a child that is not an object
			// fails the cast and returns the default.
			if(!data.has(prop) || !data.isObject())return value;
			return (ObjectNode)data.get(prop);
		}catch(Exception e) {
			return value;
		}
	}
	
	private void set(String prop, Double value) {
		data.put(prop, value);
	}
	
	private void set(String prop, Integer value) {
		data.put(prop, value);
	}
	
	private void set(String prop, Boolean value) {
		data.put(prop, value);
	}
	
	private void set(String prop, String value) {
		data.put(prop, value);
	}
	
	private void set(String prop, Date value) {
		data.put(prop, sdf.format(value));
	}
	
	private void set(String prop, Long value) {
		data.put(prop, value);
	}
	
	private void set(String prop, JsonNode jsonNode) {
		data.set(prop, jsonNode);

	}
	
	private void set(String prop, ObjectNode obj) {
		data.set(prop, obj);
	}
	
	private void set(String prop, ArrayNode obj) {
		data.set(prop, obj);
	}
	
	protected Boolean has(String prop) {
		return data.has(prop);
	}
	
	protected Boolean hasNonNull(String prop) {
		return data.hasNonNull(prop);
	}
	
	protected Integer pop(String prop, Integer value) {
		try {
			if(!data.has(prop))return value;
			// The key is removed as it is read, so a second call with the same key returns the
			// default.
			return data.remove(prop).asInt();
		}catch(Exception e) {
			return value;
		}
	}

	protected void remove(String prop) {
		data.remove(prop);
	}
	
	protected void remove(Set<String> props) {
		data.remove(props);
	}
	
	public void removeAll() {
		data.removeAll();
	}

}
