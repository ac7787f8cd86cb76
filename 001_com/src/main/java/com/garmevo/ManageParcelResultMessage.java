package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of ManageParcel; inherits shared status fields and adds one result entry list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ManageParcelResultMessage", propOrder = {"parcelActionResultList"})
public class ManageParcelResultMessage
    extends ServiceBaseAPIMessage
{

    // Optional list; null means the element was absent, so callers must not assume results exist.
    @XmlElementRef(name = "ParcelActionResultList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfParcelActionResult> parcelActionResultList;

    /**
     * Obtient la valeur de la proprit√© parcelActionResultList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfParcelActionResult }{@code >}
     *     
     */
    public JAXBElement<ArrayOfParcelActionResult> getParcelActionResultList() {
        return parcelActionResultList;
    }

    /**
     * D√©finit la valeur de la proprit√© parcelActionResultList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfParcelActionResult }{@code >}
     *     
     */
    public void setParcelActionResultList(JAXBElement<ArrayOfParcelActionResult> value) {
        this.parcelActionResultList = ((JAXBElement<ArrayOfParcelActionResult> ) value);
    }

}
