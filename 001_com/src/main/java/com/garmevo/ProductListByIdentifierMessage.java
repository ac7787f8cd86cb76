package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour ProductListByIdentifierMessage complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="ProductListByIdentifierMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}ServiceBaseAPIMessage">
 *       &lt;sequence>
 *         &lt;element name="ProductListByIdentifier" type="{http://www.garmevo.com/ProductByIdentifier}ArrayOfProductByIdentifier" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductListByIdentifierMessage", namespace = "http://www.garmevo.com/ProductByIdentifier", propOrder = { "productListByIdentifier" })
public class ProductListByIdentifierMessage extends ServiceBaseAPIMessage {

	// The element and this type are in the ProductByIdentifier namespace, while the inherited base
	// fields keep their own namespace.
	@XmlElementRef(name = "ProductListByIdentifier", namespace = "http://www.garmevo.com/ProductByIdentifier", type = JAXBElement.class, required = false)
	protected JAXBElement<ArrayOfProductByIdentifier> productListByIdentifier;

	/**
	 * Obtient la valeur de la propriete productListByIdentifier.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <} {@link
	 *         ArrayOfProductByIdentifier }{@code >}
	 * 
	 */
	public JAXBElement<ArrayOfProductByIdentifier> getProductListByIdentifier() {
		return productListByIdentifier;
	}

	/**
	 * Definit la valeur de la propriete productListByIdentifier.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <} {@link
	 *            ArrayOfProductByIdentifier }{@code >}
	 * 
	 */
	public void setProductListByIdentifier(JAXBElement<ArrayOfProductByIdentifier> value) {
		this.productListByIdentifier = value;
	}

}
