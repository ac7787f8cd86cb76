package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Inherits the base message fields from ServiceBaseAPIMessage; the elements listed here follow the
 * inherited ones.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OfferIntegrationReportMessage", propOrder = {
    "numberOfErrors",
    "offerLogList",
    "packageId",
    "packageIntegrationStatus"
})
public class OfferIntegrationReportMessage
    extends ServiceBaseAPIMessage
{

    // Null when the response carries no NumberOfErrors element; check for null before unboxing.
    @XmlElement(name = "NumberOfErrors")
    protected Integer numberOfErrors;
    @XmlElementRef(name = "OfferLogList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfOfferReportLog> offerLogList;
    // Long, so package identifiers beyond the int range are kept intact.
    @XmlElement(name = "PackageId")
    protected Long packageId;
    // The status stays a free string rather than an enum, so unexpected values arrive without an
    // unmarshalling error.
    @XmlElementRef(name = "PackageIntegrationStatus", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> packageIntegrationStatus;

    /**
     * Recupère la valeur de la propriété numberOfErrors.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getNumberOfErrors() {
        return numberOfErrors;
    }

    /**
     * Définit la valeur de la propriété numberOfErrors.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setNumberOfErrors(Integer value) {
        this.numberOfErrors = value;
    }

    /**
     * Recupère la valeur de la propriété offerLogList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOfferReportLog }{@code >}
     *     
     */
    public JAXBElement<ArrayOfOfferReportLog> getOfferLogList() {
        return offerLogList;
    }

    /**
     * Définit la valeur de la propriété offerLogList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOfferReportLog }{@code >}
     *     
     */
    public void setOfferLogList(JAXBElement<ArrayOfOfferReportLog> value) {
        this.offerLogList = value;
    }

    /**
     * Recupère la valeur de la propriété packageId.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getPackageId() {
        return packageId;
    }

    /**
     * Définit la valeur de la propriété packageId.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setPackageId(Long value) {
        this.packageId = value;
    }

    /**
     * Recupère la valeur de la propriété packageIntegrationStatus.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getPackageIntegrationStatus() {
        return packageIntegrationStatus;
    }

    /**
     * Définit la valeur de la propriété packageIntegrationStatus.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPackageIntegrationStatus(JAXBElement<String> value) {
        this.packageIntegrationStatus = value;
    }

}
