/*
 * Carries one error reported by the service: a category from ErrorTypeEnum and a message text.
 * Inside this package the simple name Error refers to this class, so code here that needs
 * java.lang.Error must use its full name.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Error", propOrder = {
    "errorType",
    "message"
})
public class Error {

    @XmlElement(name = "ErrorType", required = true)
    @XmlSchemaType(name = "string")
    protected ErrorTypeEnum errorType;
    // Because the element is nillable, a null message is sent as an xsi:nil element.
    @XmlElement(name = "Message", required = true, nillable = true)
    protected String message;

    public ErrorTypeEnum getErrorType() {
        return errorType;
    }

    public void setErrorType(ErrorTypeEnum value) {
        this.errorType = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

}
