package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour anonymous complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="CreateRefundVoucherResult" type="{}CreateRefundVoucherMessage" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createRefundVoucherResult"
})
@XmlRootElement(name = "CreateRefundVoucherResponse")
public class CreateRefundVoucherResponse {

    // The result is optional, so a response without it leaves this field null; callers must check
    // for null before reading the message inside.
    @XmlElementRef(name = "CreateRefundVoucherResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<CreateRefundVoucherMessage> createRefundVoucherResult;

    /**
     * Obtient la valeur de la propriété createRefundVoucherResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link CreateRefundVoucherMessage }{@code >}
     *     
     */
    public JAXBElement<CreateRefundVoucherMessage> getCreateRefundVoucherResult() {
        return createRefundVoucherResult;
    }

    /**
     * Définit la valeur de la propriété createRefundVoucherResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link CreateRefundVoucherMessage }{@code >}
     *     
     */
    public void setCreateRefundVoucherResult(JAXBElement<CreateRefundVoucherMessage> value) {
        // A null value drops the result element from the marshalled response.
        this.createRefundVoucherResult = value;
    }

}
