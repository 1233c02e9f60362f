package com.lornelix.mapsdk.shopping;

/**
 * This interface defines objects those positions should not be adjusted to
 * avoid collisions with the other overlay items.
 */
public interface NotAffectPosition {

}
