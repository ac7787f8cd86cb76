package com.veldeza.common.shop;

import com.veldeza.common.model.db.company.Catalog_category;

import java.util.Locale;
import java.util.Objects;

/**
 * The three category levels of a catalog category. Keys are equal when the levels match ignoring
 * case and surrounding spaces, as the database collation compares them; null counts as "".
 */
public class CatalogCategoryKey {

    private final String c1;
    private final String c2;
    private final String c3;

    public CatalogCategoryKey(Catalog_category cc) {
        this.c1 = cc.getCategory1();
        this.c2 = cc.getCategory2();
        this.c3 = cc.getCategory3();
    }

    public String getC1() {
        return c1;
    }

    public String getC2() {
        return c2;
    }

    public String getC3() {
        return c3;
    }

    /**
     * null, "" and "  " all normalize to "". Example: " Shoes " and "SHOES" become "shoes", so
     * they are equal keys. Locale.ROOT keeps the lowercasing the same whatever the default locale
     * is.
     */
    private static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CatalogCategoryKey)) return false;
        CatalogCategoryKey k = (CatalogCategoryKey) o;
        return norm(c1).equals(norm(k.c1)) && norm(c2).equals(norm(k.c2)) && norm(c3).equals(norm(k.c3));
    }

    /**
     * Hashes the same normalized values that equals compares, so equal keys always give the same
     * hash in maps and sets.
     */
    @Override
    public int hashCode() {
        return Objects.hash(norm(c1), norm(c2), norm(c3));
    }

    /**
     * Prints the raw values, not the normalized ones. Two equal keys can print differently, and a
     * null level prints as "null".
     */
    @Override
    public String toString() {
        return c1 + "|" + c2 + "|" + c3;
    }
}
