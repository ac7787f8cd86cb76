package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour SellerMessage complex type.
 * <p>
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * <p>
 * <pre>
 * &lt;complexType name="SellerMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}ServiceBaseAPIMessage">
 *       &lt;sequence>
 *         &lt;element name="DeliveryModes" type="{http://www.garmevo.com}ArrayOfDeliveryModeInformation" minOccurs="0"/>
 *         &lt;element name="OfferPoolList" type="{http://www.garmevo.com}ArrayOfOfferPool" minOccurs="0"/>
 *         &lt;element name="Seller" type="{http://www.garmevo.com}Seller" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SellerMessage", propOrder = {"deliveryModes", "offerPoolList", "seller"})
public class SellerMessage
        extends ServiceBaseAPIMessage {

    // All three payloads are optional, so a response may carry any subset of them. Each one must
    // be null-checked separately.
    @XmlElementRef(name = "DeliveryModes", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfDeliveryModeInformation> deliveryModes;
    @XmlElementRef(name = "OfferPoolList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfOfferPool> offerPoolList;
    // The Seller payload is wrapped. An absent Seller leaves this field null, so the caller needs
    // no further lookup to detect it.
    @XmlElementRef(name = "Seller", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Seller> seller;

    /**
     * Obtient la valeur de la propriété deliveryModes.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link ArrayOfDeliveryModeInformation }{@code >}
     */
    public JAXBElement<ArrayOfDeliveryModeInformation> getDeliveryModes() {
        // May be null even on success. Check isOperationSuccess and getErrorList from the base
        // classes before relying on the payload.
        return deliveryModes;
    }

    /**
     * Définit la valeur de la propriété deliveryModes.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link ArrayOfDeliveryModeInformation }{@code >}
     */
    public void setDeliveryModes(JAXBElement<ArrayOfDeliveryModeInformation> value) {
        this.deliveryModes = value;
    }

    /**
     * Obtient la valeur de la propriété offerPoolList.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link ArrayOfOfferPool }{@code >}
     */
    public JAXBElement<ArrayOfOfferPool> getOfferPoolList() {
        return offerPoolList;
    }

    /**
     * Définit la valeur de la propriété offerPoolList.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link ArrayOfOfferPool }{@code >}
     */
    public void setOfferPoolList(JAXBElement<ArrayOfOfferPool> value) {
        this.offerPoolList = value;
    }

    /**
     * Obtient la valeur de la propriété seller.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link Seller }{@code >}
     */
    public JAXBElement<Seller> getSeller() {
        // Returns null when Seller was absent. Unwrap it with getValue(), which is null when the
        // element was sent as nil.
        return seller;
    }

    /**
     * Définit la valeur de la propriété seller.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link Seller }{@code >}
     */
    public void setSeller(JAXBElement<Seller> value) {
        this.seller = value;
    }

}
