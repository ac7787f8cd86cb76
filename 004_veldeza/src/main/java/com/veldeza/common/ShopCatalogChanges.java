/*
 * Collects what changed in a shop's catalog setup during one operation. It holds flags for
 * activation, filter and catalog changes and for a forced listing update, plus ordered,
 * duplicate-free sets of touched category names, rule ids and copies of previous rules. Callers
 * record changes through the add and set methods, then ask hasChanged whether anything is pending.
 */
package com.veldeza.common;

import com.veldeza.common.model.db.company.Shop_rule;

import java.beans.Transient;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ShopCatalogChanges {
    private boolean hasBeenActivated = false;
    private boolean filterChanged = false;
    /**
     * LinkedHashSet keeps first-insertion order and drops repeats, so adding the same category or
     * rule id twice records it once.
     */
    private Set<String> categories = new LinkedHashSet<>();
    private Set<Long> ruleIds = new LinkedHashSet<>();
    /**
     * Holds the copies built by addOldRule, not the caller's own rule instances.
     */
    private Set<Shop_rule> oldRules = new LinkedHashSet<>();
    private boolean catalogChanged = false;
    private boolean forceListingToUpdate = false;

    public void addCategories(Collection<String> _categories) {
        categories.addAll(_categories);
    }

    public void setFilterChanged(boolean filterChanged) {
        this.filterChanged = filterChanged;
    }

    public void setHasBeenActivated(boolean hasBeenActivated) {
        this.hasBeenActivated = hasBeenActivated;
    }

    public boolean isHasBeenActivated() {
        return hasBeenActivated;
    }

    public boolean isFilterChanged() {
        return filterChanged;
    }

    public void addRule(Long idRule) {
        this.ruleIds.add(idRule);
    }

    public Set<String> getCategories() {
        return categories;
    }

    public Set<Long> getRuleIds() {
        return ruleIds;
    }

    /**
     * Returns true when any flag is set or any set is non-empty. forceListingToUpdate is not part
     * of the check, so an object with only that flag set still reports false.
     */
    @Transient
    public boolean hasChanged()
    {
        return hasBeenActivated
                || filterChanged
                || catalogChanged
                || categories.size()>0
                || ruleIds.size()>0
                || oldRules.size()>0;
    }

    /**
     * Stores a new Shop_rule rather than the given one. Only the fields below are copied, and id,
     * created and modified are cleared, so the snapshot keeps the rule's content without its
     * identity. Fields not set here keep the new object's defaults.
     */
    public void addOldRule(Shop_rule rule) {
        Shop_rule toAdd = new Shop_rule();
        toAdd.setCatalog_category1(rule.getCatalog_category1());
        toAdd.setCatalog_category2(rule.getCatalog_category2());
        toAdd.setCatalog_category3(rule.getCatalog_category3());
        toAdd.setEans(rule.getEans());
        toAdd.setInclusive(rule.getInclusive());
        toAdd.setPrice_start(rule.getPrice_start());
        toAdd.setPrice_end(rule.getPrice_end());
        toAdd.setQuantity_start(rule.getQuantity_start());
        toAdd.setQuantity_end(rule.getQuantity_end());
        toAdd.setWeight_start(rule.getWeight_start());
        toAdd.setWeight_end(rule.getWeight_end());
        toAdd.setRule_type(rule.getRule_type());
        toAdd.setSkus(rule.getSkus());
        toAdd.setTitle(rule.getTitle());
        toAdd.setDelivery_days_min(rule.getDelivery_days_min());
        toAdd.setDelivery_days_max(rule.getDelivery_days_max());
        toAdd.setShop_catalog(rule.getShop_catalog());
        toAdd.setPriority(rule.getPriority());
        toAdd.setId(null);
        toAdd.setCreated(null);
        toAdd.setModified(null);
        oldRules.add(toAdd);
    }

    public Set<Shop_rule> getOldRules() {
        return oldRules;
    }

    public void setCatalogChanged(boolean catalogChanged) {
        this.catalogChanged = catalogChanged;
    }

    public boolean isCatalogChanged() {
        return catalogChanged;
    }

    public boolean isForceListingToUpdate() {
        return forceListingToUpdate;
    }

    public void setForceListingToUpdate(boolean forceListingToUpdate) {
        this.forceListingToUpdate = forceListingToUpdate;
    }
}
