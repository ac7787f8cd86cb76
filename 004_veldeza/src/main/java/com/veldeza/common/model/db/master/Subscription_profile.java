package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.json.SubscriptionProfileSetting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * Subscription profile master row; setting is serialized as JSON the same way as in
 * Sr_service_profile.
 */
public class Subscription_profile extends EntityBase implements Serializable, MasterTable{
 
	private String code;
	private String description;
	
	public enum ActiveEnum {
		active(1), notActive(0);

		private final int value;

		private ActiveEnum(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Stored as an Integer, 1 for active and 0 for notActive, not as the enum.
	 */
	private Integer    active=ActiveEnum.active.getValue();
	private transient SubscriptionProfileSetting setting;
	
	
    /**
     * Get Object Value for {@link #setting }
     *
     * @return ObjectNode or create new one
     */
	public ObjectNode getSetting() {
    	if (setting == null){
    		setting = new SubscriptionProfileSetting();
    	}
		ObjectMapper mapper = new ObjectMapper();
		try {
			// A fresh copy each call; changes to the returned node are not written back.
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
    	if (StringUtils.isBlank(inSetting)){
    		setting= new SubscriptionProfileSetting();
    		return;
    	}	
    	// parse inSetting into the setting object
		ObjectMapper mapper = new ObjectMapper();
		try {
			// On an IOException the input is discarded and a default setting is used.
			setting=mapper.readValue(inSetting, SubscriptionProfileSetting.class);
		} catch (IOException e) {
			setting= new SubscriptionProfileSetting();
		}
	}
	
    /**
 	 * Initialize setting if missing and get reference to it
     */
	public SubscriptionProfileSetting _settingAsPOJO() {
		if (setting == null){
			setting = new SubscriptionProfileSetting();
		}
		return setting;
	}
	
	/**
	 * Set new Setting as Object
	 * 
	 */
	public void _settingAsPOJO(SubscriptionProfileSetting setting) {
		this.setting = setting;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		ObjectMapper mapper = new ObjectMapper();
		// Must stay paired with readObject: defaults first, then one UTF string, limited to 65535
		// encoded bytes.
		out.writeUTF(mapper.writeValueAsString(getSetting()));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();		
		ObjectMapper mapper = new ObjectMapper();		
		// Malformed JSON in the stream throws here, whereas setSetting falls back to a default.
		setting=mapper.readValue(in.readUTF(), SubscriptionProfileSetting.class);
	}

	
	/**
	 * Get value of {@link #code }
	 *
	 * @return value of {@link #code }
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Set Value for {@link #code }
	 *
	 * @param value to be set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Get value of {@link #description }
	 *
	 * @return value of {@link #description }
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set Value for {@link #description }
	 *
	 * @param value to be set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get value of {@link #active }
	 *
	 * @return value of {@link #active }
	 */
	public Integer getActive() {
		return active;
	}

	/**
	 * Set Value for {@link #active }
	 *
	 * @param value to be set
	 */
	public void setActive(Integer active) {
		this.active = active;
	}

	/**
	 * Set Value for {@link #setting}
	 *
	 * @param value to be set
	 */
	public void setSetting(SubscriptionProfileSetting setting) {
		this.setting = setting;
	}
	
	/**
	 * Check if profile is EWC
	 */
	public static boolean checkProfileEWC(String code) {
		// Case-insensitive match, so "ewc" and "Ewc" both return true; null or blank return false.
		if (StringUtils.isNotBlank(code) && "EWC".compareToIgnoreCase(code) == 0)
			return true;
		return false;
	}

}
