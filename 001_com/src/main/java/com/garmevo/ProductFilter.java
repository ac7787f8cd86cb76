package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour ProductFilter complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="ProductFilter">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CategoryCode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductFilter", propOrder = { "categoryCode" })
public class ProductFilter {

	// CategoryCode is the only filter criterion; leaving the field null sends no CategoryCode
	// element at all, which differs from sending a wrapper with an empty string.
	@XmlElementRef(name = "CategoryCode", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<String> categoryCode;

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
		// The wrapper is kept by reference, so later changes to its value through the same
		// JAXBElement are visible in this filter.
		this.categoryCode = value;
	}

}
