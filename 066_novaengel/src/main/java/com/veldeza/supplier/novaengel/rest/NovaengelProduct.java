/*
 * Maps one catalogue product from the supplier's JSON and adds descriptive, tax, size, date and
 * tag data to the id, price and stock it inherits. Jackson fills fields directly and derives each
 * JSON key by upper-casing the field's first letter. getReference builds a supplier-side reference
 * by stripping the brand prefix from the item id.
 */
package com.veldeza.supplier.novaengel.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Unknown JSON keys are ignored, fields are bound without setters, and for example itemId is read
 * from "ItemId".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class NovaengelProduct extends NovaengelStockProduct {

	/**
	 * An explicit name is needed because the naming strategy alone would expect "Eans" rather than
	 * "EANs".
	 */
	@JsonProperty("EANs")
	private List<String> eans;
	private String description;
	private String setContent;
	/**
	 * As with EANs, the strategy would otherwise look for "Pvr".
	 */
	@JsonProperty("PVR")
	private BigDecimal pvr;
	private Integer brandId;
	private String brandName;
	private String gender;
	private List<String> families;
	private BigDecimal kgs;
	private Integer ancho;
	private Integer alto;
	private Integer fondo;
	
	/**
	 * Without this the strategy would look for "Iva".
	 */
	@JsonProperty("IVA")
	private BigDecimal iva;
	/**
	 * LocalDateDeserializer with no pattern reads ISO dates such as "2020-01-31", so another
	 * format fails the whole product list.
	 */
	@JsonDeserialize(using = LocalDateDeserializer.class)
	@JsonSerialize(using = LocalDateSerializer.class)
	private LocalDate fecha;
	private String contenido;
	private String gama;
	private String itemId;
	private List<ProductProperties> properties;
	private List<Tags> tags;
	/**
	 * A primitive, so a product without "EsOferta" reads as false rather than null.
	 */
	private boolean esOferta;
	@JsonDeserialize(using = LocalDateDeserializer.class)
	@JsonSerialize(using = LocalDateSerializer.class)	
	private LocalDate fechaFinalOferta;
	
	public List<String> getEans() {
		return eans;
	}
	public String getDescription() {
		return description;
	}
	public String getSetContent() {
		return setContent;
	}
	public BigDecimal getPvr() {
		return pvr;
	}
	public Integer getBrandId() {
		return brandId;
	}
	public String getBrandName() {
		return brandName;
	}
	public String getGender() {
		return gender;
	}
	public List<String> getFamilies() {
		return families;
	}
	public BigDecimal getKgs() {
		return kgs;
	}
	public Integer getAncho() {
		return ancho;
	}
	public Integer getAlto() {
		return alto;
	}
	public Integer getFondo() {
		return fondo;
	}
	public BigDecimal getIva() {
		return iva;
	}
	public LocalDate getFecha() {
		return fecha;
	}
	public String getContenido() {
		return contenido;
	}
	public String getGama() {
		return gama;
	}
	public String getItemId() {
		return itemId;
	}
	public List<ProductProperties> getProperties() {
		return properties;
	}
	public List<Tags> getTags() {
		return tags;
	}
	
	public boolean isEsOferta() {
		return esOferta;
	}
	public LocalDate getFechaFinalOferta() {
		return fechaFinalOferta;
	}	
	/**
	 * Removes every occurrence of the brand id followed by a dash, not only a leading one: itemId
	 * "45-X1" with brandId 45 gives "X1". A null brandId makes the search text "null-", and itemId
	 * must not be null.
	 */
	public String getReference() {
		return getItemId().replace(getBrandId()+"-", "");
	}
}
