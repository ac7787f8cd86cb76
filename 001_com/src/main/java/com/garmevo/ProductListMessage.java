package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour ProductListMessage complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="ProductListMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}ServiceBaseAPIMessage">
 *       &lt;sequence>
 *         &lt;element name="ProductList" type="{http://www.garmevo.com}ArrayOfProduct" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductListMessage", propOrder = { "productList" })
public class ProductListMessage extends ServiceBaseAPIMessage {

	// An absent ProductList (null field) is distinct from a list element that is present but
	// empty.
	@XmlElementRef(name = "ProductList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<ArrayOfProduct> productList;

	/**
	 * Obtient la valeur de la propriete productList.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <}
	 *         {@link ArrayOfProduct }{@code >}
	 * 
	 */
	public JAXBElement<ArrayOfProduct> getProductList() {
		return productList;
	}

	/**
	 * Definit la valeur de la propriete productList.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <}
	 *            {@link ArrayOfProduct }{@code >}
	 * 
	 */
	public void setProductList(JAXBElement<ArrayOfProduct> value) {
		this.productList = value;
	}

}
