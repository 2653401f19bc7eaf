/*
 * Shared typefaces in static fields, null until some code assigns them.
 */
package ru.quarebex.android.app.ui;

import android.graphics.Typeface;

public class Fonts {

    public static Typeface BEBAS_NEUE_REGULAR;
    public static Typeface BEBAS_NEUE_BOLD;
}
