/**
 * Puts every JAXB type of this package in one namespace, with qualified element names.
 */
@XmlSchema(namespace = "http://www.garmevo.com", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garmevo;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
