package com.veldeza.company.ws.danea.model;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry JAXB uses to build the element types; a new nested class needs a matching factory
 * method here, or the context built from this package may miss it.
 */
@XmlRegistry
public class ObjectFactory {
    /**
     * No-argument constructor is required so JAXB can instantiate the registry reflectively.
     */
    public ObjectFactory() {
    }

    /**
     * Create a new instance of the generated class for an XML schema.
     * 
     * @return
     *     the new instance of {@link EasyfattProducts }
     */
    public EasyfattProducts createEasyfattProducts() {
        return new EasyfattProducts();
    }

    /**
     * Create a new instance of the generated class for an XML schema.
     * 
     * @return
     *     the new instance of {@link ProductType }
     */
    public ProductType createProductType() {
        return new ProductType();
    }

    /**
     * Create a new instance of the generated class for an XML schema.
     * 
     * @return
     *     the new instance of {@link ProductType.Extrabarcodes }
     */
    public ProductType.Extrabarcodes createProductTypeExtrabarcodes() {
        // Nested classes are named Outer.Inner in the method name so each factory method stays
        // unique.
        return new ProductType.Extrabarcodes();
    }

    /**
     * Create a new instance of the generated class for an XML schema.
     * 
     * @return
     *     the new instance of {@link EasyfattProducts.Products }
     */
    public EasyfattProducts.Products createEasyfattProductsProducts() {
        return new EasyfattProducts.Products();
    }

    /**
     * Create a new instance of the generated class for an XML schema.
     * 
     * @return
     *     the new instance of {@link EasyfattProducts.UpdatedProducts }
     */
    public EasyfattProducts.UpdatedProducts createEasyfattProductsUpdatedProducts() {
        return new EasyfattProducts.UpdatedProducts();
    }

    /**
     * Create a new instance of the generated class for an XML schema.
     * 
     * @return
     *     the new instance of {@link EasyfattProducts.DeletedProducts }
     */
    public EasyfattProducts.DeletedProducts createEasyfattProductsDeletedProducts() {
        return new EasyfattProducts.DeletedProducts();
    }

    /**
     * Create a new instance of the generated class for an XML schema.
     * 
     * @return
     *     the new instance of {@link VariantType }
     */
    public VariantType createVariantType() {
        return new VariantType();
    }

    /**
     * Create a new instance of the generated class for an XML schema.
     * 
     * @return
     *     the new instance of {@link ProductType.Vat }
     */
    public ProductType.Vat createProductTypeVat() {
        return new ProductType.Vat();
    }

    /**
     * Create a new instance of the generated class for an XML schema.
     * 
     * @return
     *     the new instance of {@link ProductType.Variants }
     */
    public ProductType.Variants createProductTypeVariants() {
        return new ProductType.Variants();
    }

    /**
     * Create a new instance of the generated class for an XML schema.
     * 
     * @return
     *     the new instance of {@link ProductType.Extrabarcodes.Barcode }
     */
    public ProductType.Extrabarcodes.Barcode createProductTypeExtrabarcodesBarcode() {
        // Second nesting level; the name joins all three enclosing class names.
        return new ProductType.Extrabarcodes.Barcode();
    }

}
