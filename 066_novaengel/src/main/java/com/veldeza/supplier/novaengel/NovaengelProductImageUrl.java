package com.veldeza.supplier.novaengel;

/**
 * Image url of a product, one row of the image CSV.
 */
public class NovaengelProductImageUrl {

    /**
     * Both fields are final and set once in the constructor; there are no setters.
     */
    private final long id;
    private final String url;

    public NovaengelProductImageUrl(long id, String url) {
        this.id = id;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
