package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.json.SrServiceProfileSetting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * Link row between a service and a profile. The setting is held as a POJO and kept out of default
 * serialization; writeObject and readObject carry it as a JSON string instead.
 */
public class Sr_service_profile extends EntityBase implements Serializable, MasterTable{
 
	private Long    sr_service;
	private Long    profile;
	public enum RequiredType {
		mandatory,
		optional;
	}
	
	private RequiredType required=RequiredType.mandatory;
	
	/**
	 * Transient so default serialization skips it; the custom writeObject/readObject handle it.
	 */
	private transient SrServiceProfileSetting setting;
	
	/**
	 * Get Object Value for {@link #setting }
	 *
	 * @return ObjectNode or create new one
	 */
	public ObjectNode getSetting() {
		if (setting == null){
			setting = new SrServiceProfileSetting();
		}
		ObjectMapper mapper = new ObjectMapper();
		try {
			return  mapper.convertValue(setting,ObjectNode.class);
		} catch (Exception ex) {
			return mapper.createObjectNode();
		}
	}

	/**
	  * transform inSetting (JSON string) in the Object Value for {@link #setting }
	 * @param inSetting
	 */
	public void setSetting(String inSetting) {
		// Blank input, including whitespace only, resets to a default setting instead of failing.
		if (StringUtils.isBlank(inSetting)){
			setting= new SrServiceProfileSetting();
			return;
		}	
		// parse inSetting into the setting object
		ObjectMapper mapper = new ObjectMapper();
		try {
			setting=mapper.readValue(inSetting, SrServiceProfileSetting.class);
		} catch (IOException e) {
			// Unparseable JSON silently becomes a default setting, discarding the input.
			setting=new SrServiceProfileSetting();
		}
	}
	
	/**
	 * Initialize setting if missing and get reference to it
	 */
	public SrServiceProfileSetting _settingAsPOJO() {
		if (setting == null){
			setting = new SrServiceProfileSetting();
		}
		return setting;
	}
	
	/**
	 * Set new Setting as Object
	 * 
	 */
	public void _settingAsPOJO(SrServiceProfileSetting setting) {
		this.setting = setting;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Field order matters: default fields first, then the setting JSON, matching the read
		// order in readObject.
		out.defaultWriteObject();
		ObjectMapper mapper = new ObjectMapper();
		// writeUTF fails with UTFDataFormatException when the encoded JSON is over 65535 bytes.
		out.writeUTF(mapper.writeValueAsString(getSetting()));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();		
		ObjectMapper mapper = new ObjectMapper();		
		// Unlike setSetting, parse errors here propagate as IOException instead of falling back to
		// defaults.
		setting=mapper.readValue(in.readUTF(), SrServiceProfileSetting.class);
	}


	/**
	 * Get value of {@link #sr_service }
	 *
	 * @return value of {@link #sr_service }
	 */
	public Long getSr_service() {
		return sr_service;
	}

	/**
	 * Set Value for {@link #sr_service }
	 *
	 * @param value to be set
	 */
	public void setSr_service(Long sr_service) {
		this.sr_service = sr_service;
	}

	/**
	 * Get value of {@link #profile }
	 *
	 * @return value of {@link #profile }
	 */
	public Long getProfile() {
		return profile;
	}

	/**
	 * Set Value for {@link #profile }
	 *
	 * @param value to be set
	 */
	public void setProfile(Long profile) {
		this.profile = profile;
	}

	/**
	 * Get value of {@link #required }
	 *
	 * @return value of {@link #required }
	 */
	public RequiredType getRequired() {
		return required;
	}

	/**
	 * Set Value for {@link #required }
	 *
	 * @param value to be set
	 */
	public void setRequired(RequiredType required) {
		this.required = required;
	}
}
