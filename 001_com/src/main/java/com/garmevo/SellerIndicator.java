package com.garmevo;

import java.math.BigDecimal;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Classe Java pour SellerIndicator complex type.
 * <p>
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * <p>
 * <pre>
 * &lt;complexType name="SellerIndicator">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ComputationDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="Description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Threshold" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/>
 *         &lt;element name="ThresholdType" type="{http://www.garmevo.com}TresholdType"/>
 *         &lt;element name="ValueD30" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/>
 *         &lt;element name="ValueD60" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SellerIndicator", propOrder = {"computationDate", "description", "threshold", "thresholdType", "valueD30", "valueD60"})
public class SellerIndicator {

    // ComputationDate is an xs:dateTime kept as XMLGregorianCalendar, so timezone and fraction
    // digits are preserved as received.
    @XmlElementRef(name = "ComputationDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> computationDate;
    @XmlElementRef(name = "Description", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> description;
    // Threshold, ValueD30 and ValueD60 are xs:decimal mapped to BigDecimal, so no binary rounding
    // is applied. Compare them with compareTo, since equals also compares scale: 1.0 is not equal
    // to 1.00.
    @XmlElementRef(name = "Threshold", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<BigDecimal> threshold;
    // ThresholdType is the only element of this type without minOccurs="0", and it is a plain
    // field. The enum type name TresholdType is kept as the schema spells it.
    @XmlElement(name = "ThresholdType")
    @XmlSchemaType(name = "string")
    protected TresholdType thresholdType;
    // ValueD30 and ValueD60 are independent and each optional. One may be present without the
    // other.
    @XmlElementRef(name = "ValueD30", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<BigDecimal> valueD30;
    @XmlElementRef(name = "ValueD60", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<BigDecimal> valueD60;

    /**
     * Obtient la valeur de la propriété computationDate.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     */
    public JAXBElement<XMLGregorianCalendar> getComputationDate() {
        // Returns null when ComputationDate was absent. Callers must check both the wrapper and
        // its value before converting the date.
        return computationDate;
    }

    /**
     * Définit la valeur de la propriété computationDate.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     */
    public void setComputationDate(JAXBElement<XMLGregorianCalendar> value) {
        this.computationDate = value;
    }

    /**
     * Obtient la valeur de la propriété description.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getDescription() {
        return description;
    }

    /**
     * Définit la valeur de la propriété description.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setDescription(JAXBElement<String> value) {
        this.description = value;
    }

    /**
     * Obtient la valeur de la propriété threshold.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link BigDecimal }{@code >}
     */
    public JAXBElement<BigDecimal> getThreshold() {
        // Returns null when Threshold was absent. This is distinct from a zero threshold, which
        // arrives as a wrapper holding BigDecimal.ZERO.
        return threshold;
    }

    /**
     * Définit la valeur de la propriété threshold.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link BigDecimal }{@code >}
     */
    public void setThreshold(JAXBElement<BigDecimal> value) {
        this.threshold = value;
    }

    /**
     * Obtient la valeur de la propriété thresholdType.
     *
     * @return possible object is
     * {@link TresholdType }
     */
    public TresholdType getThresholdType() {
        return thresholdType;
    }

    /**
     * Définit la valeur de la propriété thresholdType.
     *
     * @param value allowed object is
     *              {@link TresholdType }
     */
    public void setThresholdType(TresholdType value) {
        this.thresholdType = value;
    }

    /**
     * Obtient la valeur de la propriété valueD30.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link BigDecimal }{@code >}
     */
    public JAXBElement<BigDecimal> getValueD30() {
        return valueD30;
    }

    /**
     * Définit la valeur de la propriété valueD30.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link BigDecimal }{@code >}
     */
    public void setValueD30(JAXBElement<BigDecimal> value) {
        this.valueD30 = value;
    }

    /**
     * Obtient la valeur de la propriété valueD60.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link BigDecimal }{@code >}
     */
    public JAXBElement<BigDecimal> getValueD60() {
        return valueD60;
    }

    /**
     * Définit la valeur de la propriété valueD60.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link BigDecimal }{@code >}
     */
    public void setValueD60(JAXBElement<BigDecimal> value) {
        this.valueD60 = value;
    }

}
