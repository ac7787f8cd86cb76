/*
 * Response payload for the category tree calls, adding a single root CategoryTree on top of what
 * ServiceBaseAPIMessage carries. The wrapper is null when the element was absent, so check it
 * before calling getValue and walking the children.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CategoryTreeMessage", propOrder = {
    "categoryTree"
})
public class CategoryTreeMessage
    extends ServiceBaseAPIMessage
{

    // Root node; its children are the top-level categories.
    @XmlElementRef(name = "CategoryTree", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<CategoryTree> categoryTree;

    // Returns the wrapper and not the node, so nil and absent stay distinct.
    public JAXBElement<CategoryTree> getCategoryTree() {
        return categoryTree;
    }

}
