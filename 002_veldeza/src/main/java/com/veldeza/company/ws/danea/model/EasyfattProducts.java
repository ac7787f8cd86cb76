package com.veldeza.company.ws.danea.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of the product sync document; each of the three sections maps to an optional child element
 * and is null when that element is absent, so callers must null-check before reading the lists.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "products",
    "updatedProducts",
    "deletedProducts"
})
@XmlRootElement(name = "EasyfattProducts")
public class EasyfattProducts {

    // A full sync fills this section; it is independent of updatedProducts, and nothing here stops
    // both being set at once.
    @XmlElement(name = "Products")
    protected Products products;
    // Only set when just the changed products are sent; may be null even if products is set.
    @XmlElement(name = "UpdatedProducts")
    protected UpdatedProducts updatedProducts;
    // Lists products to remove or deactivate; null when the document carries no deletions.
    @XmlElement(name = "DeletedProducts")
    protected DeletedProducts deletedProducts;
    // Kept as Integer rather than int so an absent attribute stays null instead of becoming 0 and
    // being written back as AppVersion="0".
    @XmlAttribute(name = "AppVersion")
    protected Integer appVersion;
    @XmlAttribute(name = "Creator")
    protected String creator;
    @XmlAttribute(name = "CreatorUrl")
    protected String creatorUrl;
    // Free text taken as-is from the attribute; this class does not check it against the section
    // that is actually filled.
    @XmlAttribute(name = "Mode")
    protected String mode;
    // Stored as a plain string; nothing here joins it with ProductType image file names.
    @XmlAttribute(name = "ImageFolder")
    protected String imageFolder;
    @XmlAttribute(name = "Warehouse")
    protected String warehouse;

    /**
     * Questa sezione viene utilizzata quando si decide di sincronizzare tutti i prodotti.
     * 
     * @return
     *     possible object is
     *     {@link Products }
     *     
     */
    public Products getProducts() {
        // Returns null when the Products element was missing, not an empty wrapper.
        return products;
    }

    /**
     * Sets the value of the products property.
     * 
     * @param value
     *     allowed object is
     *     {@link Products }
     *     
     */
    public void setProducts(Products value) {
        this.products = value;
    }

    /**
     * Questa sezione viene utilizzata quando si decide di sincronizzare solo i prodotti modificati.
     * 
     * @return
     *     possible object is
     *     {@link UpdatedProducts }
     *     
     */
    public UpdatedProducts getUpdatedProducts() {
        return updatedProducts;
    }

    /**
     * Sets the value of the updatedProducts property.
     * 
     * @param value
     *     allowed object is
     *     {@link UpdatedProducts }
     *     
     */
    public void setUpdatedProducts(UpdatedProducts value) {
        this.updatedProducts = value;
    }

    /**
     * Questa sezione contiene l'elenco dei prodotti cancellati che
     *                 vanno da voi cancellati o disattivati.
     * 
     * @return
     *     possible object is
     *     {@link DeletedProducts }
     *     
     */
    public DeletedProducts getDeletedProducts() {
        return deletedProducts;
    }

    /**
     * Sets the value of the deletedProducts property.
     * 
     * @param value
     *     allowed object is
     *     {@link DeletedProducts }
     *     
     */
    public void setDeletedProducts(DeletedProducts value) {
        this.deletedProducts = value;
    }

    /**
     * Gets the value of the appVersion property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getAppVersion() {
        return appVersion;
    }

    /**
     * Sets the value of the appVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setAppVersion(Integer value) {
        this.appVersion = value;
    }

    /**
     * Gets the value of the creator property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCreator() {
        return creator;
    }

    /**
     * Sets the value of the creator property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCreator(String value) {
        this.creator = value;
    }

    /**
     * Gets the value of the creatorUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCreatorUrl() {
        return creatorUrl;
    }

    /**
     * Sets the value of the creatorUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCreatorUrl(String value) {
        this.creatorUrl = value;
    }

    /**
     * Gets the value of the mode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMode() {
        return mode;
    }

    /**
     * Sets the value of the mode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMode(String value) {
        this.mode = value;
    }

    /**
     * Gets the value of the imageFolder property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImageFolder() {
        return imageFolder;
    }

    /**
     * Sets the value of the imageFolder property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImageFolder(String value) {
        this.imageFolder = value;
    }

    /**
     * Gets the value of the warehouse property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWarehouse() {
        return warehouse;
    }

    /**
     * Sets the value of the warehouse property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setWarehouse(String value) {
        this.warehouse = value;
    }


    /**
     * Questa sezione contiene l'elenco dei prodotti cancellati che vanno da voi cancellati o disattivati.
     * 
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}Product" maxOccurs="unbounded"/>
     *         &lt;element ref="{}Code" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "product",
        "code"
    })
    public static class DeletedProducts {

        // Null until first read through getProduct or filled by unmarshalling.
        @XmlElement(name = "Product", required = true)
        protected List<ProductType> product;
        // Plain product codes kept apart from the Product entries; the two lists are not paired by
        // index anywhere here.
        @XmlElement(name = "Code", required = true)
        protected List<String> code;

        /**
         * Gets the value of the product property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the product property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getProduct().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link ProductType }
         * 
         * 
         */
        public List<ProductType> getProduct() {
            // Lazy creation means an unread list stays null and marshals to no elements, while
            // calling the getter once is enough to create an empty list.
            if (product == null) {
                product = new ArrayList<ProductType>();
            }
            // The live list is handed out, so callers add or remove entries on it directly instead
            // of through a setter.
            return this.product;
        }

        /**
         * Contiene il codice del prodotto cancellato.
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the code property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getCode().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link String }
         * 
         * 
         */
        public List<String> getCode() {
            // Same lazy rule as getProduct; reading the getter never returns null.
            if (code == null) {
                code = new ArrayList<String>();
            }
            return this.code;
        }

    }


    /**
     * Questa sezione viene utilizzata quando si decide di sincronizzare tutti i prodotti.
     * 
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}Product" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "product"
    })
    public static class Products {

        // Required in the schema, yet an empty or null list still marshals with no Product
        // children, since nothing here enforces at least one.
        @XmlElement(name = "Product", required = true)
        protected List<ProductType> product;

        /**
         * Gets the value of the product property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the product property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getProduct().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link ProductType }
         * 
         * 
         */
        public List<ProductType> getProduct() {
            // Creating the list on demand keeps the getter free of null, so callers can iterate it
            // without a check.
            if (product == null) {
                product = new ArrayList<ProductType>();
            }
            return this.product;
        }

    }


    /**
     * Questa sezione viene utilizzata quando si decide di sincronizzare solo i prodotti modificati.
     * 
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}Product" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "product"
    })
    public static class UpdatedProducts {

        // Same list contract as Products.product.
        @XmlElement(name = "Product", required = true)
        protected List<ProductType> product;

        /**
         * Gets the value of the product property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the product property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getProduct().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link ProductType }
         * 
         * 
         */
        public List<ProductType> getProduct() {
            // Creates the list on first access and hands out the same live list from then on.
            if (product == null) {
                product = new ArrayList<ProductType>();
            }
            return this.product;
        }

    }

}
