/*
 * Getters and setters for a listing that ties a product to a shop and a catalog, with a message
 * class and a price.
 */
package com.veldeza.common.model.db;

public interface IListing {

    public Long getProduct();

    public void setProduct(Long product);

    public Long getShop();

    public void setShop(Long shop);

    public Long getCatalog();

    public void setCatalog(Long catalog);

    public String getMessage_class();

    public void setMessage_class(String message_class);

    public Double getPrice();

    public void setPrice(Double price);

}
