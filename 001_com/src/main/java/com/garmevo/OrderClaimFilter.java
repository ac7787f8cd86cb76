package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour OrderClaimFilter complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="OrderClaimFilter">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}OrderQuestionFilter">
 *       &lt;sequence>
 *         &lt;element name="OnlyWithMessageFromCdsCustomerService" type="{http://schemas.microsoft.com/2003/10/Serialization/}boolean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrderClaimFilter", propOrder = {
    "onlyWithMessageFromCdsCustomerService"
})
public class OrderClaimFilter
    extends OrderQuestionFilter
{

    // The flag is wrapped in a JAXBElement so that three states stay apart: a null field omits the
    // element, a JAXBElement marked nil sends an explicit nil, and a wrapped Boolean sends a
    // value. The element name and namespace must match a factory method registered for this type.
    @XmlElementRef(name = "OnlyWithMessageFromCdsCustomerService", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Boolean> onlyWithMessageFromCdsCustomerService;

    /**
     * Obtient la valeur de la propriété onlyWithMessageFromCdsCustomerService.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Boolean }{@code >}
     *     
     */
    public JAXBElement<Boolean> getOnlyWithMessageFromCdsCustomerService() {
        // A null return means the element was absent; the caller still has to check isNil and
        // getValue separately.
        return onlyWithMessageFromCdsCustomerService;
    }

    /**
     * Définit la valeur de la propriété onlyWithMessageFromCdsCustomerService.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Boolean }{@code >}
     *     
     */
    public void setOnlyWithMessageFromCdsCustomerService(JAXBElement<Boolean> value) {
        // The caller builds the wrapper, normally through the package's object factory, so that
        // the name and namespace match the annotation.
        this.onlyWithMessageFromCdsCustomerService = value;
    }

}
