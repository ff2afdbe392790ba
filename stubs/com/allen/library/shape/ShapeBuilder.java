// Stand-in for the SuperTextView shape library's ShapeBuilder (not served here): keeps a solid colour and paints it as a GradientDrawable.
package com.allen.library.shape;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ShapeBuilder {
    private int solidColor;

    public ShapeBuilder setSolidColor(int color) {
        solidColor = color;
        return this;
    }

    /**
     * Applies only the solid colour; the library's builder also applies its own corners, stroke
     * and gradient.
     */
    public void into(View view) {
        GradientDrawable drawable = new GradientDrawable();
        Drawable old = view.getBackground();
        if (old instanceof GradientDrawable) {
            // Keep the shape and corners the view already had.
            GradientDrawable previous = (GradientDrawable) old;
            drawable.setShape(previous.getShape());
            float[] radii = previous.getCornerRadii();
            if (radii != null) drawable.setCornerRadii(radii);
            else drawable.setCornerRadius(previous.getCornerRadius());
        }
        drawable.setColor(solidColor);
        view.setBackground(drawable);
    }
}
