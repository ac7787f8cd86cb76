/*
 * A pair of tag group and tag value, read from "GrupoTag" and "Tag", with value equality so equal
 * pairs match in sets and as map keys.
 */
package com.veldeza.supplier.novaengel.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class Tags {
	
	private String grupoTag;
	private String tag;
	
	/**
	 * The no-argument constructor lets Jackson create the instance before setting fields directly.
	 */
	public Tags() {			
	}
	

	public Tags(String grupoTag, String tag) {
		this.grupoTag = grupoTag;
		this.tag = tag;
	}



	public String getGrupoTag() {
		return grupoTag;
	}

	public String getTag() {
		return tag;
	}

	public static Tags of(String grupoTag, String tag) {
		return new Tags(grupoTag, tag);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj==null) {
			return false;
		}
		if (obj==this) {
			return true;
		}
		// instanceof also accepts subclasses, and both fields are compared null-safely with
		// Objects.equals.
		if (!(obj instanceof Tags)) {
			return false;
		}
		Tags ext = Tags.class.cast(obj);
		return Objects.equals(grupoTag,ext.grupoTag)&&Objects.equals(tag,ext.tag); 
	}
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal tags always share a hash.
		return Objects.hash(grupoTag,tag);
	}
	
}
