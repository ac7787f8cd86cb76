package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour ProductByIdentifier complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="ProductByIdentifier">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="BrandName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="CategoryCode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Color" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Ean" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ErrorMessage" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="FatherProductId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="HasError" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="ImageUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ProductType" type="{http://www.garmevo.com}ProductTypeEnum" minOccurs="0"/>
 *         &lt;element name="Size" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductByIdentifier", namespace = "http://www.garmevo.com/ProductByIdentifier", propOrder = {
		"brandName", "categoryCode", "color", "ean", "errorMessage", "fatherProductId", "hasError", "imageUrl",
		"name", "productType", "size" })
public class ProductByIdentifier {

	// Every element of this type lives in the ProductByIdentifier namespace, not the base
	// cdiscount namespace, so wrappers built with the wrong namespace will not be recognised.
	@XmlElementRef(name = "BrandName", namespace = "http://www.garmevo.com/ProductByIdentifier", type = JAXBElement.class, required = false)
	protected JAXBElement<String> brandName;
	@XmlElementRef(name = "CategoryCode", namespace = "http://www.garmevo.com/ProductByIdentifier", type = JAXBElement.class, required = false)
	protected JAXBElement<String> categoryCode;
	@XmlElementRef(name = "Color", namespace = "http://www.garmevo.com/ProductByIdentifier", type = JAXBElement.class, required = false)
	protected JAXBElement<String> color;
	// Ean is kept as a string, so leading zeros in a code are preserved exactly as received.
	@XmlElementRef(name = "Ean", namespace = "http://www.garmevo.com/ProductByIdentifier", type = JAXBElement.class, required = false)
	protected JAXBElement<String> ean;
	// ErrorMessage and HasError travel together per product; a response can report a failure for
	// one identifier while the others in the same list carry data.
	@XmlElementRef(name = "ErrorMessage", namespace = "http://www.garmevo.com/ProductByIdentifier", type = JAXBElement.class, required = false)
	protected JAXBElement<String> errorMessage;
	@XmlElementRef(name = "FatherProductId", namespace = "http://www.garmevo.com/ProductByIdentifier", type = JAXBElement.class, required = false)
	protected JAXBElement<String> fatherProductId;
	// HasError is a nullable Boolean; null means the element was absent and must not be read as
	// false without an explicit check.
	@XmlElement(name = "HasError")
	protected Boolean hasError;
	@XmlElementRef(name = "ImageUrl", namespace = "http://www.garmevo.com/ProductByIdentifier", type = JAXBElement.class, required = false)
	protected JAXBElement<String> imageUrl;
	@XmlElementRef(name = "Name", namespace = "http://www.garmevo.com/ProductByIdentifier", type = JAXBElement.class, required = false)
	protected JAXBElement<String> name;
	// Unlike Product, ProductType here is wrapped in a JAXBElement, so code moving values between
	// the two types must unwrap or wrap it.
	@XmlElementRef(name = "ProductType", namespace = "http://www.garmevo.com/ProductByIdentifier", type = JAXBElement.class, required = false)
	protected JAXBElement<ProductTypeEnum> productType;
	@XmlElementRef(name = "Size", namespace = "http://www.garmevo.com/ProductByIdentifier", type = JAXBElement.class, required = false)
	protected JAXBElement<String> size;

	/**
	 * Obtient la valeur de la propriete brandName.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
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
	 * Obtient la valeur de la propriete ean.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
	 * 
	 */
	public JAXBElement<String> getEan() {
		return ean;
	}

	/**
	 * Definit la valeur de la propriete ean.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setEan(JAXBElement<String> value) {
		this.ean = value;
	}

	/**
	 * Obtient la valeur de la propriete errorMessage.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
	 * 
	 */
	public JAXBElement<String> getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Definit la valeur de la propriete errorMessage.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setErrorMessage(JAXBElement<String> value) {
		this.errorMessage = value;
	}

	/**
	 * Obtient la valeur de la propriete fatherProductId.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
	 * 
	 */
	public JAXBElement<String> getFatherProductId() {
		return fatherProductId;
	}

	/**
	 * Definit la valeur de la propriete fatherProductId.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setFatherProductId(JAXBElement<String> value) {
		this.fatherProductId = value;
	}

	/**
	 * Obtient la valeur de la propriete hasError.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isHasError() {
		// Returns the boxed value; auto-unboxing a null result in a boolean context throws
		// NullPointerException.
		return hasError;
	}

	/**
	 * Definit la valeur de la propriete hasError.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setHasError(Boolean value) {
		this.hasError = value;
	}

	/**
	 * Obtient la valeur de la propriete imageUrl.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link String
	 *         }{@code >}
	 * 
	 */
	public JAXBElement<String> getImageUrl() {
		return imageUrl;
	}

	/**
	 * Definit la valeur de la propriete imageUrl.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link String
	 *            }{@code >}
	 * 
	 */
	public void setImageUrl(JAXBElement<String> value) {
		this.imageUrl = value;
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
	 * @return possible object is {@link JAXBElement }{@code <}
	 *         {@link ProductTypeEnum }{@code >}
	 * 
	 */
	public JAXBElement<ProductTypeEnum> getProductType() {
		return productType;
	}

	/**
	 * Definit la valeur de la propriete productType.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <}
	 *            {@link ProductTypeEnum }{@code >}
	 * 
	 */
	public void setProductType(JAXBElement<ProductTypeEnum> value) {
		this.productType = value;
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

}
