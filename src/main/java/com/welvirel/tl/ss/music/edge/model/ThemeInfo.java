/*
 * Turns a theme index into a style resource id plus a background colour and a text colour, looked
 * up once in parallel arrays when the object is built.
 */
package com.welvirel.tl.ss.music.edge.model;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.welvirel.tl.sspro.music.R;

/**
 * Colours of one edge theme, picked by its index in THEME_NAMES. An unknown index gives the dark
 * theme.
 */
public class ThemeInfo {

    /**
     * The position of a name here is its theme index. STYLES, COLORS and TEXT_COLORS must keep the
     * same order.
     */
    public static final String[] THEME_NAMES = {"dark", "light", "lime", "yellow", "amber", "pink"};
    private static final int[] STYLES = {R.style.BarDark, R.style.BarLight, R.style.BarLime,
            R.style.BarYellow, R.style.BarAmber, R.style.BarPink};
    private static final int[] COLORS = {R.color.bar_dark, R.color.bar_light, R.color.bar_lime,
            R.color.bar_yellow, R.color.bar_amber, R.color.pink};
    private static final int[] TEXT_COLORS = {R.color.white, R.color.bar_text_dark, R.color.bar_text_dark,
            R.color.bar_text_dark, R.color.bar_text_dark, R.color.white};

    private final int style;
    private final int color;
    private final int textColor;

    public ThemeInfo(Context context, int theme) {
        // Bounds are checked against STYLES alone, so COLORS and TEXT_COLORS must be at least as
        // long as STYLES.
        int index = theme >= 0 && theme < STYLES.length ? theme : 0;
        style = STYLES[index];
        // Colour resources are resolved to ARGB ints here, once per instance, against the given
        // context.
        color = ContextCompat.getColor(context, COLORS[index]);
        textColor = ContextCompat.getColor(context, TEXT_COLORS[index]);
    }

    public int getStyle() {
        return style;
    }

    public int getColor() {
        return color;
    }

    public int getTextColor() {
        return textColor;
    }
}
