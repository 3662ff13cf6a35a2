/*
 * Robolectric tests for NewsfeedMessage, the NewsfeedArrow view and NewsfeedUtils helpers, run
 * with the game's activity launched. Messages are built as the scripts pass them. They are then
 * checked for default button texts, image decoding and video URL checks, which together decide
 * isValid. Arrow tests measure and lay out a view from an attribute set, draw it on a bitmap, and
 * read the recorded paths back. Utils tests cover dp conversion, shrinking text to a box, drawing
 * wide images with rounded corners, and alpha replacement.
 */
package com.velsavio.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.tellelix.LaunchTest;
import com.velsavio.mccharon.R;
import com.velsavio.newsfeed.ui.NewsfeedArrow;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath.Point;

/**
 * The newsfeed pieces with the app started (NewsfeedUtils sizes itself from the game's activity).
 * Drawing is read back from Robolectric's default (legacy) canvas, which records what is drawn on a
 * bitmap: the native graphics runtime is not shipped for Linux on Arm.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedTest {
    private Activity activity;

    /** Starts the app as LaunchTest.launch does: the provider, then the launch intent's activity. */
    @Before
    public void launch() throws Exception {
        // pixelsFollowDensity calls this again after changing qualifiers, so a new activity is
        // read.
        activity = LaunchTest.launch(RuntimeEnvironment.getApplication());
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes a transparent PNG of the given size, so the decoder gets real image bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    private static ShadowLegacyCanvas draw(View view) {
        // The legacy canvas shadow records each draw on this bitmap, and the caller reads them
        // back.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    private NewsfeedArrow arrow(boolean left, int maxWidth) {
        // left_arrow is given as the string "true" or "false". The AT_MOST specs let the view
        // choose its own size up to the limits.
        NewsfeedArrow arrow = new NewsfeedArrow(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.left_arrow, String.valueOf(left)).build());
        arrow.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Laying out at the measured size gives draw the bounds it paints within.
        arrow.layout(0, 0, arrow.getMeasuredWidth(), arrow.getMeasuredHeight());
        return arrow;
    }

    private static NewsfeedStyleAndroid style() {
        NewsfeedStyleAndroid style = new NewsfeedStyleAndroid();
        style.buttonBackgroundHexColor = "#202020";
        // Red is what the chevron's path paint is later checked against.
        style.arrowHexColor = "#FF0000";
        return style;
    }

    /** Text bounds 0.6 of the size wide per character and the size tall (legacy graphics measures no text). */
    private static TextPaint measuringPaint() {
        return new TextPaint() {
            @Override
            public void getTextBounds(String text, int start, int end, Rect bounds) {
                // For example, size 20 and "HELLO" give bounds 20 × 5 × 0.6 = 60 wide and 20 tall.
                bounds.set(0, 0, Math.round(getTextSize() * (end - start) * 0.6f), Math.round(getTextSize()));
            }
        };
    }

    @Test
    public void messageFilledByScripts() throws Exception {
        // An empty and a null button text both fall back to the defaults, while "BUY" is kept.
        // Without an image the message is not valid.
        NewsfeedMessage message = new NewsfeedMessage(7, true, "BUY", "", null,
                "https://cdn.example.com/p.mp4", "https://cdn.example.com/l.mp4");
        assertEquals("BUY", message.getItNowButtonText);
        assertEquals("MORE GAMES", message.moreGamesButtonText);
        assertEquals("BACK TO GAME", message.backToGameButtonText);
        assertFalse(message.isValid());

        // The flag picks the image slot, so the other slot stays null. One image and a positive id
        // are enough for isValid, and the second URL serves the true slot.
        message.preloadImage(png(4, 2), true);
        assertEquals(4, message.getImage(true).getWidth());
        assertNull(message.getImage(false));
        assertTrue(message.isValid());
        assertEquals("https://cdn.example.com/p.mp4", message.getVideoURL(false));
        assertEquals("https://cdn.example.com/l.mp4", message.getVideoURL(true));
    }

    @Test
    public void undecodableImageOrNonPositiveIdLeavesMessageInvalid() throws Exception {
        // Robolectric otherwise returns a bitmap even for bad bytes.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as Android: no bitmap from bad bytes
        NewsfeedMessage message = new NewsfeedMessage(3, false, null, null, null, "", "");
        message.preloadImage(new byte[] {1, 2, 3}, false);
        assertFalse(message.imageIsValid(false));
        assertFalse(message.isValid());

        // A decodable image is not enough: id 0 still leaves the message invalid.
        NewsfeedMessage noId = new NewsfeedMessage(0, false, null, null, null, "", "");
        noId.preloadImage(png(2, 4), false);
        assertTrue(noId.imageIsValid(false));
        assertFalse(noId.isValid());
    }

    @Test
    public void emptyVideoSkippedMalformedDroppedLooseKept() {
        // An empty URL is invalid. A malformed one leaves the stored URL unchanged, while an ftp
        // URL is accepted.
        NewsfeedMessage message = new NewsfeedMessage(1, false, null, null, null, "", "https://cdn.example.com/l.mp4");
        assertFalse(message.videoIsValid(false));
        message.validateVideo("not a url", true);
        assertEquals("https://cdn.example.com/l.mp4", message.getVideoURL(true));
        message.validateVideo("ftp://cdn.example.com/p.mp4", false);
        assertEquals("ftp://cdn.example.com/p.mp4", message.getVideoURL(false));
    }

    @Test
    public void arrowFromLayoutDrawsChevronOnceStyled() {
        for (boolean left : new boolean[] {true, false}) {
            NewsfeedArrow arrow = arrow(left, 1000);
            // The arrow takes 56 × 142 and draws no path until styled.
            assertEquals(56, arrow.getMeasuredWidth());
            assertEquals(142, arrow.getMeasuredHeight());
            assertEquals(0, draw(arrow).getPathPaintHistoryCount());

            arrow.setStyle(style());
            ShadowLegacyCanvas canvas = draw(arrow);
            assertEquals(1, canvas.getPathPaintHistoryCount());
            assertEquals(Color.RED, canvas.getDrawnPathPaint(0).getColor());
            List<Point> chevron = ((ShadowLegacyPath) Shadow.extract(canvas.getDrawnPath(0))).getPoints();
            // The chevron's y runs 61, 71, 81 around the centre of the 142-pixel height. The x
            // values mirror across the width: 56 - 45 = 11 and 56 - 40 = 16.
            assertEquals(new Point(left ? 45 : 11, 61, Point.Type.MOVE_TO), chevron.get(0));
            assertEquals(new Point(left ? 40 : 16, 71, Point.Type.LINE_TO), chevron.get(1));
            assertEquals(new Point(left ? 45 : 11, 81, Point.Type.LINE_TO), chevron.get(2));
        }
    }

    @Test
    public void emptyArrowColourStillAppliesStyle() {
        NewsfeedArrow arrow = arrow(false, 1000);
        NewsfeedStyleAndroid style = style();
        // An empty colour string still counts as styled, and the chevron is drawn.
        style.arrowHexColor = "";
        arrow.setStyle(style);
        assertEquals(1, draw(arrow).getPathPaintHistoryCount());
    }

    @Test
    public void narrowParentClampsArrowWidthOnly() {
        // A 30-pixel limit clamps only the width; the height stays 142.
        NewsfeedArrow arrow = arrow(false, 30);
        assertEquals(30, arrow.getMeasuredWidth());
        assertEquals(142, arrow.getMeasuredHeight());
    }

    @Test
    public void touchDownCallsBackAndDrawsPressedOverlay() {
        NewsfeedArrow arrow = arrow(true, 1000);
        int[] clicks = {0};
        // The callback throws. The touch dispatch below must not pass that exception on, or the
        // test would fail there.
        arrow.setStyle(style(), () -> {
            clicks[0]++;
            throw new IllegalStateException("script gone");
        });
        // A press at (40, 71), the tip of the left chevron, calls back once. The next draw adds a
        // light grey overlay path after the chevron.
        arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 71, 0));
        assertEquals(1, clicks[0]);
        ShadowLegacyCanvas canvas = draw(arrow);
        assertEquals(2, canvas.getPathPaintHistoryCount());
        assertEquals(Color.LTGRAY, canvas.getDrawnPathPaint(1).getColor());
    }

    @Test
    public void pixelsFollowDensity() throws Exception {
        // The default density gives 10 pixels for 10 dp, while xhdpi doubles it. The relaunch lets
        // NewsfeedUtils read the new activity.
        assertEquals(10f, NewsfeedUtils.getPixelsFromDps(10f), 0f);
        RuntimeEnvironment.setQualifiers("xhdpi");
        launch();
        assertEquals(20f, NewsfeedUtils.getPixelsFromDps(10f), 0f);
    }

    @Test
    public void textShrinksUntilItFitsTheBox() {
        TextPaint paint = measuringPaint();
        // "HELLO" at 20 is 60 wide, over the 40 limit. 13 is the largest whole size that fits,
        // since 13 × 5 × 0.6 = 39 and 14 gives 42. "HI" fits the width but is 20 tall against 15,
        // so it ends at 15.
        NewsfeedUtils.setTextSize(20f, "HELLO", paint, 40, 100);
        assertEquals(13f, paint.getTextSize(), 0f);
        NewsfeedUtils.setTextSize(20f, "HI", paint, 100, 15);
        assertEquals(15f, paint.getTextSize(), 0f);
    }

    @Test
    public void zeroLimitOnlySetsTextSize() {
        TextPaint paint = measuringPaint();
        // A zero width or height limit leaves the requested size as set.
        NewsfeedUtils.setTextSize(20f, "HELLO", paint, 0, 10);
        assertEquals(20f, paint.getTextSize(), 0f);
        NewsfeedUtils.setTextSize(20f, "HELLO", paint, 10, 0);
        assertEquals(20f, paint.getTextSize(), 0f);
    }

    @Test
    public void wideImageRoundedTallImageAsIs() {
        ImageButton button = new ImageButton(activity);
        button.layout(0, 0, 500, 200);
        // With true, the 1000 × 400 bitmap is drawn as a rounded rect at its own size with radius
        // 10. With false, the bitmap itself becomes the button's drawable.
        NewsfeedUtils.setMediaImage(button, Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888), true);
        ShadowCanvas.RoundRectPaintHistoryEvent image = draw(button).getLastDrawnRoundRect();
        assertEquals(new RectF(0, 0, 1000, 400), image.rect);
        assertEquals(10f, image.rx, 0f);
        assertEquals(10f, image.ry, 0f);

        Bitmap tall = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        NewsfeedUtils.setMediaImage(button, tall, false);
        assertSame(tall, ((BitmapDrawable) button.getDrawable()).getBitmap());
    }

    @Test
    public void alphaReplacedOnlyFrom1To254() {
        // Alpha 1 to 254 replaces the top byte, so 128 gives 0x80. 0 and 255 leave the colour as
        // it was.
        assertEquals(0x80336699, NewsfeedUtils.getColorWithAlpha(0xFF336699, 128));
        assertEquals(0x01336699, NewsfeedUtils.getColorWithAlpha(0xFF336699, 1));
        assertEquals(0xFE336699, NewsfeedUtils.getColorWithAlpha(0x12336699, 254));
        assertEquals(0x12336699, NewsfeedUtils.getColorWithAlpha(0x12336699, 0));
        assertEquals(0x12336699, NewsfeedUtils.getColorWithAlpha(0x12336699, 255));
    }
}
