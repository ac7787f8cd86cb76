/*
 * Partner record with name, VAT and a PartnerSetting kept as a POJO. setSetting parses JSON text
 * into that POJO. getSetting converts it into a new ObjectNode on each call, so edits to the
 * returned node do not reach the partner; _settingAsPOJO gives the live object. Custom
 * serialization writes setting as JSON after the default fields.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.json.PartnerSetting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class Partner extends EntityBase implements Serializable, MasterTable {

	private String name;
	private transient PartnerSetting setting;
	private String vat;

	/**
	 * A new node is built on every call; if conversion throws, an empty object is returned
	 * instead.
	 */
	public ObjectNode getSetting() {
		if (setting == null) {
			setting = new PartnerSetting();
		}
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.convertValue(setting, ObjectNode.class);
		} catch (Exception ex) {
			return mapper.createObjectNode();
		}
	}

	/**
	 * Blank or unparsable text yields a default PartnerSetting, with nothing logged.
	 */
	public void setSetting(String inSetting) {
		if (StringUtils.isBlank(inSetting)) {
			setting = new PartnerSetting();
			return;
		}
		ObjectMapper mapper = new ObjectMapper();
		try {
			setting = mapper.readValue(inSetting, PartnerSetting.class);
		} catch (IOException e) {
			setting = new PartnerSetting();
		}

	}

	/**
	 * Ensures target is a non-null set before returning the stored object, so changes made by the
	 * caller persist.
	 */
	public PartnerSetting _settingAsPOJO() {
		if (setting == null) {
			setting = new PartnerSetting();
		}
		if (setting.getTarget() == null) {
			setting.setTarget(new HashSet<>());
		}
		return setting;
	}

	public void _settingAsPOJO(PartnerSetting setting) {
		this.setting = setting;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVat() {
		return vat;
	}

	public void setVat(String vat) {
		this.vat = vat;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		ObjectMapper mapper = new ObjectMapper();
		// Written after the default fields; readObject must read in this same order.
		out.writeUTF(mapper.writeValueAsString(getSetting()));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		ObjectMapper mapper = new ObjectMapper();
		setting = mapper.readValue(in.readUTF(), PartnerSetting.class);
	}

	/**
	 * True only when code, ignoring case, equals the constant here; null or blank code gives
	 * false.
	 */
	public static boolean checkPartnerESPRINET(String code) {
		return StringUtils.isNotBlank(code) && "ESPRINET".compareToIgnoreCase(code) == 0;
	}
}
