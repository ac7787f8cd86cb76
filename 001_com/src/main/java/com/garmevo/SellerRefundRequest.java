package com.garmevo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour SellerRefundRequest complex type.
 * <p>
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * <p>
 * <pre>
 * &lt;complexType name="SellerRefundRequest">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Mode" type="{http://www.garmevo.com}SellerRefundRequestMode"/>
 *         &lt;element name="Motive" type="{http://www.garmevo.com}RefundMotive"/>
 *         &lt;element name="RefundOrderLine" type="{http://www.garmevo.com}SellerRefundOrderLine" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SellerRefundRequest", propOrder = {"mode", "motive", "refundOrderLine"})
public class SellerRefundRequest {

    // Mode and Motive are required by the schema but mapped without required=true. A null value
    // omits the element from the output instead of failing.
    @XmlElement(name = "Mode")
    @XmlSchemaType(name = "string")
    protected SellerRefundRequestMode mode;
    @XmlElement(name = "Motive")
    @XmlSchemaType(name = "string")
    protected RefundMotive motive;
    // Required and nillable: a null line is marshalled as an xsi:nil element, never omitted.
    @XmlElement(name = "RefundOrderLine", required = true, nillable = true)
    protected SellerRefundOrderLine refundOrderLine;

    /**
     * Obtient la valeur de la propriété mode.
     *
     * @return possible object is
     * {@link SellerRefundRequestMode }
     */
    public SellerRefundRequestMode getMode() {
        // Null if unset or if the input held a string other than Claim or Retraction.
        return mode;
    }

    /**
     * Définit la valeur de la propriété mode.
     *
     * @param value allowed object is
     *              {@link SellerRefundRequestMode }
     */
    public void setMode(SellerRefundRequestMode value) {
        this.mode = value;
    }

    /**
     * Obtient la valeur de la propriété motive.
     *
     * @return possible object is
     * {@link RefundMotive }
     */
    public RefundMotive getMotive() {
        return motive;
    }

    /**
     * Définit la valeur de la propriété motive.
     *
     * @param value allowed object is
     *              {@link RefundMotive }
     */
    public void setMotive(RefundMotive value) {
        this.motive = value;
    }

    /**
     * Obtient la valeur de la propriété refundOrderLine.
     *
     * @return possible object is
     * {@link SellerRefundOrderLine }
     */
    public SellerRefundOrderLine getRefundOrderLine() {
        return refundOrderLine;
    }

    /**
     * Définit la valeur de la propriété refundOrderLine.
     *
     * @param value allowed object is
     *              {@link SellerRefundOrderLine }
     */
    public void setRefundOrderLine(SellerRefundOrderLine value) {
        this.refundOrderLine = value;
    }

}
