package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour ParcelShopListMessage complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="ParcelShopListMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}ServiceBaseAPIMessage">
 *       &lt;sequence>
 *         &lt;element name="ParcelShopList" type="{http://www.garmevo.com}ArrayOfParcelShop" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParcelShopListMessage", propOrder = { "parcelShopList" })
public class ParcelShopListMessage extends ServiceBaseAPIMessage {

	// Absent and explicitly empty ParcelShopList are told apart here: a null field means the
	// element is not sent at all, while a JAXBElement wrapper carries the element name and
	// namespace that the marshaller writes.
	@XmlElementRef(name = "ParcelShopList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
	protected JAXBElement<ArrayOfParcelShop> parcelShopList;

	/**
	 * Obtient la valeur de la propriete parcelShopList.
	 * 
	 * @return possible object is {@link JAXBElement }{@code <}
	 *         {@link ArrayOfParcelShop }{@code >}
	 * 
	 */
	public JAXBElement<ArrayOfParcelShop> getParcelShopList() {
		return parcelShopList;
	}

	/**
	 * Definit la valeur de la propriete parcelShopList.
	 * 
	 * @param value
	 *            allowed object is {@link JAXBElement }{@code <}
	 *            {@link ArrayOfParcelShop }{@code >}
	 * 
	 */
	public void setParcelShopList(JAXBElement<ArrayOfParcelShop> value) {
		// The wrapper is stored as given; callers must build it with the ParcelShopList name in
		// the cdiscount namespace or the element will not match the schema.
		this.parcelShopList = value;
	}

}
