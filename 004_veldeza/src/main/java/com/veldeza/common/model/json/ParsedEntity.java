/*
 * Base class for settings objects that read themselves from a Jackson JsonNode and write
 * themselves back out as JSON. A subclass implements parse, which the JsonNode constructor calls,
 * and usually fills its fields through the static parseX helpers here. Each helper returns a
 * neutral value (empty string, zero, false, empty collection) instead of failing when a key is
 * missing or null. unparse serializes the object with a new ObjectMapper and caches the string in
 * unparsedBlob until invalidate clears it.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class ParsedEntity {
	
	
	private static final Logger logger = LoggerFactory.getLogger(ParsedEntity.class); 
    public abstract void parse(JsonNode n);
    /**
     * Being false, a null definition is never parsed, so an entity built from null keeps its
     * uninitialized fields.
     */
    public static final Boolean dummyValuesEnabled = false; 

    /**
     * Cache for unparse: once set, later calls return it unchanged, so callers must call
     * invalidate after changing fields.
     */
    protected String unparsedBlob = null; 
    
    public Map<String, FieldSettingConstraint> getFieldConstraints() {
		return fieldConstraints;
	}
    protected Map<String, FieldSettingConstraint> fieldConstraints;
    
	public void setFieldConstraints(Map<String, FieldSettingConstraint> fieldConstraints) {
		this.fieldConstraints = fieldConstraints;
	}
    
    public ParsedEntity() {
    }
    
    public ParsedEntity(JsonNode definition) {
    	// parse runs only for a non-null node whose text is not "{}"; an empty object leaves every
    	// field as the subclass declared it. Because parse runs inside this super constructor,
    	// subclass field initializers execute afterwards and would overwrite what parse set.
    	if((definition == null && dummyValuesEnabled) ||null != definition && !definition.toString().equals("{}")) {
    		parse(definition);
    	} 
    }
    
    public void invalidate() {
    	unparsedBlob = null; 
    }
    
    public String unparse(Boolean pretty) {
    	// The cached text wins regardless of pretty, so whichever format the first call chose is
    	// kept until invalidate.
    	if(null != unparsedBlob) return unparsedBlob ;
        try {
            ObjectMapper mapper = new ObjectMapper();
            if(pretty) {
                unparsedBlob = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
                return unparsedBlob;
            } else {
                unparsedBlob = mapper.writeValueAsString(this);
                return unparsedBlob;
            }
        } catch(JsonProcessingException e) {
            // Wraps the checked Jackson failure so callers need no throws clause.
            throw new RuntimeException("error unparsing ", e);
        }
    }
    public String unparse() {
        return unparse(false);
    }
    
    public static String parseString(JsonNode n, String k) {
        // Missing key, JSON null and any exception all give "". Otherwise asText is used, so
        // {"k":12} yields "12" and an object value yields "".
        String ret = "";
        if(n.has(k)) {
            try {
                if(n.get(k).isNull()) {
                    ret = "";
                } else {
                    ret = n.get(k).asText();
                }
            } catch(Exception ex) {
                ret = "";
            }
        } 
        return ret;
    }
    public static Integer parseInteger(JsonNode n, String k) {
        if(!n.has(k)) return 0;
        try {
            if(n.get(k).isNull()) {
                return 0;
            } else {
                // asInt turns numeric text such as "7" into 7 and truncates decimals, so 2.9 gives
                // 2.
                return n.get(k).asInt();
            }
        } catch(Exception ex) {
            return 0;
        } 
    }
    public static Long parseLong(JsonNode n, String k) {
    	   if(!n.has(k)) return 0L;
           try {
               if(n.get(k).isNull()) {
                   return 0L;
               } else {
                   return n.get(k).asLong();
               }
           } catch(Exception ex) {
               return 0L;
           } 
       }
    
    /**
     * Self-check for parseBoolean. Each checkArgument throws IllegalArgumentException if the
     * expected result differs.
     */
    public static void main(String args[]) {
		// test parseBoolean
    	// MISSING (useful as expected default for new entities)
    	// default for jsonNode.asBoolean is false
    	ObjectNode toTest = JsonNodeFactory.instance.objectNode();
    	Preconditions.checkArgument(!parseBoolean(toTest, "xx"));
    	toTest = JsonNodeFactory.instance.objectNode();
    	toTest.put("xx", true );
    	Preconditions.checkArgument(parseBoolean(toTest, "xx"));
    	toTest = JsonNodeFactory.instance.objectNode();
    	toTest.put("xx", false );
    	Preconditions.checkArgument(!parseBoolean(toTest, "xx"));
    	// TRUE-Like
    	toTest = JsonNodeFactory.instance.objectNode();
    	toTest.put("xx", 0 );
    	Preconditions.checkArgument(!parseBoolean(toTest, "xx"));
    	toTest = JsonNodeFactory.instance.objectNode();
    	toTest.put("xx", 1 );
    	Preconditions.checkArgument(parseBoolean(toTest, "xx"));
    	toTest = JsonNodeFactory.instance.objectNode();
    	toTest.put("xx", 2 );
    	Preconditions.checkArgument(parseBoolean(toTest, "xx"));
    	// NULL ITEM 
    	toTest = JsonNodeFactory.instance.objectNode();
    	toTest.put("xx", (Integer) null);
    	Preconditions.checkArgument(!parseBoolean(toTest, "xx"));
    	toTest = JsonNodeFactory.instance.objectNode();
    	toTest.put("xx", (Boolean) null);
    	Preconditions.checkArgument(!parseBoolean(toTest, "xx"));
    	// OBJECT
    	toTest = JsonNodeFactory.instance.objectNode();
    	toTest.set("xx", JsonNodeFactory.instance.objectNode());
    	Preconditions.checkArgument(!parseBoolean(toTest, "xx"));
	}
    
    public static Boolean parseBoolean(JsonNode n, String k) {
    	try {
			// path gives a missing node for an absent key, so no has check is needed.
			// asBoolean(false) treats any non-zero number as true and null, objects and absent
			// keys as false.
			return n.path(k).asBoolean(false);
		} catch(RuntimeException re) {
    		logger.error("Error parsing boolean property {} from {}", k, n, re);
    		return false;
    	}
    }
    
    private final static Double DOUBLE_ZERO = 0D;
    public static Double parseDouble(JsonNode n, String k) {
        if(!n.has(k)) return DOUBLE_ZERO;
        try {
            if(n.get(k).isNull()) {
                return DOUBLE_ZERO;
            } else {
                final double ret  = n.get(k).asDouble();
                // Also catches -0.0, because -0.0 == 0D is true, so every zero result is the same
                // boxed instance.
                if(ret == 0D) // reuse the shared zero instance
                	return DOUBLE_ZERO;
                return ret;
            }
        } catch(Exception ex) {
            return DOUBLE_ZERO;
        } 
    }
    
    public static List<String> parseStringArray(JsonNode n, String k) {
        List<String> ret = new ArrayList<>();
        // Only a JSON array is read; a missing key or a non-array value gives an empty, mutable
        // list. Each element goes through asText, so nested objects become "".
        if(n.has(k) && n.get(k).isArray()) {
            ArrayNode arr = (ArrayNode) n.get(k);
            for(JsonNode _n: arr) {
                ret.add(_n.asText());
            }
        } 
        return ret;
    }
    public static HashMap<String, String> parseStringMap(JsonNode n, String k) {
        // LinkedHashMap keeps the JSON field order. On a non-object value, fields() has no
        // entries, so the map stays empty.
        HashMap<String, String> ret = new LinkedHashMap<>();
        if(n.has(k)) {
            JsonNode map = n.get(k);
            Iterator<java.util.Map.Entry<String, JsonNode>> it = map.fields();
    		while(it.hasNext()) {
    			Map.Entry<String, JsonNode> e = it.next();
    			ret.put(e.getKey(), e.getValue().asText());
    		}
        }
        return ret;
    }
    
}
