package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour ProductMatching complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="ProductMatching">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Color" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Comment" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Ean" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="MatchingStatus" type="{http://www.garmevo.com}ProductMatchingStatusEnum"/>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="SellerProductId" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="Size" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Sku" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductMatching", propOrder = { "color", "comment", "ean", "matchingStatus", "name",
		"sellerProductId", "size", "sku" })
public class ProductMatching {

	// Color, Comment and Size are optional and wrapped, while Ean, Name, SellerProductId and Sku
	// are required but nillable and held as plain strings.
	@XmlElementRef(name = "Color", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<String> color;
	@XmlElementRef(name = "Comment", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<String> comment;
	// Required and nillable means the element is always written; a null value is marshalled as
	// xsi:nil rather than omitted.
	@XmlElement(name = "Ean", required = true, nillable = true)
	protected String ean;
	// MatchingStatus is required but not nillable, so leaving it null yields a document that does
	// not meet the schema.
	@XmlElement(name = "MatchingStatus", required = true)
	@XmlSchemaType(name = "string")
	protected ProductMatchingStatusEnum matchingStatus;
	@XmlElement(name = "Name", required = true, nillable = true)
	protected String name;
	@XmlElement(name = "SellerProductId", required = true, nillable = true)
	protected String sellerProductId;
	@XmlElementRef(name = "Size", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<String> size;
	// Sku here is spelled Sku, unlike SKU in Product; the element names differ and must not be
	// unified.
	@XmlElement(name = "Sku", required = true, nillable = true)
	protected String sku;

	/**
	 * Obtient la valeur de la propriete color.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
	 * 
	 */
	public JAXBElement<String> getColor() {
		return color;
	}

	/**
	 * Definit la valeur de la propriete color.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setColor(JAXBElement<String> value) {
		this.color = value;
	}

	/**
	 * Obtient la valeur de la propriete comment.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
	 * 
	 */
	public JAXBElement<String> getComment() {
		return comment;
	}

	/**
	 * Definit la valeur de la propriete comment.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setComment(JAXBElement<String> value) {
		this.comment = value;
	}

	/**
	 * Obtient la valeur de la propriete ean.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEan() {
		return ean;
	}

	/**
	 * Definit la valeur de la propriete ean.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setEan(String value) {
		this.ean = value;
	}

	/**
	 * Obtient la valeur de la propriete matchingStatus.
	 * 
	 * @return possible object is {@link ProductMatchingStatusEnum }
	 * 
	 */
	public ProductMatchingStatusEnum getMatchingStatus() {
		return matchingStatus;
	}

	/**
	 * Definit la valeur de la propriete matchingStatus.
	 * 
	 * @param value
	 *            allowed object is {@link ProductMatchingStatusEnum }
	 * 
	 */
	public void setMatchingStatus(ProductMatchingStatusEnum value) {
		this.matchingStatus = value;
	}

	/**
	 * Obtient la valeur de la propriete name.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Definit la valeur de la propriete name.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Obtient la valeur de la propriete sellerProductId.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSellerProductId() {
		return sellerProductId;
	}

	/**
	 * Definit la valeur de la propriete sellerProductId.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSellerProductId(String value) {
		this.sellerProductId = value;
	}

	/**
	 * Obtient la valeur de la propriete size.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
	 * 
	 */
	public JAXBElement<String> getSize() {
		return size;
	}

	/**
	 * Definit la valeur de la propriete size.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setSize(JAXBElement<String> value) {
		this.size = value;
	}

	/**
	 * Obtient la valeur de la propriete sku.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSku() {
		return sku;
	}

	/**
	 * Definit la valeur de la propriete sku.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSku(String value) {
		this.sku = value;
	}

}
