/*
 * Country row with ISO codes, calling code, name, VAT rate, timestamps and a JSON object of
 * alternative names. alternative_name is transient and filled from JSON text by its setter. The
 * private writeObject and readObject hooks append it as one UTF string after the default fields
 * and read it back in the same order.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Loc_country implements MasterTable {
	private final static Logger logger = LoggerFactory.getLogger(Loc_country.class);

	private Long id = 0L;
	private String iso_alpha_2 = "";
	private String iso_alpha_3 = "";
	private String calling_code = "";
	private String name = "";
	private Date created = null;
	private Date modified = null;
	private Double vat = null;
	private transient ObjectNode alternative_name = null;


	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getIso_alpha_2() {
		return iso_alpha_2;
	}

	public void setIso_alpha_2(String iso_alpha_2) {
		this.iso_alpha_2 = iso_alpha_2;
	}

	public String getIso_alpha_3() {
		return iso_alpha_3;
	}

	public void setIso_alpha_3(String iso_alpha_3) {
		this.iso_alpha_3 = iso_alpha_3;
	}

	public String getCalling_code() {
		return calling_code;
	}

	public void setCalling_code(String calling_code) {
		this.calling_code = calling_code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public Double getVat() {
		return vat;
	}

	public void setVat(Double vat) {
		this.vat = vat;
	}

	public ObjectNode getAlternative_name() {
		if ( alternative_name == null )
			alternative_name = JsonNodeFactory.instance.objectNode();
		return alternative_name;
	}

	/**
	 * Blank text gives an empty object; unparsable text or a non-object root (for example "[1]",
	 * which fails the cast) is logged and raises IllegalArgumentException, leaving the field
	 * unchanged.
	 */
	public void setAlternative_name(String inSetting) {
		if ( StringUtils.isBlank( inSetting) ) {
			alternative_name = JsonNodeFactory.instance.objectNode();
			return;
		}
		try {
			ObjectMapper mapper = new ObjectMapper();
			alternative_name = (ObjectNode) mapper.readTree(inSetting);
		} catch ( Exception e ) {
			logger.warn("error during serialization for alternative_name {} : {}", getId() ,inSetting, e );
			throw new IllegalArgumentException();
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		ObjectMapper mapper = new ObjectMapper();
		// getAlternative_name guarantees at least "{}" is written; writeUTF caps the encoded
		// string at 65535 bytes and throws beyond that.
		out.writeUTF( mapper.writeValueAsString(getAlternative_name()));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		ObjectMapper mapper = new ObjectMapper();
		// Must read in the same order writeObject wrote; any root other than a JSON object is
		// rejected with IOException.
		JsonNode node = mapper.readTree(in.readUTF());
		if ( node.isObject() )
			alternative_name = (ObjectNode) node;
		else
			throw new IOException("malformed name field detected");
	}
}
