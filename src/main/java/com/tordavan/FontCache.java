package com.tordavan;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {
    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();
    private static Hashtable<Integer, Typeface> typefaceDefault = new Hashtable<Integer, Typeface>();

    /**
     * Returns null when context is null, or when the named font loads neither from the assets nor
     * from fontFullPath, so that FontJob can try its next name. A null or empty fontPath falls
     * through to the default typeface for the weight.
     */
    public static Typeface get(String fontPath, String fontFullPath, int fontWeight, Context context) {
        if ( context == null ) {
            return null;
        }

        Typeface typeface = null;

        if ( fontPath != null ) {
            if (fontPath.length() > 0) {

                // Splits on backslash, pipe or slash and keeps the last segment, so "a/b/Foo.ttf"
                // becomes "Foo.ttf".
                final String[] splitPath = fontPath.split("[\\\\|/]");
                final String fontFileName = splitPath[splitPath.length-1];

                // Weight 7 gives the key "Foo.ttf:700". Weight 0 uses the bare file name.
                final String key = fontWeight != 0 ? (fontFileName + ":" + (fontWeight * 100)) : fontFileName;
                final String assetPath = "Fonts/" + fontFileName;

                typeface = fontCache.get(key);
                if ( typeface == null ) {

                    //asset
                    try {
                        typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                    }catch (Exception e){
                    }

                    //フルパスで直接
                    if ( typeface == null ) {
                        try {
                            typeface = Typeface.createFromFile(fontFullPath);
                        }catch (Exception e){
                            // If the file load throws, this returns null and does not fall back to
                            // the default typeface.
                            return null;
                        }
                    }

                    if ( typeface !=  null ) {
                        fontCache.put(key, typeface);
                    }
                }
            }
        }

        if ( typeface == null ) {
            //デフォルトフォント
            typeface = typefaceDefault.get(fontWeight);
            if ( typeface == null ) {
                // Nonzero weights are scaled by 100, so 4 becomes 400. Each weight is created once
                // and then reused. The weighted create is API 28+; below it the second argument is a
                // style.
                typeface = fontWeight == 0 ? Typeface.defaultFromStyle(Typeface.NORMAL) : android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                        ? Typeface.create(Typeface.DEFAULT, fontWeight * 100, false) : Typeface.create(Typeface.DEFAULT, fontWeight * 100);
                typefaceDefault.put(fontWeight, typeface);
            }
        }

        return typeface;
    }
}
