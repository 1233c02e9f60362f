/*
 * Integrates a one-dimensional position and velocity over time, with an upper and a lower bound
 * that the physics may push back from. setState seeds the state and the clock. Each update turns
 * the elapsed time into a capped step and passes it to advance.
 */
package com.lornelix.mapsdk.map;

abstract class BoundedAnimator {
    protected float position;
    protected float velocity;

    /**
     * Longest step in milliseconds passed to advance: a stalled frame of 300 ms still advances
     * only 50 ms.
     */
    private static final int MAX_STEP_MS = 50;

    protected float upperBound = Float.MAX_VALUE;
    protected float lowerBound = -Float.MAX_VALUE;
    protected long lastTime = 0;

    public void setState(float position, float velocity, long time) {
        this.velocity = velocity;
        this.position = position;
        lastTime = time;
    }

    public float getPosition() {
        return position;
    }

    public float getVelocity() {
        return velocity;
    }

    public boolean isAtRest(float velocityThreshold, float positionThreshold) {
        boolean velocityRest = Math.abs(velocity) < velocityThreshold;
        // The bounds are widened by positionThreshold: with upperBound 100 and threshold 2, a
        // position of 101.5 counts as resting.
        boolean positionRest = (position - positionThreshold < upperBound) &&
                (position + positionThreshold > lowerBound);
        return velocityRest && positionRest;
    }

    public void setUpperBound(float upperBound) {
        this.upperBound = upperBound;
    }

    public void setLowerBound(float lowerBound) {
        this.lowerBound = lowerBound;
    }

    public void update(long time) {
        int deltaTime = (int) (time - lastTime);

        if (deltaTime > MAX_STEP_MS) {
            deltaTime = MAX_STEP_MS;
        }

        advance(deltaTime);

        lastTime = time;
    }

    protected float getBoundsOffset() {
        float offset = 0;
        // Signed distance back inside the bounds: position 120 with upperBound 100 gives -20, and
        // a position inside the bounds gives 0.
        if (position > upperBound) {
            offset = upperBound - position;
        } else if (position < lowerBound) {
            offset = lowerBound - position;
        }

        return offset;
    }

    protected abstract void advance(int timeMs);
}
