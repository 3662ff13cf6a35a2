/*
 * Tests FontJob, which measures and rasterises a UTF-8 string to a pixel array, and FontCache,
 * which maps font names and weights to faces. Each job's metrics array is read by index. The tests
 * establish these slots: 0 and 1 are the glyph box width and height, 3 is an outline or cap-height
 * offset, 4 and 5 are the texture size, 6 is the advance, and 7 and 8 add up to the height. Native
 * graphics mode lets Robolectric measure and draw real text, and the launched app and a
 * NativePlugin are set up before any job runs.
 */
package com.tellelix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontJobTest {
    private static final int WHITE = 0xFFFFFFFF;
    private Activity activity;

    @Before
    public void start() throws Exception {
        LaunchTest.launch(RuntimeEnvironment.getApplication());
        activity = UnityPlayer.currentActivity;
        new NativePlugin(activity);
    }

    /**
     * Size 32 and the other fixed arguments stay the same in every job, so a test varies only the
     * text, font, weight, layout flags, effect sizes, limits and alignment.
     */
    private static FontJob job(String text, String font, int weight, boolean alpha, boolean packed,
            float outline, float shadow, int maxWidth, int maxHeight, int textureAlign) {
        return new FontJob(text.getBytes(UTF_8), font, 32, weight, 0x21, alpha, packed, outline, shadow, 1f, 0, 0,
                0, maxWidth, maxHeight, textureAlign, 1);
    }

    /**
     * The clone keeps each snapshot apart from the array that getGlyphMetrics returns.
     */
    private static float[] metrics(FontJob job) {
        return job.getGlyphMetrics().clone();
    }

    /**
     * Uses a 4096 x 4096 limit so that the limit never cuts the measured advance.
     */
    private static float advance(String text, String font, int weight) {
        return metrics(job(text, font, weight, true, false, 0, 0, 4096, 4096, 0))[6];
    }

    /** Rows of pixels [from, to) that hold anything but transparent black. */
    private static int inked(int[] pixels, int width, int from, int to) {
        // Counts pixels, not rows: pixels are row-major, so rows [from, to) are indices from*width
        // up to to*width.
        int n = 0;
        for (int i = from * width; i < to * width; i++) if (pixels[i] != 0) n++;
        return n;
    }

    /**
     * Returns the row's offset from the start of the range, so results from the fill layer and the
     * second layer can be compared directly, or -1 for a blank range.
     */
    private static int firstInkedRow(int[] pixels, int width, int from, int to) {
        for (int row = from; row < to; row++) if (inked(pixels, width, row, row + 1) > 0) return row - from;
        return -1;
    }

    /**
     * With alignment 4 the texture size is the box size rounded up to a multiple of 4; for
     * example, a width of 97 becomes (97 + 3) & ~3 = 100. Outline 2 widens the box by 2 on each
     * side (+4) and heightens it by 4 plus the shadow of 3 (+7), and it shifts slot 3 by the
     * outline.
     */
    @Test
    public void glyphMetricsMeasureTheString() {
        float[] m = metrics(job("Hello", "", 0, true, false, 0, 0, 4096, 4096, 4));
        assertTrue(m[0] > 32 && m[0] < 5 * 32);
        assertEquals(m[6], m[0], 1f);
        assertEquals(m[7] + m[8], m[1], 0f);
        assertTrue(m[7] > m[8] && m[8] > 0);
        assertEquals(0f, m[2], 0f);
        assertEquals(0f, m[3], 0f);
        assertEquals(((int) m[0] + 3) & ~3, (int) m[4]);
        assertEquals(((int) m[1] + 3) & ~3, (int) m[5]);

        float[] outlined = metrics(job("Hello", "", 0, true, false, 2, 3, 4096, 4096, 4));
        assertEquals(m[0] + 4, outlined[0], 0f);
        assertEquals(m[1] + 7, outlined[1], 0f);
        assertEquals(2f, outlined[3], 0f);
    }

    @Test
    public void textureSizeRoundsByAlignment() {
        // The width and height limits fix the glyph box at 13 x 33.
        float[] fixed = metrics(job("WWWWWWWW", "", 0, true, false, 0, 0, 13, 33, 0));
        assertEquals(13f, fixed[4], 0f);
        assertEquals(33f, fixed[5], 0f);
        // With alignment 8, 13 x 33 rounds up to 16 x 40; alignment -1 rounds each side up to a
        // power of two, giving 16 x 64.
        float[] byEight = metrics(job("WWWWWWWW", "", 0, true, false, 0, 0, 13, 33, 8));
        assertEquals(16f, byEight[4], 0f);
        assertEquals(40f, byEight[5], 0f);
        float[] powerOfTwo = metrics(job("WWWWWWWW", "", 0, true, false, 0, 0, 13, 33, -1));
        assertEquals(16f, powerOfTwo[4], 0f);
        assertEquals(64f, powerOfTwo[5], 0f);

        // A packed texture takes the ink box, one column wider, whatever the alignment.
        float[] packed = metrics(job("H", "", 0, true, true, 0, 0, 4096, 4096, 64));
        assertEquals(packed[0] + 1, packed[4], 0f);
        assertEquals(packed[1], packed[5], 0f);
        assertEquals(FontJob.getCapHeight("", 32, 0), packed[3], 0f);
        // A packed glyph keeps to the width limit too.
        assertEquals(13f, metrics(job("WWWWWWWW", "", 0, true, true, 0, 0, 13, 33, 0))[0], 0f);
    }

    /**
     * Without alpha the job returns two stacked layers of w * h each: the fill in the first h rows
     * and the outline or shadow in the next h. The outline layer holds more ink than the fill, and
     * the fill layer holds pure white.
     */
    @Test
    public void renderDrawsFillAboveOutlineAndShadow() {
        FontJob outlined = job("Hi", "", 0, false, false, 2, 0, 4096, 4096, 0);
        float[] m = metrics(outlined);
        int w = (int) m[4], h = (int) m[5];
        int[] pixels = outlined.render(0, 0);
        assertEquals(w * h * 2, pixels.length);
        int fill = inked(pixels, w, 0, h), outline = inked(pixels, w, h, 2 * h);
        assertTrue(fill > 0);
        assertTrue(outline > fill);
        boolean white = false;
        for (int i = 0; i < w * h; i++) white |= pixels[i] == WHITE;
        assertTrue(white);

        FontJob shadowed = job("Hi", "", 0, false, false, 0, 6, 4096, 4096, 0);
        m = metrics(shadowed);
        w = (int) m[4];
        h = (int) m[5];
        pixels = shadowed.render(0, 0);
        // With a shadow of 6, the second layer's first inked row must sit 3 rows below the fill's,
        // within 1.
        assertEquals(firstInkedRow(pixels, w, 0, h) + 3, firstInkedRow(pixels, w, h, 2 * h), 1);
    }

    /**
     * The alpha texture is a single w * h layer. The half-value outline gray is accepted in either
     * byte order of the alpha channel.
     */
    @Test
    public void alphaTextureHoldsOutlineAtHalfValueUnderTheFill() {
        FontJob outlined = job("Hi", "", 0, true, false, 2, 0, 4096, 4096, 0);
        float[] m = metrics(outlined);
        int[] pixels = outlined.render(0, 0);
        assertEquals((int) m[4] * (int) m[5], pixels.length);
        boolean white = false, gray = false;
        for (int p : pixels) {
            white |= p == WHITE;
            gray |= p == 0x7F7F7FFF || p == 0xFF7F7F7F;
        }
        assertTrue(white);
        assertTrue(gray);
    }

    /**
     * An empty string still measures 1 wide with no advance, and renders a non-null texture with
     * no ink. Passing width 1 to inked makes it scan the whole array.
     */
    @Test
    public void emptyStringRendersOneBlankTexel() {
        FontJob empty = job("", "", 0, true, false, 0, 0, 4096, 4096, 0);
        float[] m = metrics(empty);
        assertEquals(1f, m[0], 0f);
        assertEquals(0f, m[6], 0f);
        int[] pixels = empty.render(0, 0);
        assertNotNull(pixels);
        assertEquals((int) m[4] * (int) m[5], pixels.length);
        assertEquals(0, inked(pixels, 1, 0, pixels.length));
    }

    /**
     * At size 32 the cap height lies between half the size and the full size, and it doubles,
     * within 1, at size 64.
     */
    @Test
    public void capHeightScalesWithSize() {
        int cap = FontJob.getCapHeight("", 32, 0);
        assertTrue(cap > 16 && cap < 32);
        assertEquals(2 * cap, FontJob.getCapHeight("", 64, 0), 1);
    }

    /**
     * The font is registered under a path with a "Fonts/" prefix, yet a lookup by bare file name
     * and one behind a backslash prefix return the same face. Equal advances for "iiii" and "MMMM"
     * show the monospaced face is in use, while the default face draws them at different widths.
     */
    @Test
    public void fontCacheServesAddedFontsByNameAndWeight() {
        String mono = new File(System.getProperty("robolectric.nativeruntime.fontdir"), "DroidSansMono.ttf").getPath();
        FontJob.addFontCache("Fonts/DroidSansMono.ttf", mono, 0);
        assertSame(FontCache.get("DroidSansMono.ttf", "", 0, activity), FontCache.get("a\\DroidSansMono.ttf", "", 0, activity));
        assertEquals(advance("iiii", "DroidSansMono", 0), advance("MMMM", "DroidSansMono", 0), 0.01f);
        assertTrue(advance("iiii", "", 0) < advance("MMMM", "", 0));
        // Cached at weight 0 only: at weight 7 the name finds no face and the default one draws.
        assertTrue(advance("iiii", "DroidSansMono", 7) < advance("MMMM", "DroidSansMono", 7));
        // The default face draws at the weight asked for: bold is wider than weight 0.
        assertTrue(advance("Headshot", "", 7) > advance("Headshot", "", 0));
        assertTrue(advance("Headshot", "NoSuchFamily", 7) > advance("Headshot", "", 0));

        // A registered path that does not exist falls back to the default face, so its advance
        // matches the default.
        FontJob.addFontCache("Missing.ttf", "/no/such/Missing.ttf", 0);
        assertEquals(advance("Hello", "", 0), advance("Hello", "Missing", 0), 0.01f);
    }
}
