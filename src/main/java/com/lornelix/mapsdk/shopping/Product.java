package com.lornelix.mapsdk.shopping;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Stores information about product.
 * A product can be located in multiple Sections.
 * Multiple products can be located in the one Section.
 */
public class Product {

    /**
     * Product keeps Object identity for equals and hashCode, so two instances with the same id are
     * separate entries in every set.
     */
    private String name;
    private int id;

    /** Set of sections product located in. */
    private Set<Section> sections = new HashSet<Section>();
    private ProductType type;
    private String couponUrl;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(ProductType type) {
        this.type = type;
    }

    public ProductType getType() {
        return type;
    }

    /**
     * Returns the live set, so changes made through it change the product.
     */
    public Set<Section> getSections() {
        return sections;
    }

    public void addSection(Section section) {
        sections.add(section);
    }

    public String getCouponUrl() {
        return couponUrl;
    }

    public void setCouponUrl(String couponUrl) {
        this.couponUrl = couponUrl;
    }

    /**
     * False for both a null and an empty URL.
     */
    public boolean hasCouponUrl() {
        return !TextUtils.isEmpty(couponUrl);
    }

    @Override
    public String toString() {
        return name;
    }
}
