/*
 * The base node of the report tree, with credential, shop and catalog levels. It holds a type tag,
 * a label and a list of children. Subclasses define the five counters, either stored (catalog) or
 * summed from children (shop, credential).
 */
package com.veldeza.company.ws.listing.report;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are serialized directly whatever their visibility, and unknown properties are ignored
 * when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class ListingReport {

    private final String type;
    private String label;
    /**
     * Starts empty, so a node with no children reports 0 for every summed counter.
     */
    private List<ListingReport> children = new ArrayList<>();
    private boolean leaf = false;
    private boolean expanded = false;

    public ListingReport(String type, String label) {
        this.type = type;
        this.label = label;
    }

    public abstract Long getInsertions();

    public abstract Long getErrors();

    public abstract Long getInsert();

    public abstract Long getUpdate();

    public abstract Long getClose();

    public boolean isLeaf() {
        return leaf;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the live list, not a copy; subclasses cast it to their child type.
     */
    public List<? extends ListingReport> getChildren() {
        return children;
    }

    /**
     * The only way to add children, used through addShop and addCatalog.
     */
    protected void addChildren(final ListingReport lr) {
        children.add(lr);
    }

}
