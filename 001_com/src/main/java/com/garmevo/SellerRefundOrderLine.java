package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour SellerRefundOrderLine complex type.
 * <p>
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * <p>
 * <pre>
 * &lt;complexType name="SellerRefundOrderLine">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Ean" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="RefundShippingCharges" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="SellerProductId" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SellerRefundOrderLine", propOrder = {"ean", "refundShippingCharges", "sellerProductId"})
public class SellerRefundOrderLine {

    // Ean and RefundShippingCharges are optional and wrapped. SellerProductId is required and
    // nillable, so it is a plain String instead.
    @XmlElementRef(name = "Ean", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ean;
    // The Boolean is wrapped, so three states are possible: absent (null field), nil (null value),
    // or a true or false value.
    @XmlElementRef(name = "RefundShippingCharges", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Boolean> refundShippingCharges;
    // Required and nillable: when the field is null, JAXB writes the element with xsi:nil rather
    // than omitting it, so the element is always present in the output.
    @XmlElement(name = "SellerProductId", required = true, nillable = true)
    protected String sellerProductId;

    /**
     * Obtient la valeur de la propriété ean.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getEan() {
        return ean;
    }

    /**
     * Définit la valeur de la propriété ean.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setEan(JAXBElement<String> value) {
        this.ean = value;
    }

    /**
     * Obtient la valeur de la propriété refundShippingCharges.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link Boolean }{@code >}
     */
    public JAXBElement<Boolean> getRefundShippingCharges() {
        return refundShippingCharges;
    }

    /**
     * Définit la valeur de la propriété refundShippingCharges.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link Boolean }{@code >}
     */
    public void setRefundShippingCharges(JAXBElement<Boolean> value) {
        this.refundShippingCharges = value;
    }

    /**
     * Obtient la valeur de la propriété sellerProductId.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSellerProductId() {
        // A null here can mean either an explicit nil in the XML or no value set.
        return sellerProductId;
    }

    /**
     * Définit la valeur de la propriété sellerProductId.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSellerProductId(String value) {
        this.sellerProductId = value;
    }

}
