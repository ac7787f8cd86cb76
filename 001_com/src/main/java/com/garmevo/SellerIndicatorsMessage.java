package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour SellerIndicatorsMessage complex type.
 * <p>
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * <p>
 * <pre>
 * &lt;complexType name="SellerIndicatorsMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}ServiceBaseAPIMessage">
 *       &lt;sequence>
 *         &lt;element name="SellerIndicators" type="{http://www.garmevo.com}ArrayOfSellerIndicator" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SellerIndicatorsMessage", propOrder = {"sellerIndicators"})
public class SellerIndicatorsMessage
        extends ServiceBaseAPIMessage {

    // The list is optional. A null field means no SellerIndicators element, while a present
    // wrapper may still hold an empty ArrayOfSellerIndicator.
    @XmlElementRef(name = "SellerIndicators", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfSellerIndicator> sellerIndicators;

    /**
     * Obtient la valeur de la propriété sellerIndicators.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link ArrayOfSellerIndicator }{@code >}
     */
    public JAXBElement<ArrayOfSellerIndicator> getSellerIndicators() {
        // Callers must check the wrapper before calling getValue(). The base class fields
        // (ErrorList, OperationSuccess) carry the outcome of the call.
        return sellerIndicators;
    }

    /**
     * Définit la valeur de la propriété sellerIndicators.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link ArrayOfSellerIndicator }{@code >}
     */
    public void setSellerIndicators(JAXBElement<ArrayOfSellerIndicator> value) {
        this.sellerIndicators = value;
    }

}
