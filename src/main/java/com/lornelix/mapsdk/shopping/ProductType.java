package com.lornelix.mapsdk.shopping;

/**
 * Define type of a products.
 */
public enum ProductType {
    /** Regular product. */
    GENERIC,

    /**
     * Any use of ordinal() depends on this declaration order.
     */
    FEATURED,

    /** Unfound product. */
    UNFOUND
}
