/*
 * Gives the bounded animator spring physics. Inside the bounds, friction decays the velocity;
 * outside them, a damped spring pulls the position back toward the nearest bound. Each advance
 * applies one acceleration, computed at the start of the step, for the whole step.
 */
package com.lornelix.mapsdk.map;

class SpringAnimator extends BoundedAnimator {
    private float friction;

    private float stiffness;
    private float damping;

    public void setFriction(float friction) {
        this.friction = friction;
    }

    public void setSpring(float stiffness, float dampingRatio) {
        // damping = 2 * ratio * sqrt(stiffness), which is the critical value for unit mass when
        // ratio is 1: stiffness 100 and ratio 1 give 20.
        float dampingCritical = (float) Math.sqrt(stiffness);
        this.stiffness = stiffness;
        this.damping = 2.0f * dampingRatio * dampingCritical;
    }

    private float computeAcceleration() {
        float acceleration = 0;
        float offset = getBoundsOffset();
        if (offset != 0) {
            // Position 110 past upperBound 100, at rest, with stiffness 100 gives an acceleration
            // of -10 * 100 = -1000.
            acceleration = offset * stiffness - damping * velocity;
        } else {
            acceleration = -friction * velocity;
        }

        return acceleration;
    }

    @Override
    protected void advance(int timeMs) {
        float dt = timeMs / 1000.0f;

        float acceleration = computeAcceleration();
        float deltaPos = velocity * dt + 0.5f * acceleration * dt * dt;

        position += deltaPos;
        velocity += acceleration * dt;
    }
}
