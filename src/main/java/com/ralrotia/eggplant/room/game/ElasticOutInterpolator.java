/*
 * Elastic easing curve: a sine wave whose swing decays by powers of two and settles on 1, with
 * tension setting the wave's period.
 */
package com.ralrotia.eggplant.room.game;

import android.view.animation.Interpolator;

/**
 * elastic-out UI动画类
 */
public class ElasticOutInterpolator implements Interpolator {

    private float tension;

    public ElasticOutInterpolator(float tension) {
        this.tension = tension;
    }

    @Override
    public float getInterpolation(float t) {
        // At t=0 the sine term is sin(-PI/2) = -1, giving 0; at t=1 it is scaled by 2^-10, so the
        // result is close to 1.
        return (float) (Math.pow(2, -10 * t) * Math.sin((t - tension / 4) *
                (2 * Math.PI) / tension) + 1);
    }

}
