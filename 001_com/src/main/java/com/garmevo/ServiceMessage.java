package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour ServiceMessage complex type.
 * <p>
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * <p>
 * <pre>
 * &lt;complexType name="ServiceMessage">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ErrorMessage" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="OperationSuccess" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceMessage", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", propOrder = {"errorMessage", "operationSuccess"})
@XmlSeeAlso({ParcelActionResult.class, SellerRefundResultMessage.class, SellerRefundResult.class, RefundInformationMessage.class, ServiceBaseAPIMessage.class})
public class ServiceMessage {

    // The namespace here differs from the com.garmevo one used by the subtypes. It must match
    // the declaring type, or the element will not be recognised.
    @XmlElementRef(name = "ErrorMessage", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", type = JAXBElement.class, required = false)
    protected JAXBElement<String> errorMessage;
    // A Boolean rather than a boolean, so null means OperationSuccess was absent from the input,
    // which is distinct from false.
    @XmlElement(name = "OperationSuccess")
    protected Boolean operationSuccess;

    /**
     * Obtient la valeur de la propriété errorMessage.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getErrorMessage() {
        return errorMessage;
    }

    /**
     * Définit la valeur de la propriété errorMessage.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setErrorMessage(JAXBElement<String> value) {
        this.errorMessage = value;
    }

    /**
     * Obtient la valeur de la propriété operationSuccess.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public Boolean isOperationSuccess() {
        // Returns a nullable Boolean, so unboxing it in a condition throws NullPointerException
        // when the element was absent.
        return operationSuccess;
    }

    /**
     * Définit la valeur de la propriété operationSuccess.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setOperationSuccess(Boolean value) {
        this.operationSuccess = value;
    }

}
