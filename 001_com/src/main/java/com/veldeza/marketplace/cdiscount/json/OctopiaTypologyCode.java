/*
 * Two typology codes, matched by exact name when OctopiaSearchDiscussion is read.
 */
package com.veldeza.marketplace.cdiscount.json;

public enum OctopiaTypologyCode {
    Order,
    Offer,
}
