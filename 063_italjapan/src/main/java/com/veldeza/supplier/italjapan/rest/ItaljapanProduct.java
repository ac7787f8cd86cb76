/*
 * Holds one product record from the supplier's product endpoint, filled by Jackson when
 * ItaljapanRestClient.getProduct reads the response body. Each annotated field is bound to a JSON
 * key that holds spaces and units, so the wire names can differ from the Java names. Price and
 * quantity carry no annotation and bind under the names "price" and "quantity" instead. Every
 * value is a String or a wrapper type, so a key missing from the payload leaves its field null
 * rather than zero or false. The class holds no logic: each accessor pair reads or replaces one
 * field.
 */
package com.veldeza.supplier.italjapan.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

public class ItaljapanProduct {
    /**
     * Keys are matched exactly as written, case and spaces included, so "Age" in the payload fills
     * this field while "age" would not.
     */
    @JsonProperty("Age")
    private String age;
    @JsonProperty("Band Color 1")
    private String bandColor1;
    @JsonProperty("Band Color 2")
    private String bandColor2;
    /**
     * Length in centimetres per the key's unit. The binding comes from the annotation text, so
     * renaming the Java field alone does not change which JSON value lands here.
     */
    @JsonProperty("Band Lenght (cm)")
    private Integer bandLenght;
    @JsonProperty("Band Material 1")
    private String bandMaterial1;
    /**
     * Width in millimetres; Integer rather than int so a missing value reads as null, not 0.
     */
    @JsonProperty("Band Width (mm)")
    private Integer bandWidth;
    @JsonProperty("Bezel Function")
    private String bezelFunction;
    @JsonProperty("Brand")
    private String brand;
    @JsonProperty("Calendar")
    private String calendar;
    @JsonProperty("Case Color 1")
    private String caseColor1;
    /**
     * Diameter in millimetres, held as a nullable Integer like the band sizes.
     */
    @JsonProperty("Case Diameter (mm)")
    private Integer caseDiameter;
    @JsonProperty("Case Material 1")
    private String caseMaterial1;
    /**
     * Thickness in millimetres; null when the payload omits the key.
     */
    @JsonProperty("Case Thickness (mm)")
    private Integer caseThickness;
    @JsonProperty("Closure")
    private String closure;
    @JsonProperty("Crown")
    private String crown;
    @JsonProperty("Crystal")
    private String crystal;
    @JsonProperty("Dial Color 1")
    private String dialColor1;
    @JsonProperty("Dial Color 2")
    private String dialColor2;
    @JsonProperty("Display Type")
    private String displayType;
    @JsonProperty("Features")
    private String features;
    @JsonProperty("Gender")
    private String gender;
    @JsonProperty("Item")
    private String item;
    @JsonProperty("Limited Edition")
    private String limitedEdition;
    @JsonProperty("Luminous Hands")
    private String luminousHands;
    @JsonProperty("Luminous Indexes")
    private String luminousIndexes;
    @JsonProperty("Model")
    private String model;
    @JsonProperty("Movement Type")
    private String movementType;
    @JsonProperty("Style")
    private String style;
    @JsonProperty("Water Resistance")
    private String waterResistance;
    /**
     * Weight in grams, again a nullable Integer so an absent key cannot be mistaken for a
     * weightless item.
     */
    @JsonProperty("Weight (gr)")
    private Integer weight;
    /**
     * Kept as text, so any leading zeros in the code survive, which a numeric type would drop.
     */
    @JsonProperty("Barcode")
    private String barcode;
    @JsonProperty("Image")
    private String image;
    /**
     * Free text as sent by the supplier; nothing here checks its format.
     */
    @JsonProperty("Manufacturer Code")
    private String manufacturerCode;
    @JsonProperty("Long Description")
    private String longDescription;
    @JsonProperty("Short Description")
    private String shortDescription;
    private BigDecimal price;
    /**
     * Bound under the name "quantity" the same way as price; null when the key is absent.
     */
    private Integer quantity;

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getBandColor1() {
        return bandColor1;
    }

    public void setBandColor1(String bandColor1) {
        this.bandColor1 = bandColor1;
    }

    public String getBandColor2() {
        return bandColor2;
    }

    public void setBandColor2(String bandColor2) {
        this.bandColor2 = bandColor2;
    }

    public Integer getBandLenght() {
        return bandLenght;
    }

    public void setBandLenght(Integer bandLenght) {
        this.bandLenght = bandLenght;
    }

    public String getBandMaterial1() {
        return bandMaterial1;
    }

    public void setBandMaterial1(String bandMaterial1) {
        this.bandMaterial1 = bandMaterial1;
    }

    public Integer getBandWidth() {
        return bandWidth;
    }

    public void setBandWidth(Integer bandWidth) {
        this.bandWidth = bandWidth;
    }

    public String getBezelFunction() {
        return bezelFunction;
    }

    public void setBezelFunction(String bezelFunction) {
        this.bezelFunction = bezelFunction;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getCalendar() {
        return calendar;
    }

    public void setCalendar(String calendar) {
        this.calendar = calendar;
    }

    public String getCaseColor1() {
        return caseColor1;
    }

    public void setCaseColor1(String caseColor1) {
        this.caseColor1 = caseColor1;
    }

    public Integer getCaseDiameter() {
        return caseDiameter;
    }

    public void setCaseDiameter(Integer caseDiameter) {
        this.caseDiameter = caseDiameter;
    }

    public String getCaseMaterial1() {
        return caseMaterial1;
    }

    public void setCaseMaterial1(String caseMaterial1) {
        this.caseMaterial1 = caseMaterial1;
    }

    public Integer getCaseThickness() {
        return caseThickness;
    }

    public void setCaseThickness(Integer caseThickness) {
        this.caseThickness = caseThickness;
    }

    public String getClosure() {
        return closure;
    }

    public void setClosure(String closure) {
        this.closure = closure;
    }

    public String getCrown() {
        return crown;
    }

    public void setCrown(String crown) {
        this.crown = crown;
    }

    public String getCrystal() {
        return crystal;
    }

    public void setCrystal(String crystal) {
        this.crystal = crystal;
    }

    public String getDialColor1() {
        return dialColor1;
    }

    public void setDialColor1(String dialColor1) {
        this.dialColor1 = dialColor1;
    }

    public String getDialColor2() {
        return dialColor2;
    }

    public void setDialColor2(String dialColor2) {
        this.dialColor2 = dialColor2;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getLimitedEdition() {
        return limitedEdition;
    }

    public void setLimitedEdition(String limitedEdition) {
        this.limitedEdition = limitedEdition;
    }

    public String getLuminousHands() {
        return luminousHands;
    }

    public void setLuminousHands(String luminousHands) {
        this.luminousHands = luminousHands;
    }

    public String getLuminousIndexes() {
        return luminousIndexes;
    }

    public void setLuminousIndexes(String luminousIndexes) {
        this.luminousIndexes = luminousIndexes;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getMovementType() {
        return movementType;
    }

    public void setMovementType(String movementType) {
        this.movementType = movementType;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getWaterResistance() {
        return waterResistance;
    }

    public void setWaterResistance(String waterResistance) {
        this.waterResistance = waterResistance;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public BigDecimal getPrice() {
        return price;
    }

    /**
     * Jackson calls this with the parsed amount; if the key never appears it is not called and the
     * field stays null.
     */
    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(String manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }
}
