package com.lornelix.mapsdk.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;

/**
 * An ImageZoomView that turns the level about the view's centre, for the compass. While locked
 * (during a multi-touch gesture) the map holds its turn.
 */
class RotateZoomImageView extends ImageZoomView {

    private final MapProjection projection = new MapProjection(this);
    private float mapRotation;
    private boolean locked;

    public RotateZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoordinateTransform getProjection() {
        return projection;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Turns the map clockwise by degrees on the screen, unless locked.
     */
    void setMapRotation(float degrees) {
        if (!locked) {
            mapRotation = degrees;
            updateMatrix();
            invalidate();
        }
    }

    /**
     * Undoing a clockwise turn of the screen is, with y up, a counter-clockwise turn by the same
     * angle about the centre (w / 2, -h / 2), which is what Matrix.setRotate does.
     */
    private void updateMatrix() {
        Matrix m = new Matrix();
        m.setRotate(mapRotation, getWidth() / 2.0f, -getHeight() / 2.0f);
        projection.setMatrix(m);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(mapRotation, getWidth() / 2.0f, getHeight() / 2.0f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
