/*
 * Recursive category node: a code, a name and an optional ArrayOfCategoryTree of children, each
 * held as a JAXBElement. A getter returns null when the element was absent, and returns a wrapper
 * whose getValue is null when the element was sent as nil. The tree is as deep as the XML nests
 * it.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CategoryTree", propOrder = {
    "childrenCategoryList",
    "code",
    "name"
})
public class CategoryTree {

    // Null or empty on a leaf category.
    @XmlElementRef(name = "ChildrenCategoryList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfCategoryTree> childrenCategoryList;
    // Text code of the node; build it with ObjectFactory.createCategoryTreeCode.
    @XmlElementRef(name = "Code", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> code;
    @XmlElementRef(name = "Name", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> name;

    // Check for null before calling getValue, since a leaf may omit the element entirely.
    public JAXBElement<ArrayOfCategoryTree> getChildrenCategoryList() {
        return childrenCategoryList;
    }

    public JAXBElement<String> getCode() {
        return code;
    }

    public JAXBElement<String> getName() {
        return name;
    }

}
