/*
 * Carries the optional criteria of a discussion search: two creation-date bounds, two
 * modification-date bounds and a list of states to match. JAXB reads and writes the fields
 * directly and emits them in the propOrder sequence, so the getters and setters serve only Java
 * callers. The subclasses named in XmlSeeAlso inherit these fields and can stand wherever this
 * base type is expected.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiscussionFilterBase", propOrder = {
    "beginCreationDate",
    "beginModificationDate",
    "endCreationDate",
    "endModificationDate",
    "statusList"
})
@XmlSeeAlso({
    // Registering the two subclasses lets a JAXB context built from this class also handle them,
    // for example when the XML names a subtype through xsi:type.
    OrderQuestionFilter.class,
    OfferQuestionFilter.class
})
public class DiscussionFilterBase {

    // Each JAXBElement field can express three cases. A null field leaves the element out of the
    // XML. A wrapper flagged nil writes it as xsi:nil. Otherwise the wrapped value is written,
    // under the QName the wrapper carries rather than under the field name.
    @XmlElementRef(name = "BeginCreationDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> beginCreationDate;
    @XmlElementRef(name = "BeginModificationDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> beginModificationDate;
    @XmlElementRef(name = "EndCreationDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> endCreationDate;
    @XmlElementRef(name = "EndModificationDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> endModificationDate;
    // The state list is wrapped as a whole, so an absent element, a nil element and an empty list
    // reach the receiver as three distinct inputs.
    @XmlElementRef(name = "StatusList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfDiscussionStateFilter> statusList;

    public JAXBElement<XMLGregorianCalendar> getBeginCreationDate() {
        return beginCreationDate;
    }

    public void setBeginCreationDate(JAXBElement<XMLGregorianCalendar> value) {
        this.beginCreationDate = value;
    }

    public JAXBElement<XMLGregorianCalendar> getBeginModificationDate() {
        return beginModificationDate;
    }

    public void setBeginModificationDate(JAXBElement<XMLGregorianCalendar> value) {
        this.beginModificationDate = value;
    }

    public JAXBElement<XMLGregorianCalendar> getEndCreationDate() {
        return endCreationDate;
    }

    public void setEndCreationDate(JAXBElement<XMLGregorianCalendar> value) {
        this.endCreationDate = value;
    }

    public JAXBElement<XMLGregorianCalendar> getEndModificationDate() {
        return endModificationDate;
    }

    public void setEndModificationDate(JAXBElement<XMLGregorianCalendar> value) {
        this.endModificationDate = value;
    }

    public JAXBElement<ArrayOfDiscussionStateFilter> getStatusList() {
        return statusList;
    }

    public void setStatusList(JAXBElement<ArrayOfDiscussionStateFilter> value) {
        this.statusList = value;
    }

}
