/*
 * Maps one product record to Java objects through JAXB. ProductType's fields bind straight to
 * same-named child elements. Three nested types hold the structured parts: a VAT entry with
 * attributes, a list of extra barcodes, and a list of variants. The lists of ProductType in
 * EasyfattProducts carry these objects, and ObjectFactory builds each of the nested types. No
 * field is checked or derived here, so every value is exactly what was read from XML or set by a
 * caller.
 */
package com.veldeza.company.ws.danea.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * FIELD access makes JAXB read and write the fields directly, so the getters and setters below
 * play no part in binding. The empty propOrder leaves child element order unspecified, so the
 * order of the field declarations does not constrain the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductType", propOrder = {
})
public class ProductType {

    // Every field uses a wrapper type or a reference. An element missing from the input leaves its
    // field null, so null means absent rather than zero or false.
    @XmlElement(name = "InternalID")
    protected Integer internalID;
    @XmlElement(name = "Code")
    protected String code;
    @XmlElement(name = "Barcode")
    protected String barcode;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "DescriptionHtml")
    protected String descriptionHtml;
    @XmlElement(name = "Category")
    protected String category;
    @XmlElement(name = "Subcategory")
    protected String subcategory;
    @XmlElement(name = "Subcategory2")
    protected String subcategory2;
    @XmlElement(name = "Subcategory3")
    protected String subcategory3;
    @XmlElement(name = "Subcategory4")
    protected String subcategory4;
    @XmlElement(name = "Subcategory5")
    protected String subcategory5;
    @XmlElement(name = "Subcategory6")
    protected String subcategory6;
    @XmlElement(name = "Subcategory7")
    protected String subcategory7;
    @XmlElement(name = "Subcategory8")
    protected String subcategory8;
    @XmlElement(name = "Subcategory9")
    protected String subcategory9;
    // Binds the nested Vat type, so the element's text and its Perc, Class and Description
    // attributes all arrive together in one object.
    @XmlElement(name = "Vat")
    protected Vat vat;
    @XmlElement(name = "Um")
    protected String um;
    @XmlElement(name = "ProducerName")
    protected String producerName;
    @XmlElement(name = "Link")
    protected String link;
    @XmlElement(name = "CustomField1")
    protected String customField1;
    @XmlElement(name = "CustomField2")
    protected String customField2;
    @XmlElement(name = "CustomField3")
    protected String customField3;
    @XmlElement(name = "Notes")
    protected String notes;
    @XmlElement(name = "ImageFileName")
    protected String imageFileName;
    // The net and gross prices form nine independent pairs. Nothing here computes one from the
    // other, so a gross price is only whatever the input supplied.
    @XmlElement(name = "NetPrice1")
    protected BigDecimal netPrice1;
    @XmlElement(name = "GrossPrice1")
    protected BigDecimal grossPrice1;
    @XmlElement(name = "NetPrice2")
    protected BigDecimal netPrice2;
    @XmlElement(name = "GrossPrice2")
    protected BigDecimal grossPrice2;
    @XmlElement(name = "NetPrice3")
    protected BigDecimal netPrice3;
    @XmlElement(name = "GrossPrice3")
    protected BigDecimal grossPrice3;
    @XmlElement(name = "NetPrice4")
    protected BigDecimal netPrice4;
    @XmlElement(name = "GrossPrice4")
    protected BigDecimal grossPrice4;
    @XmlElement(name = "NetPrice5")
    protected BigDecimal netPrice5;
    @XmlElement(name = "GrossPrice5")
    protected BigDecimal grossPrice5;
    @XmlElement(name = "NetPrice6")
    protected BigDecimal netPrice6;
    @XmlElement(name = "GrossPrice6")
    protected BigDecimal grossPrice6;
    @XmlElement(name = "NetPrice7")
    protected BigDecimal netPrice7;
    @XmlElement(name = "GrossPrice7")
    protected BigDecimal grossPrice7;
    @XmlElement(name = "NetPrice8")
    protected BigDecimal netPrice8;
    @XmlElement(name = "GrossPrice8")
    protected BigDecimal grossPrice8;
    @XmlElement(name = "NetPrice9")
    protected BigDecimal netPrice9;
    // Sits between NetPrice9 and GrossPrice9 in declaration order. Because propOrder is empty,
    // that position has no effect on where the element may appear.
    @XmlElement(name = "NetEcoFee")
    protected BigDecimal netEcoFee;
    @XmlElement(name = "GrossPrice9")
    protected BigDecimal grossPrice9;
    @XmlElement(name = "GrossEcoFee")
    protected BigDecimal grossEcoFee;
    @XmlElement(name = "SupplierCode")
    protected String supplierCode;
    @XmlElement(name = "SupplierName")
    protected String supplierName;
    @XmlElement(name = "SupplierProductCode")
    protected String supplierProductCode;
    @XmlElement(name = "SupplierNetPrice")
    protected BigDecimal supplierNetPrice;
    @XmlElement(name = "SupplierGrossPrice")
    protected BigDecimal supplierGrossPrice;
    @XmlElement(name = "SupplierNotes")
    protected String supplierNotes;
    // Boolean rather than boolean, so an absent element stays null and can be told apart from an
    // explicit false.
    @XmlElement(name = "ManageWarehouse")
    protected Boolean manageWarehouse;
    @XmlElement(name = "WarehouseLocation")
    protected String warehouseLocation;
    // Quantities are BigDecimal and keep the scale of the XML text. For example, "10.50" has scale
    // 2 and is not equals() to "10.5", although compareTo treats the two as equal.
    @XmlElement(name = "OrderWaitDays")
    protected BigDecimal orderWaitDays;
    @XmlElement(name = "OrderStep")
    protected BigDecimal orderStep;
    @XmlElement(name = "MinStock")
    protected BigDecimal minStock;
    @XmlElement(name = "AvailableQty")
    protected BigDecimal availableQty;
    @XmlElement(name = "OrderedQty")
    protected BigDecimal orderedQty;
    @XmlElement(name = "SizeUm")
    protected String sizeUm;
    @XmlElement(name = "NetSizeX")
    protected BigDecimal netSizeX;
    @XmlElement(name = "NetSizeY")
    protected BigDecimal netSizeY;
    @XmlElement(name = "NetSizeZ")
    protected BigDecimal netSizeZ;
    @XmlElement(name = "PackingSizeX")
    protected BigDecimal packingSizeX;
    @XmlElement(name = "PackingSizeY")
    protected BigDecimal packingSizeY;
    @XmlElement(name = "PackingSizeZ")
    protected BigDecimal packingSizeZ;
    @XmlElement(name = "WeightUm")
    protected String weightUm;
    @XmlElement(name = "NetWeight")
    protected BigDecimal netWeight;
    @XmlElement(name = "GrossWeight")
    protected BigDecimal grossWeight;
    // Stays null when the input has no Extrabarcodes element. Callers must null-check before
    // calling getBarcode on it.
    @XmlElement(name = "Extrabarcodes")
    protected Extrabarcodes extrabarcodes;
    // Same rule as extrabarcodes: the wrapper object exists only if the Variants element was
    // present or a caller set one.
    @XmlElement(name = "Variants")
    protected Variants variants;
    @XmlElement(name = "CustomField4")
    protected String customField4;

    // Returns null when InternalID was absent, so unboxing the result straight into an int would
    // throw a NullPointerException.
    public Integer getInternalID() {
        return internalID;
    }

    public void setInternalID(Integer value) {
        this.internalID = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String value) {
        this.barcode = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public void setDescriptionHtml(String value) {
        this.descriptionHtml = value;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String value) {
        this.category = value;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String value) {
        this.subcategory = value;
    }

    public String getSubcategory2() {
        return subcategory2;
    }

    public void setSubcategory2(String value) {
        this.subcategory2 = value;
    }

    public String getSubcategory3() {
        return subcategory3;
    }

    public void setSubcategory3(String value) {
        this.subcategory3 = value;
    }

    public String getSubcategory4() {
        return subcategory4;
    }

    public void setSubcategory4(String value) {
        this.subcategory4 = value;
    }

    public String getSubcategory5() {
        return subcategory5;
    }

    public void setSubcategory5(String value) {
        this.subcategory5 = value;
    }

    public String getSubcategory6() {
        return subcategory6;
    }

    public void setSubcategory6(String value) {
        this.subcategory6 = value;
    }

    public String getSubcategory7() {
        return subcategory7;
    }

    public void setSubcategory7(String value) {
        this.subcategory7 = value;
    }

    public String getSubcategory8() {
        return subcategory8;
    }

    public void setSubcategory8(String value) {
        this.subcategory8 = value;
    }

    public String getSubcategory9() {
        return subcategory9;
    }

    public void setSubcategory9(String value) {
        this.subcategory9 = value;
    }

    // Returns the shared Vat instance rather than a copy, so changing its attributes changes this
    // product.
    public Vat getVat() {
        return vat;
    }

    public void setVat(Vat value) {
        this.vat = value;
    }

    public String getUm() {
        return um;
    }

    public void setUm(String value) {
        this.um = value;
    }

    public String getProducerName() {
        return producerName;
    }

    public void setProducerName(String value) {
        this.producerName = value;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String value) {
        this.link = value;
    }

    public String getCustomField1() {
        return customField1;
    }

    public void setCustomField1(String value) {
        this.customField1 = value;
    }

    public String getCustomField2() {
        return customField2;
    }

    public void setCustomField2(String value) {
        this.customField2 = value;
    }

    public String getCustomField3() {
        return customField3;
    }

    // Writes only customField4. Each custom field accessor touches its own field, so their order
    // in the class does not matter.
    public void setCustomField4(String value) {
        this.customField4 = value;
    }

    public String getCustomField4() {
        return customField4;
    }

    // Writes customField3, which getCustomField3 reads back.
    public void setCustomField3(String value) {
        this.customField3 = value;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String value) {
        this.notes = value;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String value) {
        this.imageFileName = value;
    }

    public BigDecimal getNetPrice1() {
        return netPrice1;
    }

    public void setNetPrice1(BigDecimal value) {
        this.netPrice1 = value;
    }

    public BigDecimal getGrossPrice1() {
        return grossPrice1;
    }

    public void setGrossPrice1(BigDecimal value) {
        this.grossPrice1 = value;
    }

    public BigDecimal getNetPrice2() {
        return netPrice2;
    }

    public void setNetPrice2(BigDecimal value) {
        this.netPrice2 = value;
    }

    public BigDecimal getGrossPrice2() {
        return grossPrice2;
    }

    public void setGrossPrice2(BigDecimal value) {
        this.grossPrice2 = value;
    }

    public BigDecimal getNetPrice3() {
        return netPrice3;
    }

    public void setNetPrice3(BigDecimal value) {
        this.netPrice3 = value;
    }

    public BigDecimal getGrossPrice3() {
        return grossPrice3;
    }

    public void setGrossPrice3(BigDecimal value) {
        this.grossPrice3 = value;
    }

    public BigDecimal getNetPrice4() {
        return netPrice4;
    }

    public void setNetPrice4(BigDecimal value) {
        this.netPrice4 = value;
    }

    public BigDecimal getGrossPrice4() {
        return grossPrice4;
    }

    public void setGrossPrice4(BigDecimal value) {
        this.grossPrice4 = value;
    }

    public BigDecimal getNetPrice5() {
        return netPrice5;
    }

    public void setNetPrice5(BigDecimal value) {
        this.netPrice5 = value;
    }

    public BigDecimal getGrossPrice5() {
        return grossPrice5;
    }

    public void setGrossPrice5(BigDecimal value) {
        this.grossPrice5 = value;
    }

    public BigDecimal getNetPrice6() {
        return netPrice6;
    }

    public void setNetPrice6(BigDecimal value) {
        this.netPrice6 = value;
    }

    public BigDecimal getGrossPrice6() {
        return grossPrice6;
    }

    public void setGrossPrice6(BigDecimal value) {
        this.grossPrice6 = value;
    }

    public BigDecimal getNetPrice7() {
        return netPrice7;
    }

    public void setNetPrice7(BigDecimal value) {
        this.netPrice7 = value;
    }

    public BigDecimal getGrossPrice7() {
        return grossPrice7;
    }

    public void setGrossPrice7(BigDecimal value) {
        this.grossPrice7 = value;
    }

    public BigDecimal getNetPrice8() {
        return netPrice8;
    }

    public void setNetPrice8(BigDecimal value) {
        this.netPrice8 = value;
    }

    public BigDecimal getGrossPrice8() {
        return grossPrice8;
    }

    public void setGrossPrice8(BigDecimal value) {
        this.grossPrice8 = value;
    }

    public BigDecimal getNetPrice9() {
        return netPrice9;
    }

    public void setNetPrice9(BigDecimal value) {
        this.netPrice9 = value;
    }

    public BigDecimal getNetEcoFee() {
        return netEcoFee;
    }

    // The parameter has the same name as the field, so the this. qualifier is needed to assign the
    // field instead of the parameter itself.
    public void setGrossEcoFee(BigDecimal grossEcoFee) {
        this.grossEcoFee = grossEcoFee;
    }

    public BigDecimal getGrossEcoFee() {
        return grossEcoFee;
    }

    // Uses the same shadowing pattern as setGrossEcoFee, so this.netEcoFee names the field.
    public void setNetEcoFee(BigDecimal netEcoFee) {
        this.netEcoFee = netEcoFee;
    }

    public BigDecimal getGrossPrice9() {
        return grossPrice9;
    }

    public void setGrossPrice9(BigDecimal value) {
        this.grossPrice9 = value;
    }

    public String getSupplierCode() {
        return supplierCode;
    }

    public void setSupplierCode(String value) {
        this.supplierCode = value;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String value) {
        this.supplierName = value;
    }

    public String getSupplierProductCode() {
        return supplierProductCode;
    }

    public void setSupplierProductCode(String value) {
        this.supplierProductCode = value;
    }

    public BigDecimal getSupplierNetPrice() {
        return supplierNetPrice;
    }

    public void setSupplierNetPrice(BigDecimal value) {
        this.supplierNetPrice = value;
    }

    public BigDecimal getSupplierGrossPrice() {
        return supplierGrossPrice;
    }

    public void setSupplierGrossPrice(BigDecimal value) {
        this.supplierGrossPrice = value;
    }

    public String getSupplierNotes() {
        return supplierNotes;
    }

    public void setSupplierNotes(String value) {
        this.supplierNotes = value;
    }

    // Returns the Boolean wrapper, which may be null. Because access is by field, the is-prefix on
    // this accessor does not affect how the element binds.
    public Boolean isManageWarehouse() {
        return manageWarehouse;
    }

    public void setManageWarehouse(Boolean value) {
        this.manageWarehouse = value;
    }

    public String getWarehouseLocation() {
        return warehouseLocation;
    }

    public void setWarehouseLocation(String value) {
        this.warehouseLocation = value;
    }

    public BigDecimal getOrderWaitDays() {
        return orderWaitDays;
    }

    // Takes a BigDecimal, so fractional values such as 2.5 are stored as given. No rounding to
    // whole days happens here.
    public void setOrderWaitDays(BigDecimal value) {
        this.orderWaitDays = value;
    }

    public BigDecimal getOrderStep() {
        return orderStep;
    }

    public void setOrderStep(BigDecimal value) {
        this.orderStep = value;
    }

    public BigDecimal getMinStock() {
        return minStock;
    }

    public void setMinStock(BigDecimal value) {
        this.minStock = value;
    }

    public BigDecimal getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(BigDecimal value) {
        this.availableQty = value;
    }

    public BigDecimal getOrderedQty() {
        return orderedQty;
    }

    public void setOrderedQty(BigDecimal value) {
        this.orderedQty = value;
    }

    public String getSizeUm() {
        return sizeUm;
    }

    public void setSizeUm(String value) {
        this.sizeUm = value;
    }

    public BigDecimal getNetSizeX() {
        return netSizeX;
    }

    public void setNetSizeX(BigDecimal value) {
        this.netSizeX = value;
    }

    public BigDecimal getNetSizeY() {
        return netSizeY;
    }

    public void setNetSizeY(BigDecimal value) {
        this.netSizeY = value;
    }

    public BigDecimal getNetSizeZ() {
        return netSizeZ;
    }

    public void setNetSizeZ(BigDecimal value) {
        this.netSizeZ = value;
    }

    public BigDecimal getPackingSizeX() {
        return packingSizeX;
    }

    public void setPackingSizeX(BigDecimal value) {
        this.packingSizeX = value;
    }

    public BigDecimal getPackingSizeY() {
        return packingSizeY;
    }

    public void setPackingSizeY(BigDecimal value) {
        this.packingSizeY = value;
    }

    public BigDecimal getPackingSizeZ() {
        return packingSizeZ;
    }

    public void setPackingSizeZ(BigDecimal value) {
        this.packingSizeZ = value;
    }

    public String getWeightUm() {
        return weightUm;
    }

    public void setWeightUm(String value) {
        this.weightUm = value;
    }

    public BigDecimal getNetWeight() {
        return netWeight;
    }

    public void setNetWeight(BigDecimal value) {
        this.netWeight = value;
    }

    public BigDecimal getGrossWeight() {
        return grossWeight;
    }

    public void setGrossWeight(BigDecimal value) {
        this.grossWeight = value;
    }

    // Returns the live wrapper. Adding to getExtrabarcodes().getBarcode() changes this product
    // directly, with no setter call needed.
    public Extrabarcodes getExtrabarcodes() {
        return extrabarcodes;
    }

    public void setExtrabarcodes(Extrabarcodes value) {
        this.extrabarcodes = value;
    }

    public Variants getVariants() {
        return variants;
    }

    public void setVariants(Variants value) {
        this.variants = value;
    }


    // Anonymous complex type (empty name) that wraps a repeated Barcode element, so the XML nests
    // the barcode list inside an Extrabarcodes element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "barcode"
    })
    public static class Extrabarcodes {

        // Each Barcode child element appends one entry, in document order. Duplicate barcodes are
        // kept as separate entries.
        @XmlElement(name = "Barcode", required = true)
        protected List<Barcode> barcode;

        // Creates the list on first call and returns it live, not a copy. If the element had no
        // Barcode children the field is null and this returns a new empty list, so callers never
        // receive null and their additions become part of the object.
        public List<Barcode> getBarcode() {
            if (barcode == null) {
                barcode = new ArrayList<Barcode>();
            }
            return this.barcode;
        }


        // Holds one barcode, carrying its text content and a quantity attribute in a single
        // element.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "value"
        })
        public static class Barcode {

            // XmlValue binds the element's text content here. For example, <Barcode
            // PackageQty="6">X1</Barcode> gives value "X1" and packageQty 6.
            @XmlValue
            protected String value;
            // Null when the PackageQty attribute is missing. An attribute such as "0.5" keeps its
            // decimal scale.
            @XmlAttribute(name = "PackageQty")
            protected BigDecimal packageQty;

            public String getValue() {
                return value;
            }

            // The parameter shadows the field, so the this. prefix is what makes the assignment
            // reach the field.
            public void setValue(String value) {
                this.value = value;
            }

            public BigDecimal getPackageQty() {
                return packageQty;
            }

            public void setPackageQty(BigDecimal value) {
                this.packageQty = value;
            }

        }

    }


    // Anonymous wrapper around the repeated Variant elements. Each one binds to a VariantType,
    // which ObjectFactory can create.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "variant"
    })
    public static class Variants {

        @XmlElement(name = "Variant", required = true)
        protected List<VariantType> variant;

        // Lazily creates the list just as Extrabarcodes.getBarcode does: it is never null once
        // called, and it is shared live with this object.
        public List<VariantType> getVariant() {
            if (variant == null) {
                variant = new ArrayList<VariantType>();
            }
            return this.variant;
        }

    }


    // Binds an element that has both text content and three attributes. The text goes to value and
    // each attribute goes to its own field.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "value"
    })
    public static class Vat {

        // Receives the text inside the Vat element. It is a String, so whatever the text holds
        // stays unparsed here.
        @XmlValue
        protected String value;
        // Parsed as a decimal from the Perc attribute. Perc="22" gives a BigDecimal of 22 with
        // scale 0, and the field is null if the attribute is missing.
        @XmlAttribute(name = "Perc")
        protected BigDecimal perc;
        // Named clazz because class is a reserved word in Java. The XmlAttribute name still maps
        // it to the Class attribute.
        @XmlAttribute(name = "Class")
        protected String clazz;
        @XmlAttribute(name = "Description")
        protected String description;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
        // Returns the parsed percentage as stored. Nothing here links it to the product's net or
        // gross prices.
        public BigDecimal getPerc() {
            return perc;
        }

        public void setPerc(BigDecimal value) {
            this.perc = value;
        }

        public String getClazz() {
            return clazz;
        }

        // Sets the value written out as the Class attribute. A null value leaves the attribute out
        // when marshalling.
        public void setClazz(String value) {
            this.clazz = value;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String value) {
            this.description = value;
        }

    }

}
