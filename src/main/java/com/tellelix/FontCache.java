package com.tellelix;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache
{
    private static Hashtable<String, Typeface> fontCache = new Hashtable<>();

    private static Hashtable<Integer, Typeface> typefaceDefault = new Hashtable<>();

    /**
     * Returns a cached Typeface for a font file, or a cached default face of the given weight when
     * no name is given. It returns null when ctx is null, or when the named font loads neither from
     * the assets nor from fontPath, so that FontJob can try its next name.
     */
    public static Typeface get (String name, String fontPath, int fontWeight, Context ctx) {

        if (ctx == null) return null;

        int weight = fontWeight * 100;

        Typeface tf = null;

        if (name != null && name.length() > 0)
        {
            // keep only the file name part of the path
            String[] set = name.split("[\\\\|/]");
            name = set[set.length - 1];

            // The weight is part of the key so that one file requested at two weights gets two
            // entries. For example, "Roboto.ttf" at weight 7 gives the key "Roboto.ttf:700", and
            // weight 0 uses the bare name.
            String fontKey = weight != 0 ? name + ":" + weight : name;

            String qualifiedName = "Fonts/" + name;

            tf = fontCache.get(fontKey);

            if (tf == null)
            {
                try { tf = Typeface.createFromAsset(ctx.getAssets(), qualifiedName); } catch (Exception e) {}

                if (tf == null)
                {
                    // If the file load throws, the method returns null without falling back to the
                    // default face.
                    try { tf = Typeface.createFromFile(fontPath); } catch (Exception e) { return null; }
                }

                if (tf != null)
                {
                    fontCache.put(fontKey, tf);
                }
            }
        }

        if (tf == null)
        {
            // Default faces are cached by the unscaled fontWeight, not by the weight used in
            // fontKey.
            tf = typefaceDefault.get(fontWeight);

            if (tf == null)
            {
                // The weighted create is API 28+; below it the second argument is a style.
                tf = weight == 0 ? Typeface.defaultFromStyle(Typeface.NORMAL) : android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                        ? Typeface.create(Typeface.DEFAULT, weight, false) : Typeface.create(Typeface.DEFAULT, weight);
                typefaceDefault.put(fontWeight, tf);
            }
        }

        return tf;
    }
}
