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
 * Classe Java pour Product complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="Product">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="BrandName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="EANList" type="{http://www.garmevo.com}ArrayOfstring" minOccurs="0"/>
 *         &lt;element name="ISBN" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ProductType" type="{http://www.garmevo.com}ProductTypeEnum" minOccurs="0"/>
 *         &lt;element name="SKU" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Product", propOrder = { "brandName", "eanList", "isbn", "name", "productType", "sku" })
public class Product {

	// Optional string elements use JAXBElement so that an absent element (null field) can be
	// distinguished from one present with nil or empty content.
	@XmlElementRef(name = "BrandName", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<String> brandName;
	// EANList wraps an ArrayOfstring, so one product can carry several EAN codes under a single
	// optional element.
	@XmlElementRef(name = "EANList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<ArrayOfstring> eanList;
	@XmlElementRef(name = "ISBN", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<String> isbn;
	@XmlElementRef(name = "Name", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<String> name;
	// ProductType alone is a plain enum field, so it can only be absent or set; it cannot be sent
	// as a present-but-nil element the way the wrapped fields can.
	@XmlElement(name = "ProductType")
	@XmlSchemaType(name = "string")
	protected ProductTypeEnum productType;
	// Fields are marshalled in the propOrder sequence, not declaration order; renaming a field
	// requires updating propOrder to keep the schema sequence.
	@XmlElementRef(name = "SKU", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<String> sku;

	/**
	 * Obtient la valeur de la propriete brandName.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <}
	 *         {@link String }{@code >}
	 * 
	 */
	public JAXBElement<String> getBrandName() {
		return brandName;
	}

	/**
	 * Definit la valeur de la propriete brandName.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setBrandName(JAXBElement<String> value) {
		this.brandName = value;
	}

	/**
	 * Obtient la valeur de la propriete eanList.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link
	 *         ArrayOfstring }{@code >}
	 * 
	 */
	public JAXBElement<ArrayOfstring> getEANList() {
		// The accessor is named getEANList while the field is eanList; field access type means
		// JAXB binds the field, so renaming the getter does not change the XML.
		return eanList;
	}

	/**
	 * Definit la valeur de la propriete eanList.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link
	 *            ArrayOfstring }{@code >}
	 * 
	 */
	public void setEANList(JAXBElement<ArrayOfstring> value) {
		this.eanList = value;
	}

	/**
	 * Obtient la valeur de la propriete isbn.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
	 * 
	 */
	public JAXBElement<String> getISBN() {
		return isbn;
	}

	/**
	 * Definit la valeur de la propriete isbn.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setISBN(JAXBElement<String> value) {
		this.isbn = value;
	}

	/**
	 * Obtient la valeur de la propriete name.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
	 * 
	 */
	public JAXBElement<String> getName() {
		return name;
	}

	/**
	 * Definit la valeur de la propriete name.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setName(JAXBElement<String> value) {
		this.name = value;
	}

	/**
	 * Obtient la valeur de la propriete productType.
	 * 
	 * @return possible object is {@link ProductTypeEnum }
	 * 
	 */
	public ProductTypeEnum getProductType() {
		return productType;
	}

	/**
	 * Definit la valeur de la propriete productType.
	 * 
	 * @param value
	 *            allowed object is {@link ProductTypeEnum }
	 * 
	 */
	public void setProductType(ProductTypeEnum value) {
		this.productType = value;
	}

	/**
	 * Obtient la valeur de la propriete sku.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
	 * 
	 */
	public JAXBElement<String> getSKU() {
		return sku;
	}

	/**
	 * Definit la valeur de la propriete sku.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setSKU(JAXBElement<String> value) {
		this.sku = value;
	}

}
