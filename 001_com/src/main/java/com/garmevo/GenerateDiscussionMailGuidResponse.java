/*
 * Forms the top-level GenerateDiscussionMailGuidResponse element, whose only child wraps the
 * result message of the GUID creation. Because the type is anonymous, it has no schema name of its
 * own.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "generateDiscussionMailGuidResult"
})
@XmlRootElement(name = "GenerateDiscussionMailGuidResponse")
public class GenerateDiscussionMailGuidResponse {

    // A null field means the result element was absent. A wrapper flagged nil means the element
    // was present as xsi:nil and returns null from getValue, so callers should check both cases.
    @XmlElementRef(name = "GenerateDiscussionMailGuidResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<DiscussionMailGuidCreationResultMessage> generateDiscussionMailGuidResult;

    public JAXBElement<DiscussionMailGuidCreationResultMessage> getGenerateDiscussionMailGuidResult() {
        return generateDiscussionMailGuidResult;
    }

    public void setGenerateDiscussionMailGuidResult(JAXBElement<DiscussionMailGuidCreationResultMessage> value) {
        this.generateDiscussionMailGuidResult = value;
    }

}
