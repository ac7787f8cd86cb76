/*
 * Holds the formatting options and field list of one export, built from JSON settings. Both static
 * builders assemble an ObjectNode keyed by bean property names, translating setting keys through
 * exportMap. Jackson's convertValue then fills a new instance through its setters, and the field
 * list is attached afterwards. buildDefault reads a Setting's tree of defaults, while build reads
 * a stored profile whose parts are nested JSON text. filterElaboratedFields later splits special
 * fields out of that list, changing the instance's state.
 */
package com.veldeza.common.export;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.export.ExportProfileField.ElaboratedFieldTypeEnum;
import com.veldeza.common.model.db.master.Setting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ExportProfile {
	
	private static final Logger logger = LoggerFactory.getLogger(ExportProfile.class);
	
	
	/**
	 * Translates setting keys, after "-custom-" has been replaced by "-", into the property names
	 * that Jackson fills; for example "export-profile-custom-default-xsd" becomes
	 * "export-profile-default-xsd" and then xsd. Two keys lead to charsetEncoding, so whichever is
	 * copied last wins. Both builders share this one static map.
	 */
	public static final Map<String,String> exportMap = new HashMap<String,String>() {
		private static final long serialVersionUID = 1L;

		{
	        put("export-profile-default-tabulation-text-delimiter","tabulationTextDelimiter");
	        put("export-profile-default-charset-encoding","charsetEncoding");
	        put("export-profile-default-text-delimiter","customTextDelimiter");
	        put("export-profile-default-text-qualifier","textQualifier");
	        put("export-profile-default-sub-field-separator","subFieldSeparator");
	        put("export-profile-default-row-delimiter","rowDelimiter");
	        put("export-profile-default-row-delimiter-custom","customRowDelimiter");
	        put("export-profile-default-decimal-separator","decimalSeparator");
	        put("export-profile-default-date-charset-encoding","charsetEncoding");
	        put("export-profile-default-date-format","dateFormat");
	        put("export-profile-default-labels-on-first-row","labelsOnFirstRow");
	        put("export-profile-default-filename","fileName");
	        put("export-profile-default-filename-append-serial","fileNameAppendSerial");
	        put("export-profile-default-xml-template","xmlTemplate");
	        put("export-profile-default-xsd","xsd");
	        put("export-profile-default-filename-parametric","fileNameParametric");
	     }
	};	
	
	private String key;
	
	private String name;
	
	private String code;
	
	private boolean tabulationTextDelimiter;
	
	private String charsetEncoding;
	
	private String customTextDelimiter;
	
	private String textQualifier;
	
	private String subFieldSeparator;
	
	private String rowDelimiter;	
	
	private String customRowDelimiter;
	
	private String decimalSeparator;	
	
	private String dateFormat;
	
	private boolean labelsOnFirstRow;	
	
	private String fileName;
	
	private boolean fileNameAppendSerial;
	
	private String xmlTemplate;
	
	private String xsd;
	
	/**
	 * Set by the builders after conversion, not through exportMap; filterElaboratedFields removes
	 * entries from this same list.
	 */
	private List<ExportProfileField> fields;

	private JsonNode extraSetting;
	
	private boolean fileNameParametric;

	private String description;

	public String getKey() {
		return key;
	}


	public void setKey(String key) {
		this.key = key;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getCode() {
		return code;
	}


	public void setCode(String code) {
		this.code = code;
	}


	public boolean getTabulationTextDelimiter() {
		return tabulationTextDelimiter;
	}


	public void setTabulationTextDelimiter(boolean tabulationTextDelimiter) {
		this.tabulationTextDelimiter = tabulationTextDelimiter;
	}


	public String getCustomTextDelimiter() {
		return customTextDelimiter;
	}


	public void setCustomTextDelimiter(String customTextDelimiter) {
		this.customTextDelimiter = customTextDelimiter;
	}


	public String getTextQualifier() {
		return textQualifier;
	}


	public void setTextQualifier(String textQualifier) {
		this.textQualifier = textQualifier;
	}


	public String getSubFieldSeparator() {
		return subFieldSeparator;
	}


	public void setSubFieldSeparator(String subFieldSeparator) {
		this.subFieldSeparator = subFieldSeparator;
	}


	public String getRowDelimiter() {
		return rowDelimiter;
	}


	public void setRowDelimiter(String rowDelimiter) {
		this.rowDelimiter = rowDelimiter;
	}


	public String getCustomRowDelimiter() {
		return customRowDelimiter;
	}


	public void setCustomRowDelimiter(String customRowDelimiter) {
		this.customRowDelimiter = customRowDelimiter;
	}


	public String getDecimalSeparator() {
		return decimalSeparator;
	}


	public void setDecimalSeparator(String decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}


	public String getDateFormat() {
		return dateFormat;
	}


	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}


	public boolean getLabelsOnFirstRow() {
		return labelsOnFirstRow;
	}


	public void setLabelsOnFirstRow(boolean labelsOnFirstRow) {
		this.labelsOnFirstRow = labelsOnFirstRow;
	}


	public List<ExportProfileField> getFields() {
		return fields;
	}


	public void setFields(List<ExportProfileField> fields) {
		this.fields = fields;
	}


	public String getCharsetEncoding() {
		return charsetEncoding;
	}


	public void setCharsetEncoding(String charsetEncoding) {
		this.charsetEncoding = charsetEncoding;
	}


	public String getFileName() {
		return fileName;
	}


	public void setFileName(String fileName) {
		this.fileName = fileName;
	}


	public boolean getFileNameAppendSerial() {
		return fileNameAppendSerial;
	}


	public void setFileNameAppendSerial(boolean fileNameAppendSerial) {
		this.fileNameAppendSerial = fileNameAppendSerial;
	}


	public String getXmlTemplate() {
		return xmlTemplate;
	}


	public void setXmlTemplate(String xmlTemplate) {
		this.xmlTemplate = xmlTemplate;
	}


	public String getXsd() {
		return xsd;
	}


	public void setXsd(String xsd) {
		this.xsd = xsd;
	}

	public JsonNode getExtraSetting() {
		return extraSetting;
	}

	public void setExtraSetting(JsonNode extraSetting) {
		this.extraSetting = extraSetting;
	}

	/**
	 * Builds a profile from the default settings tree. The setting's "children" are searched for
	 * "context-type-export-custom", whose allowedValues become fields, and for
	 * "export-profile-custom-defaults", whose child entries supply format defaults. Both searches
	 * must find a node, since each result is dereferenced with no null check.
	 */
	public static ExportProfile buildDefault(Setting defaultSettings, String context, String type, String key) {
		
		ObjectMapper mapper = new ObjectMapper();
		
		logger.debug("defaultSettings: [{}]",defaultSettings.getSetting());
		logger.debug("search for key: [{}-{}-export-custom]",context,type);
		// With context "a" and type "b", the entity key searched is "a-b-export-custom".
		JsonNode defaultTypedSettings = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), context+"-"+type+"-export-custom");
		
		logger.debug("defaultTypedSettings: [{}]",defaultTypedSettings);
		JsonNode defaultTypedSettingsValues = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "export-profile-custom-defaults");
		logger.debug("defaultTypedSettingsValues: [{}]",defaultTypedSettingsValues);
		
		JsonNode jfields = defaultTypedSettings.get("allowedValues");		
		logger.debug("jfields: [{}]",jfields);
		List<ExportProfileField> fields = new ArrayList<ExportProfileField>();	
		
		// Each allowed value becomes a plain field: id copied, value as field, label as both
		// fieldName and header, zero length, empty default and padding, and no operations.
		for(JsonNode jfield : jfields) {
			ObjectNode oNode = JsonNodeFactory.instance.objectNode();
			oNode.put("id", jfield.get("id").asText());
			oNode.put("field", jfield.get("value").asText());
			oNode.put("fieldName", jfield.get("label").asText());
			oNode.put("header", jfield.get("label").asText());
			oNode.put("length", 0);
			oNode.put("defaultValue","");
			oNode.put("paddingChar","");
			oNode.put("paddingAlign","");
			oNode.set("operations", JsonNodeFactory.instance.arrayNode());							
			
			ExportProfileField field = mapper.convertValue(oNode, ExportProfileField.class);					
			fields.add(field);			
		}
		
		// Key and name are set first; the loop below writes only exportMap targets, and none of
		// them is key or name.
		ObjectNode jprofile = JsonNodeFactory.instance.objectNode();
		jprofile.put("key", key);
		jprofile.put("name", "");		


		for(JsonNode values : defaultTypedSettingsValues.get("children")) {
			String vkey = values.get("key").asText();
			// For example "export-profile-custom-default-date-format" becomes
			// "export-profile-default-date-format", which maps to dateFormat.
			vkey = vkey.replaceAll("-custom-", "-");
			String tkey = exportMap.get(vkey);
			// Setting keys with no mapping are ignored, as in build.
			if(tkey != null) {
				// The child's defaultValue node is copied unchanged; Jackson converts it to the
				// property's type in convertValue below.
				jprofile.set(tkey, values.get("defaultValue"));
			}
		}
		
		ExportProfile profile = new ExportProfile();
		
		// Fields are attached after conversion because they are built separately from the property
		// node.
		profile = mapper.convertValue(jprofile, ExportProfile.class);
		profile.setFields(fields);			
		
		return profile;
		
	}

	/**
	 * Builds a profile from a stored profile node whose "value" holds JSON text. That text parses
	 * into a node with an optional "value", itself the JSON text of a settings object, and a
	 * "children" array of field nodes. Parse failures propagate as Jackson's IOException subtypes.
	 */
	public static ExportProfile build(JsonNode jprofile) throws JsonParseException, JsonMappingException, IOException {

		ObjectMapper mapper = new ObjectMapper();

		// jprofile must contain "value"; otherwise get returns null and asText throws
		// NullPointerException.
		String snode = jprofile.get("value").asText();		
		JsonNode node = mapper.<JsonNode>readValue(snode, JsonNode.class);
		
		logger.debug("profile: [{}]",jprofile);		
		// Settings are optional: without them the profile carries only key, name and fields, and
		// the other properties keep their Java defaults.
		JsonNode _setting = node.get("value");
		
		logger.debug("setting: [{}]",_setting);	

		ObjectNode oprofile = JsonNodeFactory.instance.objectNode();
		if(_setting != null) {
			// The settings arrive as text and need a second parse; their keys are normalised as in
			// buildDefault, and keys that do not map are dropped.
			JsonNode jsetting = mapper.readValue(_setting.asText(),ObjectNode.class);
			logger.debug("jsetting: [{}]",jsetting);	

			for(Iterator<String> it = jsetting.fieldNames(); it.hasNext();) {
				String skey = it.next();
				String vkey = skey.replaceAll("-custom-", "-");
				String tkey = exportMap.get(vkey);
				if(tkey != null) {
					oprofile.set(tkey, jsetting.get(skey));
				}
			}
		}		
		
		// A missing key or label becomes an empty string rather than null.
		oprofile.put("key", jprofile.get("key") != null ? jprofile.get("key").asText() : "");
		oprofile.put("name", jprofile.get("label") != null ? jprofile.get("label").asText() : "");
		logger.debug("jfield: [{}]",oprofile);					

		
		ExportProfile profile = mapper.convertValue(oprofile, ExportProfile.class);

		// "children" must be present; iterating a null node throws NullPointerException.
		JsonNode jfields = node.get("children");
		logger.debug("fields: [{}]",jfields);
		List<ExportProfileField> fields = new ArrayList<ExportProfileField>();
		for(JsonNode jfield : jfields) {
			logger.trace("jnode: [{}]",jfield);			
			// Operations are stored as JSON text; a missing or empty entry is treated as the empty
			// array "[]".
			String soperations = jfield.get("operations") != null && !jfield.get("operations").asText().equals("") ? jfield.get("operations").asText() : "[]";

			logger.trace("soperations: [{}]",soperations);				
			
			// The field node, read as an ObjectNode, gets its operations replaced by the parsed
			// array before it is converted to ExportProfileField.
			ObjectNode oNode = mapper.convertValue(jfield, ObjectNode.class);
			ArrayNode operations = mapper.readValue(soperations, ArrayNode.class);
			oNode.set("operations", operations);
			ExportProfileField field = mapper.convertValue(oNode, ExportProfileField.class);
			fields.add(field);
		}
		profile.setFields(fields);		
		
		return profile;
	}

	public boolean isFileNameParametric() {
		return fileNameParametric;
	}

	public void setFileNameParametric(boolean fileNameParametric) {
		this.fileNameParametric = fileNameParametric;
	}
	
	/**
	 * Splits off fields whose field name is an ElaboratedFieldTypeEnum constant name: they are
	 * removed from this profile's list and returned keyed by constant. Other fields stay in place
	 * and in order, and a null or empty list gives an empty map.
	 */
	public Map<ElaboratedFieldTypeEnum,ExportProfileField> filterElaboratedFields() {
		Map<ElaboratedFieldTypeEnum,ExportProfileField> elaboratedFields = new HashMap<ElaboratedFieldTypeEnum,ExportProfileField>();

		if(!CollectionUtils.isEmpty(fields)) {
			// Walking backwards means remove(i) shifts only entries already visited. If two fields
			// name the same constant, both are removed and the map keeps the one with the lower
			// index, since it is put last.
			for(int i=fields.size()-1;i>=0;i--) {
				ExportProfileField field = fields.get(i);
				ElaboratedFieldTypeEnum e = null;
				try {
					// valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException for a null one; both land in the catch and leave the
					// field in the list.
					e = ElaboratedFieldTypeEnum.valueOf(field.getField());
					elaboratedFields.put(e, field);
					fields.remove(i);
				} catch(Exception ex) {
					//Field is not an elaborated field
				}
			}
		}

		return elaboratedFields;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
