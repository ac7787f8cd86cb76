package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour ProductModel complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="ProductModel">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CategoryCode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Definition" type="{http://www.garmevo.com}ModelDefinition" minOccurs="0"/>
 *         &lt;element name="ModelId" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ProductXmlStructure" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="VariationValueList" type="{http://www.garmevo.com}ArrayOfVariationDescription" minOccurs="0"/>
 *         &lt;element name="Version" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductModel", propOrder = { "categoryCode", "definition", "modelId", "name", "productXmlStructure",
		"variationValueList", "version" })
public class ProductModel {

	// Most elements are optional wrapped values; only ModelId is a plain nullable Integer.
	@XmlElementRef(name = "CategoryCode", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<String> categoryCode;
	// Definition holds a nested ModelDefinition object, not text, so it is marshalled as a child
	// element structure.
	@XmlElementRef(name = "Definition", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<ModelDefinition> definition;
	// ModelId maps xs:int; null means absent, and unboxing it without a check throws
	// NullPointerException.
	@XmlElement(name = "ModelId")
	protected Integer modelId;
	@XmlElementRef(name = "Name", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<String> name;
	// ProductXmlStructure is carried as a string, so any XML inside it is escaped as text rather
	// than parsed as child elements.
	@XmlElementRef(name = "ProductXmlStructure", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<String> productXmlStructure;
	// VariationValueList may be absent for a model with no variations; check the wrapper before
	// reading its value.
	@XmlElementRef(name = "VariationValueList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<ArrayOfVariationDescription> variationValueList;
	// Version is text, not a number, so versions must be compared as strings here.
	@XmlElementRef(name = "Version", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<String> version;

	/**
	 * Obtient la valeur de la propriete categoryCode.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
	 * 
	 */
	public JAXBElement<String> getCategoryCode() {
		return categoryCode;
	}

	/**
	 * Definit la valeur de la propriete categoryCode.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setCategoryCode(JAXBElement<String> value) {
		this.categoryCode = value;
	}

	/**
	 * Obtient la valeur de la propriete definition.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <}
	 *         {@link ModelDefinition }{@code >}
	 * 
	 */
	public JAXBElement<ModelDefinition> getDefinition() {
		// Returns the wrapper itself; the model definition is reached through its getValue and may
		// be nil even when the wrapper is present.
		return definition;
	}

	/**
	 * Definit la valeur de la propriete definition.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <}
	 *            {@link ModelDefinition }{@code >}
	 * 
	 */
	public void setDefinition(JAXBElement<ModelDefinition> value) {
		this.definition = value;
	}

	/**
	 * Obtient la valeur de la propriete modelId.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getModelId() {
		return modelId;
	}

	/**
	 * Definit la valeur de la propriete modelId.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setModelId(Integer value) {
		this.modelId = value;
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
	 * Obtient la valeur de la propriete productXmlStructure.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
	 * 
	 */
	public JAXBElement<String> getProductXmlStructure() {
		return productXmlStructure;
	}

	/**
	 * Definit la valeur de la propriete productXmlStructure.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setProductXmlStructure(JAXBElement<String> value) {
		this.productXmlStructure = value;
	}

	/**
	 * Obtient la valeur de la propriete variationValueList.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link
	 *         ArrayOfVariationDescription }{@code >}
	 * 
	 */
	public JAXBElement<ArrayOfVariationDescription> getVariationValueList() {
		return variationValueList;
	}

	/**
	 * Definit la valeur de la propriete variationValueList.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link
	 *            ArrayOfVariationDescription }{@code >}
	 * 
	 */
	public void setVariationValueList(JAXBElement<ArrayOfVariationDescription> value) {
		this.variationValueList = value;
	}

	/**
	 * Obtient la valeur de la propriete version.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
	 * 
	 */
	public JAXBElement<String> getVersion() {
		return version;
	}

	/**
	 * Definit la valeur de la propriete version.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setVersion(JAXBElement<String> value) {
		this.version = value;
	}

}
