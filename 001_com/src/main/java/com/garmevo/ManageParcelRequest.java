package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Carries the parcel actions and a ScopusId string; both are optional and sent in this order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ManageParcelRequest", propOrder = {"parcelActionsList", "scopusId"})
public class ManageParcelRequest {

    // A null field omits the list; an empty list wrapper sends an empty ParcelActionsList element.
    @XmlElementRef(name = "ParcelActionsList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfParcelInfos> parcelActionsList;
    // Kept as an opaque string; a null field leaves ScopusId out of the request.
    @XmlElementRef(name = "ScopusId", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> scopusId;

    /**
     * Obtient la valeur de la proprit√© parcelActionsList.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfParcelInfos }{@code >}
     *
     */
    public JAXBElement<ArrayOfParcelInfos> getParcelActionsList() {
        return parcelActionsList;
    }

    /**
     * D√©finit la valeur de la proprit√© parcelActionsList.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfParcelInfos }{@code >}
     *
     */
    public void setParcelActionsList(JAXBElement<ArrayOfParcelInfos> value) {
        this.parcelActionsList = ((JAXBElement<ArrayOfParcelInfos> ) value);
    }

    /**
     * Obtient la valeur de la proprit√© scopusId.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getScopusId() {
        return scopusId;
    }

    /**
     * D√©finit la valeur de la proprit√© scopusId.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setScopusId(JAXBElement<String> value) {
        this.scopusId = ((JAXBElement<String> ) value);
    }

}
