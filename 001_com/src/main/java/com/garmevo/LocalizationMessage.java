package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Localization settings in the shared framework namespace; element order follows propOrder and
 * must match the schema sequence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LocalizationMessage", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", propOrder = {
    "country",
    "cultureName",
    "currency",
    "decimalPosition",
    "language"
})
public class LocalizationMessage {

    // Omitted when null; enum written by its schema string value.
    @XmlElement(name = "Country")
    @XmlSchemaType(name = "string")
    protected Country country;
    // Optional and nillable, hence the JAXBElement wrapper; null field leaves CultureName out.
    @XmlElementRef(name = "CultureName", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", type = JAXBElement.class, required = false)
    protected JAXBElement<String> cultureName;
    // Plain enum element; a null currency is omitted rather than sent as nil.
    @XmlElement(name = "Currency")
    @XmlSchemaType(name = "string")
    protected Currency currency;
    // Boxed Integer inside a wrapper: a null field omits the element, a wrapper with nil set sends
    // an explicit nil count.
    @XmlElementRef(name = "DecimalPosition", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", type = JAXBElement.class, required = false)
    protected JAXBElement<Integer> decimalPosition;
    // Written via the Language enum's XmlEnumValue strings, for example Fr rather than FR.
    @XmlElement(name = "Language")
    @XmlSchemaType(name = "string")
    protected Language language;

    /**
     * Obtient la valeur de la propriÃ©tÃ© country.
     * 
     * @return
     *     possible object is
     *     {@link Country }
     *     
     */
    public Country getCountry() {
        return country;
    }

    /**
     * DÃ©finit la valeur de la propriÃ©tÃ© country.
     * 
     * @param value
     *     allowed object is
     *     {@link Country }
     *     
     */
    public void setCountry(Country value) {
        this.country = value;
    }

    /**
     * Obtient la valeur de la propriÃ©tÃ© cultureName.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getCultureName() {
        return cultureName;
    }

    /**
     * DÃ©finit la valeur de la propriÃ©tÃ© cultureName.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setCultureName(JAXBElement<String> value) {
        this.cultureName = ((JAXBElement<String> ) value);
    }

    /**
     * Obtient la valeur de la propriÃ©tÃ© currency.
     * 
     * @return
     *     possible object is
     *     {@link Currency }
     *     
     */
    public Currency getCurrency() {
        return currency;
    }

    /**
     * DÃ©finit la valeur de la propriÃ©tÃ© currency.
     * 
     * @param value
     *     allowed object is
     *     {@link Currency }
     *     
     */
    public void setCurrency(Currency value) {
        this.currency = value;
    }

    /**
     * Obtient la valeur de la propriÃ©tÃ© decimalPosition.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Integer }{@code >}
     *     
     */
    public JAXBElement<Integer> getDecimalPosition() {
        return decimalPosition;
    }

    /**
     * DÃ©finit la valeur de la propriÃ©tÃ© decimalPosition.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Integer }{@code >}
     *     
     */
    public void setDecimalPosition(JAXBElement<Integer> value) {
        this.decimalPosition = ((JAXBElement<Integer> ) value);
    }

    /**
     * Obtient la valeur de la propriÃ©tÃ© language.
     * 
     * @return
     *     possible object is
     *     {@link Language }
     *     
     */
    public Language getLanguage() {
        return language;
    }

    /**
     * DÃ©finit la valeur de la propriÃ©tÃ© language.
     * 
     * @param value
     *     allowed object is
     *     {@link Language }
     *     
     */
    public void setLanguage(Language value) {
        this.language = value;
    }

}
