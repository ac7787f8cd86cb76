package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike most wrappers here, the type is declared in its own namespace, so the XML type name is
 * qualified with that namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfProductByIdentifier", namespace = "http://www.garmevo.com/ProductByIdentifier", propOrder = {
    "productByIdentifier"
})
public class ArrayOfProductByIdentifier {

    // nillable allows an xsi:nil entry, so the list may contain null items.
    @XmlElement(name = "ProductByIdentifier", nillable = true)
    protected List<ProductByIdentifier> productByIdentifier;

    /**
     * GÃ¨re la propriÃ©tÃ© productByIdentifier.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the productByIdentifier property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProductByIdentifier().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProductByIdentifier }
     * 
     * 
     */
    public List<ProductByIdentifier> getProductByIdentifier() {
        // Created on first access so callers always get a non-null list, even when nothing was
        // read.
        if (productByIdentifier == null) {
            productByIdentifier = new ArrayList<ProductByIdentifier>();
        }
        return this.productByIdentifier;
    }

}
