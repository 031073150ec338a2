package com.pelvotia.replyany.Support;

import android.view.animation.Interpolator;

public class MyBounceInterpolator implements Interpolator {

    public double mAmplitude = 1; // change it to 0.2 for small bounce
    public double mFrequency = 10; // change it to 20 for bounce standing image

    /**
     * Both fields are overwritten here, so the initial values above apply only if the fields are
     * reassigned.
     */
    public MyBounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    /**
     * Computes f(t) = 1 - e^(-t/amplitude) * cos(frequency * t). With amplitude 1 and frequency
     * 10: f(0) = 0, and f(1) = 1 + 0.368 * 0.839 ≈ 1.31, which overshoots before settling toward
     * 1.
     */
    @Override
    public float getInterpolation(float input) {
        return (float) (-1 * Math.pow(Math.E, -input / mAmplitude) *
                Math.cos(mFrequency * input) + 1);
    }
}
