/*
 * Holds colour resource ids, radii and options from the factory methods, and turns them into
 * drawables only when applyTo runs, resolving colours and dp against the view's context. Every
 * factory ends in the constructor or one of the four create overloads; the others are aliases.
 * Without disabled colours the view gets a single GradientDrawable. With them it gets a
 * StateListDrawable that picks the disabled fill when the view is not enabled.
 */
package com.ralrotia.commonutils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

/**
 * Builds a rounded background from colour resources and sets it on a view. Radii are in dp: one
 * value for every corner, four for top-left, top-right, bottom-right, bottom-left; none gives
 * square corners. Without radii, ofColor and of(color) give an oval.
 */
public class CornerBackground {
    /**
     * Colour resource ids, not ARGB values; build resolves them.
     */
    private final int[] colors;
    private int[] disabledColors;
    private GradientDrawable.Orientation orientation = GradientDrawable.Orientation.LEFT_RIGHT;
    private final float[] radii;
    private int strokeColor;
    private float strokeWidth;
    private boolean oval;

    protected CornerBackground(int[] colors, float[] radii) {
        this.colors = colors;
        this.radii = radii;
    }

    public static CornerBackground create(int[] colors, GradientDrawable.Orientation orientation, float[] radii) {
        CornerBackground background = new CornerBackground(colors, radii);
        background.orientation = orientation;
        return background;
    }

    /**
     * With colours for the disabled state.
     */
    public static CornerBackground create(int[] colors, int[] disabledColors, GradientDrawable.Orientation orientation, float[] radii) {
        CornerBackground background = create(colors, orientation, radii);
        background.disabledColors = disabledColors;
        return background;
    }

    public static CornerBackground create(int color, float[] radii) {
        // The single colour is stored twice so the gradient path draws a flat fill of that colour.
        return new CornerBackground(new int[]{color, color}, radii);
    }

    /**
     * With a border of strokeWidth dp.
     */
    public static CornerBackground create(int color, int strokeColor, float strokeWidth, float[] radii) {
        CornerBackground background = create(color, radii);
        background.strokeColor = strokeColor;
        background.strokeWidth = strokeWidth;
        return background;
    }

    public static CornerBackground ofGradient(int[] colors, GradientDrawable.Orientation orientation, float[] radii) {
        return create(colors, orientation, radii);
    }

    public static CornerBackground gradient(int[] colors, GradientDrawable.Orientation orientation, float[] radii) {
        return create(colors, orientation, radii);
    }

    public static CornerBackground ofColorRadii(int color, float[] radii) {
        return create(color, radii);
    }

    public static CornerBackground of(int color, float[] radii) {
        return create(color, radii);
    }

    public static CornerBackground solid(int color) {
        return create(color, new float[0]);
    }

    public static CornerBackground ofColor(int color) {
        // An empty radii array alone would give square corners; the oval flag makes build ignore
        // radii.
        CornerBackground background = create(color, new float[0]);
        background.oval = true;
        return background;
    }

    public static CornerBackground of(int color) {
        return ofColor(color);
    }

    public void applyTo(View view) {
        view.setBackground(build(view.getContext()));
    }

    public void apply(View view) {
        applyTo(view);
    }

    private Drawable build(Context context) {
        GradientDrawable normal = build(context, colors);
        if (disabledColors == null) {
            return normal;
        }
        StateListDrawable states = new StateListDrawable();
        // Added before the catch-all empty state because a StateListDrawable uses the first state
        // that matches, and the empty set matches every view.
        states.addState(new int[]{-android.R.attr.state_enabled}, build(context, disabledColors));
        states.addState(new int[0], normal);
        return states;
    }

    private GradientDrawable build(Context context, int[] colorRes) {
        int[] argb = new int[colorRes.length];
        for (int i = 0; i < colorRes.length; i++) {
            argb[i] = context.getResources().getColor(colorRes[i]);
        }
        GradientDrawable drawable = new GradientDrawable(orientation, argb);
        float density = context.getResources().getDisplayMetrics().density;
        if (oval) {
            drawable.setShape(GradientDrawable.OVAL);
        } else if (radii.length == 1) {
            drawable.setCornerRadius(radii[0] * density);
        } else if (radii.length == 4) {
            float[] corners = new float[8];
            for (int i = 0; i < 8; i++) {
                // setCornerRadii wants an x and a y radius per corner, so i / 2 repeats each
                // value: radii {4, 4, 0, 0} at density 2 gives {8, 8, 8, 8, 0, 0, 0, 0}.
                corners[i] = radii[i / 2] * density;
            }
            drawable.setCornerRadii(corners);
        }
        if (strokeWidth > 0) {
            // The width is rounded to the nearest pixel: 1.5 dp at density 2 gives 3.5 before the
            // cast, so 3 px. strokeColor is a resource id, like the fill colours.
            drawable.setStroke((int) (strokeWidth * density + 0.5f), context.getResources().getColor(strokeColor));
        }
        return drawable;
    }
}
