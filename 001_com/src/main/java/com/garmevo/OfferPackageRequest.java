package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Carries a single optional path string; a null field omits ZipFileFullPath from the request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OfferPackageRequest", propOrder = {
    "zipFileFullPath"
})
public class OfferPackageRequest {

    // Sent only as text; nothing in this class checks that the path exists or points to a zip.
    @XmlElementRef(name = "ZipFileFullPath", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> zipFileFullPath;

    /**
     * Recupère la valeur de la propriété zipFileFullPath.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getZipFileFullPath() {
        return zipFileFullPath;
    }

    /**
     * Définit la valeur de la propriété zipFileFullPath.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setZipFileFullPath(JAXBElement<String> value) {
        this.zipFileFullPath = value;
    }

}
