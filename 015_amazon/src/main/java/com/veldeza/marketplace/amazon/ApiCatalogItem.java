/*
 * Wraps one catalog object of any type T and declares the reads each subclass must supply from it:
 * image, category, part number, brand, and package weight with its unit. The wrapped object is
 * fixed at construction.
 */
package com.veldeza.marketplace.amazon;

public abstract class ApiCatalogItem<T> {

    private T object;

    public ApiCatalogItem(T object) {
        super();
        this.object = object;
    }

    public T getObject(){
        return object;
    }

    abstract public boolean hasImage();

    abstract public String getImageURL();
    
    abstract public String getCatalogCategory();

    abstract public String getMPN();

    abstract public String getBrand();


    abstract public boolean hasPackageDimensions();
    
    abstract public Double getPackageDimensions_Weight();

    abstract public String getPackageDimensions_WeightUM();
    
}
