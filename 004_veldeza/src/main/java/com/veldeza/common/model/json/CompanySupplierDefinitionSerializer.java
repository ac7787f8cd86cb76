/*
 * Writes a supplier definition as a flat JSON array of {key, value, children} objects, one for
 * each property that is present. The definition is first turned into a tree, then walked in the
 * supplier type's section order and property order, so the output order follows the enum lists
 * rather than the input. Each key is rebuilt as the supplier type's full property key.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.enums.SettingPropertyEnum;
import com.veldeza.common.enums.SettingSupplierEnum;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanySupplierDefinitionSerializer extends JsonSerializer<CompanySupplierDefinition>{
	
	private final static Logger logger = LoggerFactory.getLogger(CompanySupplierDefinitionSerializer.class);	
	
	private SettingSupplierEnum supplierType;
		
	/**
	 * The supplier type decides which sections and properties are written, so one instance serves
	 * a single supplier type.
	 */
	public CompanySupplierDefinitionSerializer(SettingSupplierEnum type) {
		this.supplierType = type;
	}

	@Override
	public void serialize(CompanySupplierDefinition value, JsonGenerator gen, SerializerProvider serializers)
			throws IOException {
		try {		
			if(value != null) {
				gen.writeStartArray();
				ObjectMapper mapper = new ObjectMapper();			
				JsonNode root = mapper.convertValue(value, JsonNode.class);
				supplierType.getSections().forEach(s ->{
					// Converts the enum name to the snake_case key the definition's naming strategy
					// gives its field, like EXTRA_INFO to extra_info, to look up the section in the tree.
					String sectionName = s.toString().toLowerCase();
					if(root.hasNonNull(sectionName)) {
						JsonNode node = root.get(sectionName);
						List<SettingPropertyEnum> properties = supplierType.getProperties(s);
						properties.forEach(p ->{
							if(node.has(p.getKey())) {
								ObjectNode propValue = mapper.createObjectNode();
								propValue.put("key", supplierType.buildPropertyKey(s, p));
								
								JsonNode v = node.get(p.getKey());
								// Only boolean, int and text values keep their type. Any other
								// node, such as a long or a nested object, is written as the text
								// type_not_managed.
								if(v.isBoolean()) {
									propValue.put("value",v.asBoolean());
								}else if(v.isInt()) {
									propValue.put("value",v.asInt());
								}else if(v.isTextual()) {
									propValue.put("value",v.asText());
								}else {
									propValue.put("value","type_not_managed");
								}
								
								// Every entry gets an empty children array, so all entries have
								// the same shape.
								propValue.putArray("children");							
								try {
									gen.writeObject(propValue);
								} catch (IOException e) {
									logger.error("error serializing CompanySupplierDefinitionSerializer", e);
								}								
							}
						});					
					}
				});
				gen.writeEndArray();		
			}
		}catch(Exception ex) {
			logger.error("error serializing CompanySupplierDefinitionSerializer", ex);
		}
	}	
}
