/*
 * Overlay subclass whose setPoint and setDrawable bodies are empty.
 */
package com.lornelix.mapsdk.map;

import android.graphics.drawable.Drawable;

public class DirectionOverlay extends Overlay {


    public void setPoint(MapPoint point) {

    }

    public void setDrawable(Drawable drawable) {

    }

}
