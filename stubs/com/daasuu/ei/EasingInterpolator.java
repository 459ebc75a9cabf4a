// Stand-in for the EasingInterpolator library (not served by any registry): an Interpolator that
// follows one Ease curve.
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {

    private static final float OVERSHOOT = 1.70158f;

    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float input) {
        switch (ease) {
            case BACK_IN:
                return input * input * ((OVERSHOOT + 1) * input - OVERSHOOT);
            case BACK_OUT:
            default:
                float t = input - 1;
                return t * t * ((OVERSHOOT + 1) * t + OVERSHOOT) + 1;
        }
    }
}
