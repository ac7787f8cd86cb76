package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated ProductModel element; binding uses the field directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfProductModel", propOrder = {
    "productModel"
})
public class ArrayOfProductModel {

    // nillable lets an entry be an xsi:nil element, so the list may hold nulls.
    @XmlElement(name = "ProductModel", nillable = true)
    protected List<ProductModel> productModel;

    /**
     * GÃ¨re la propriÃ©tÃ© productModel.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the productModel property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProductModel().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProductModel }
     * 
     * 
     */
    public List<ProductModel> getProductModel() {
        // Created on demand so an absent element still gives an empty list rather than null.
        if (productModel == null) {
            productModel = new ArrayList<ProductModel>();
        }
        return this.productModel;
    }

}
