/*
 * Carries a sequence of CategoryTree elements as a Java list that JAXB fills through the field
 * directly, not through the getter.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfCategoryTree", propOrder = {
    "categoryTree"
})
public class ArrayOfCategoryTree {

    @XmlElement(name = "CategoryTree", nillable = true)
    protected List<CategoryTree> categoryTree;

    // Builds the list lazily and hands back the same instance on every call, so additions are
    // kept.
    public List<CategoryTree> getCategoryTree() {
        if (categoryTree == null) {
            categoryTree = new ArrayList<CategoryTree>();
        }
        return this.categoryTree;
    }

}
