package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour ProductMatchingFileMessage complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="ProductMatchingFileMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}ServiceBaseAPIMessage">
 *       &lt;sequence>
 *         &lt;element name="PackageId" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="ProductMatchingList" type="{http://www.garmevo.com}ArrayOfProductMatching" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductMatchingFileMessage", propOrder = { "packageId", "productMatchingList" })
public class ProductMatchingFileMessage extends ServiceBaseAPIMessage {

	// PackageId is optional on this message; null means no package id was returned.
	@XmlElement(name = "PackageId")
	protected Long packageId;
	// Each ProductMatching in the list carries its own MatchingStatus, so the package result is
	// read per item.
	@XmlElementRef(name = "ProductMatchingList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<ArrayOfProductMatching> productMatchingList;

	/**
	 * Obtient la valeur de la propriete packageId.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getPackageId() {
		return packageId;
	}

	/**
	 * Definit la valeur de la propriete packageId.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setPackageId(Long value) {
		this.packageId = value;
	}

	/**
	 * Obtient la valeur de la propriete productMatchingList.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link
	 *         ArrayOfProductMatching }{@code >}
	 * 
	 */
	public JAXBElement<ArrayOfProductMatching> getProductMatchingList() {
		return productMatchingList;
	}

	/**
	 * Definit la valeur de la propriete productMatchingList.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link
	 *            ArrayOfProductMatching }{@code >}
	 * 
	 */
	public void setProductMatchingList(JAXBElement<ArrayOfProductMatching> value) {
		this.productMatchingList = value;
	}

}
