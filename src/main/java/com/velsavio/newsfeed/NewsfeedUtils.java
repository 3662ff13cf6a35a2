/*
 * Shared sizing and drawing helpers for the newsfeed views. Most constants are dp values converted
 * to pixels when the class is first initialized. The conversion reads display metrics from the
 * activity returned by Velsavio.getActivity(), so that activity must exist before any member of
 * this class is first touched. The methods build a pressed-state paint, shrink text to fit a box,
 * set a button's image with rounded corners, and replace a color's alpha.
 */
package com.velsavio.newsfeed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.ImageButton;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.velsavio.framework.Velsavio;

public class NewsfeedUtils
{
    public final static float DEFAULT_TITLE_SIZE = 14f;
    /**
     * In scaled pixels, 11.2, and later multiplied by density in setTextSize.
     */
    public final static float DEFAULT_BUTTON_TITLE_SIZE = 10.0f * 1.12f;
    public final static float DEFAULT_CORNER_RADIUS = getPixelsFromDps(5f);
    public final static float DEFAULT_BUTTON_ICON_WIDTH = getPixelsFromDps(18f);
    public final static float DEFAULT_BUTTON_ICON_STROKE_WIDTH = getPixelsFromDps(1.5f);
    /**
     * The stroke extends half its width past each end of the arrow's lines, so two stroke widths
     * are subtracted; at density 2 this is 16 - 2 × 3 = 10 px.
     */
    public final static float DEFAULT_ARROW_WIDTH = getPixelsFromDps(8f) - 2*DEFAULT_BUTTON_ICON_STROKE_WIDTH;
    public final static float DEFAULT_ARROW_MARGIN = getPixelsFromDps(11f);
    public final static float DEFAULT_SMALL_DEVICES_MARGIN = getPixelsFromDps(4f);
    public final static float DEFAULT_DOT_WIDTH = getPixelsFromDps(10f);
    public final static float DEFAULT_DOT_MARGIN = DEFAULT_DOT_WIDTH;
    public final static float DEFAULT_VIDEO_LOADING_LINE_WIDTH = getPixelsFromDps(10f);
    public final static float DEFAULT_VIDEO_ICON_WIDTH =  getPixelsFromDps(12f);
    public final static float DEFAULT_BORDER_STROKE_WIDTH = getPixelsFromDps(1f);

    
    public static float getPixelsFromDps(float dps)
    {
        // Multiplies dps by the display density, so 5 dp at density 2 gives 10 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dps, getActivity().getResources().getDisplayMetrics());
    }

    public static Activity getActivity()
    {
        return Velsavio.getActivity();
    }
    
    public static Paint getClickPaint()
    {
        Paint clickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clickPaint.setStyle(Paint.Style.FILL);
        // Grey at alpha 80 of 255, about 31 % opacity, meant to be drawn over content.
        clickPaint.setARGB(80, 105, 105, 105);
        return clickPaint;
    }

    public static void setTextSize(float desiredSizeScaledPixels, String text, TextPaint textPaint, int maxWidthPixels, int maxHeightPixels)
    {
        float density = getActivity().getResources().getDisplayMetrics().density;
        // Converts using density, not the font-scaled density, so the size does not follow the
        // system font scale.
        float textSize = desiredSizeScaledPixels * density;

        textPaint.setTextSize(textSize);
        
        // A zero or negative limit in either direction skips fitting, so the text keeps its full
        // size.
        if (maxWidthPixels > 0 && maxHeightPixels > 0)
        {   // If we have a maximum width and height, calculate text bounds and reduce its size to fit in that area.
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);

            // Shrinks by one pixel and measures again until both dimensions fit; for example, 28
            // px text measuring 120 px wide in a 100 px box goes to 27, 26 and so on.
            while (bounds.width() > maxWidthPixels || bounds.height() > maxHeightPixels)
            {
                textSize -= 1.0f;
                textPaint.setTextSize(textSize);
                textPaint.getTextBounds(text, 0, text.length(), bounds);
            }
        }
    }

    public static void setMediaImage(ImageButton imageButton, Bitmap backgroundImage, boolean isWideImage)
    {  
        if(isWideImage) // Use rounded corners.
        {
            // With null resources, the drawable uses the bitmap's own density.
            RoundedBitmapDrawable roundedBackgroundImage = RoundedBitmapDrawableFactory.create(null, backgroundImage);
            
            // The radius applies in bitmap pixels before the image is scaled to the button, so the
            // screen radius is scaled by bitmap width over button width: a 1200 px bitmap with a
            // 10 px radius on a 600 px button gives 1200 × 10 / 600 / 2 = 10 at density 2.
            float correctCornerRadius =  ((float)backgroundImage.getWidth()) * DEFAULT_CORNER_RADIUS / ((float)imageButton.getWidth()) / getActivity().getResources().getDisplayMetrics().density;
            roundedBackgroundImage.setCornerRadius(correctCornerRadius);
            imageButton.setImageDrawable(roundedBackgroundImage);
        }
        else
        {
            imageButton.setImageBitmap(backgroundImage);
        }
    }

    public static int getColorWithAlpha(int color, int alpha)
    {
        // Alpha 0, 255 or any value outside 1–254 returns the color unchanged; otherwise
        // 0xFF112233 with alpha 128 becomes 0x80112233.
        if(alpha > 0 && alpha < 255)
            return color & 0x00ffffff | (alpha << 24);
        else
            return color;
    }
}
