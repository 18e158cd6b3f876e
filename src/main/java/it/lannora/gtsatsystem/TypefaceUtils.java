package it.lannora.gtsatsystem;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Sets an app-wide font by replacing one of Typeface's static fields.
 */
public class TypefaceUtils {
    private static final String DEBUG_TAG = "TypefaceUtils";

    /**
     * For example ("DEFAULT", "fonts/HelveticaNeue.ttf") replaces Typeface.DEFAULT with that asset.
     * A missing asset or field is logged and leaves the font unchanged.
     */
    public static void overrideFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface lTypeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field lField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            lField.setAccessible(true);
            lField.set(null, lTypeface);
        } catch (Exception e) {
            GtLog.w(DEBUG_TAG, String.format("overrideFont %s (%s): %s", staticTypefaceFieldName, fontAssetName, e.toString()));
        }
    }
}
