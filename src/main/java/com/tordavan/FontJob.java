/*
 * Measures a UTF-8 string with an Android TextPaint and StaticLayout, then draws it into an ARGB
 * bitmap and hands the pixels back as an int array. The constructor stores the parameters, checks
 * text direction and calls prepare, which builds the paint, the wrapped layout and glyphMetrics.
 * getGlyphMetrics and render both read that state, so they are only meaningful after construction.
 * Typefaces are resolved through FontCache by getCachedTypeface. getGlyphMetrics fills one static
 * buffer shared by every job, so each call overwrites what an earlier call returned.
 */
package com.tordavan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

public class FontJob {
    /**
     * Indices 0 to 8 hold width, height, bearing X and Y, texture width and height, advance X,
     * ascender and descender, in the order getGlyphMetrics writes them.
     */
    static float[] glyphMetricBuf = new float[9];

    private String text;

    /**
     * Filled by prepare and read by getGlyphMetrics and render; sizes are whole pixels, bearings
     * and offsets may be fractional.
     */
    class GlyphMetrics {
        public int glyphWidth;  //グリフ幅 指定Widthを超えないようにCrip
        public int glyphHeight; //グリフ高さ
        public float bearingX;  //グリフ左上のローカル座標X
        public float bearingY;  //グリフ左上のローカル座標Y

        public int textureWidth;  //テクスチャ幅
        public int textureHeight; //テクスチャ高さ

        public float advanceX; //文字列全体のグリフ次点座標X ＞＞＞ Androidはこれが無いので自前

        public float renderYOffset; //描画時のY座標補正値
    };

    static class TextMetrics{
        private final static int HEIGHT = 0;
        private final static int ASCENT = 1;
        private final static int DESCENT = 2;
        private final static int ADVANCEX = 3;
    }

    private int alignment; //0 : 左寄せ  1 : 中央  2 : 右寄せ
    private int fontSize; //テキストサイズ
    private int maxWidthPixels; //指定されたピクセル数を超えないようにする
    private int maxHeightPixels; //同じく
    private String fontName; //フォント名
    private int fontWeight; //フォント太さ
    private int lineCapJoin; //フォントアウトライン末端状態
    private float outlineWidth; //フォント枠幅
    private float dropShadowHeight; //フォント影高さ
    private float transformX; //描画時にテキスト幅を直接変更. 文字Widthをわずかに縮めAdvanceXを見て詰めたい場合など
    private int renderMode; //描画モード
    private int signedDistanceField; //SDFモード(1以上) 枠を残す幅
    private boolean isAlphaTexture; //出力アルファ単一

    public GlyphMetrics glyphMetrics;

    private boolean packedAtlasTexture;

    private int textureID;
    private boolean isRTL; //右から左に描画
    private int textureAlign;

    private TextPaint paint;
    private StaticLayout layout;
    private int ascender;
    private int descender;

    /**
     * prepare runs last, so the metrics are ready when the constructor returns; any exception
     * inside prepare is swallowed and leaves later fields at their defaults.
     */
    public FontJob(byte[] _string, String _srcFontName, int _srcFontSize, int _fontWeight, int _lineCapJoin, boolean makeAlphaTexture, boolean _packedAtlasTexture, float _srcOutlineWidth, float _dropShadowHeight, float _transformX, int _renderMode, int _signedDistanceField,   int _alignment, int _width, int _height, int _textureAlign, int _textureID)
    {
        text = new String(_string, StandardCharsets.UTF_8);
        fontName = _srcFontName;
        fontSize = _srcFontSize;
        fontWeight = _fontWeight;
        lineCapJoin = _lineCapJoin;
        isAlphaTexture = makeAlphaTexture;

        alignment = _alignment;
        maxWidthPixels = _width;
        maxHeightPixels = _height;

        textureID = _textureID;
        textureAlign = _textureAlign;
        packedAtlasTexture = _packedAtlasTexture;

        renderMode = _renderMode;

        transformX = _transformX;

        // Decides which way render shifts the text by the outline width.
        isRTL = IsRTL(text);

        // In SDF mode, outline and shadow are forced to zero, so the only padding prepare adds is
        // signedDistanceField itself.
        if ( 0 != _signedDistanceField ) {
            outlineWidth = 0;
            dropShadowHeight = 0;
            signedDistanceField = _signedDistanceField;
        } else {
            outlineWidth = _srcOutlineWidth;
            dropShadowHeight = _dropShadowHeight;
            signedDistanceField = 0;
        }

        glyphMetrics = new GlyphMetrics();
        glyphMetrics.bearingX = 0;
        glyphMetrics.bearingY = 0;
        glyphMetrics.renderYOffset = 0;

        prepare();
    }

    /**
     * Checks each UTF-16 unit, so one right-to-left character anywhere, including the embedding
     * and override controls, marks the whole string as RTL.
     */
    private boolean IsRTL(String text) {

        for (int i = 0; i < text.length(); i++) {
            byte dir = Character.getDirectionality(text.charAt(i));
            if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
                dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
                dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                return true;
            }
        }

        return false;
    }

    /**
     * The returned typeface is discarded; the call only fills FontCache, which keys by the file
     * name plus weight times 100.
     */
    public static void addFontCache(String path, String fullPath, int weight)
    {
        FontCache.get(path, fullPath, weight, NativePlugin.getActivity());
    }

    //テクスチャ幅確定(以内)
    private int calculateTextureSize(int insize, int align) {

        // align 0 or 1 returns insize unchanged. align greater than 1 rounds up with a mask, which
        // gives a multiple only for a power-of-two align: 37 with align 16 becomes 52 & ~15 = 48.
        // A negative align rounds up to the next power of two by smearing the high bit: 100
        // becomes 99, then 127, then 128, and 64 stays 64. An insize of 0, or a result that
        // overflows, returns 1.
        int outsize = insize;

        if (align > 1) {

            int align_m1 = align - 1;
            outsize = insize + align_m1;
            outsize &= ~align_m1;

        } else if (align < 0) {

            insize--;

            int x = insize | (insize >> 1);
            x |= x >> 2;
            x |= x >> 4;
            x |= x >> 8;
            x |= x >> 16;

            outsize = x + 1;
            if ( outsize <= 0 ) {
                return 1;
            }
        }

        return outsize;
    }

    /**
     * Tries name.ttf, then name.otf, then a system family of that name, then the default for the
     * weight. _name must not be null, because its length is read.
     */
    private static Typeface getCachedTypeface(String _name, int  _weight)
    {
        Typeface typeface = null;
        if ( _name.length() > 0 ) {
                typeface = FontCache.get(_name+".ttf", "", _weight, NativePlugin.getActivity());
                if (typeface == null) {
                    typeface = FontCache.get(_name+".otf", "", _weight, NativePlugin.getActivity());
                }
                if (typeface == null) {
                    // A system family looked up here ignores the weight.
                    typeface = Typeface.create(_name, Typeface.NORMAL);
                    // An unknown family gives the plain default, which would ignore the weight.
                    if (typeface == Typeface.DEFAULT) typeface = null;
                }
        }

        if ( typeface == null ) {
            // A null path makes FontCache return its per-weight default typeface.
            typeface = FontCache.get(null, null, _weight, NativePlugin.getActivity());
        }

        return typeface;
    }

    /**
     * Bounds are relative to the baseline, and the top of "H" is negative, so negating it gives
     * the cap height: a top of -14 returns 14.
     */
    public static int getCapHeight(String _name, int _size, int _weight)
    {
        TextPaint paint = new TextPaint();
        Typeface typeface = getCachedTypeface(_name, _weight);

        if ( typeface != null ) {
            paint.setTypeface(typeface);
        }
        paint.setTextSize(_size);

        Rect rect = new Rect(0,0,0,0);
        paint.getTextBounds("H",0,1, rect);

        return -rect.top;
    }

    /**
     * Order matters here: the paint must be fully set up before any measuring, and the layout
     * width depends on the clamped glyphWidth.
     */
    private void prepare() {
        try {
            paint = new TextPaint();

            Typeface typeface = getCachedTypeface(fontName, fontWeight);
            if ( typeface != null ) {
                paint.setTypeface(typeface);
            }

            // A size of zero or less keeps the paint's default text size.
            if ( fontSize > 0 ) {
                paint.setTextSize(fontSize);
            }
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setLinearText(true);

            paint.setTextScaleX(transformX);

            paint.setFakeBoldText(false);

            paint.setAlpha(255);

            if (0 != dropShadowHeight) {
                paint.setShadowLayer(0.01f, 0, dropShadowHeight, Color.argb(255, 127, 127, 127));
            }

            if (0 != outlineWidth) {
                paint.setStyle(Paint.Style.STROKE);
                // A stroke is centred on the glyph edge, so doubling the width leaves outlineWidth
                // pixels outside the fill.
                paint.setStrokeWidth(outlineWidth * 2);

                Paint.Cap paintCap = Paint.Cap.BUTT;
                // The low four bits select the cap: 0 butt, 1 round, 2 square; any other value
                // gives butt. For example, 0x21 gives a round cap.
                switch (lineCapJoin & 0x0f) {
                    case 1:  //LineCap.Round
                        paintCap = Paint.Cap.ROUND;
                        break;

                    case 2:  //LineCap.Square
                        paintCap = Paint.Cap.SQUARE;
                        break;

                    case 0:  //LineCap.Butt
                    default:
                        paintCap = Paint.Cap.BUTT;
                        break;
                }
                paint.setStrokeCap(paintCap);

                Paint.Join paintJoin = Paint.Join.ROUND;
                // Bits 4 to 7 select the join: 0 round, 1 bevel, 2 miter; any other value keeps
                // round. For example, 0x21 gives a miter join.
                switch ((lineCapJoin >> 4) & 0x0f) {
                    case 0: //LineJoin.Round
                        paintJoin = Paint.Join.ROUND;
                        break;

                    case 1: //LineJoin.Bevel
                        paintJoin = Paint.Join.BEVEL;
                        break;

                    case 2: //LineJoin.Miter
                        paintJoin = Paint.Join.MITER;
                        break;
                }
                paint.setStrokeJoin(paintJoin);
            }

            float desiredTextWidth = Layout.getDesiredWidth(text, paint);

            // This is the unwrapped single-line width, rounded up: 57.3 becomes 58, and with
            // outline 2 and no SDF it grows to 58 + 4 = 62.
            glyphMetrics.glyphWidth = (int) Math.ceil(desiredTextWidth);
            Layout.Alignment alignmentAnd = Layout.Alignment.ALIGN_NORMAL;
            if (alignment == 1) {
                alignmentAnd = Layout.Alignment.ALIGN_CENTER;
            } else if (alignment == 2) {
                alignmentAnd = Layout.Alignment.ALIGN_OPPOSITE;
            }

            glyphMetrics.glyphWidth += outlineWidth * 2;
            glyphMetrics.glyphWidth += signedDistanceField;

            // Clamping to maxWidthPixels and then to at least 1 keeps the layout width positive;
            // text wider than the limit wraps onto more lines.
            if (glyphMetrics.glyphWidth > maxWidthPixels) {
                glyphMetrics.glyphWidth = maxWidthPixels;
            }

            if (glyphMetrics.glyphWidth <= 0) {
                glyphMetrics.glyphWidth = 1;
            }

            layout = new StaticLayout(text, paint, glyphMetrics.glyphWidth, alignmentAnd, 1.0f, 0.0f, false);

            Paint.FontMetricsInt fmi = paint.getFontMetricsInt();

            // Android reports ascent as negative, so it is negated to give a positive ascender.
            ascender = -fmi.ascent;
            descender = fmi.descent;

            // Packed mode uses the tight ink bounds instead of the layout box. With ascender 20
            // and rect.top -15, renderYOffset is 5, the empty rows above the ink that render
            // shifts away.
            if (packedAtlasTexture) {
                Rect rect = new Rect(0, 0, 0, 0);
                paint.getTextBounds(text, 0, text.length(), rect);

                glyphMetrics.bearingX = rect.left;
                glyphMetrics.bearingY = -rect.top; //SDFテクスチャの都合，bearing<0にならないように
                // Only the metrics change here, clamped to maxWidthPixels again. The layout keeps the
                // width it was built with.
                glyphMetrics.glyphWidth = rect.right - rect.left; //TextBounds

                glyphMetrics.glyphWidth += outlineWidth * 2;
                glyphMetrics.glyphWidth += signedDistanceField;
                glyphMetrics.glyphWidth = Math.min(glyphMetrics.glyphWidth, maxWidthPixels);

                // With bounds from -15 to 4, the ink height is 19.
                glyphMetrics.glyphHeight = rect.bottom - rect.top; //TextBounds
                glyphMetrics.renderYOffset = ascender + rect.top; /*ascender相対のbearing.y*/
            } else {
                // The layout height covers every wrapped line, including the space above and below
                // the ink.
                glyphMetrics.glyphHeight = layout.getHeight();
                glyphMetrics.bearingY = 0; //SDFテクスチャの都合，bearing<0にならないように
                glyphMetrics.renderYOffset = 0;
            }

            // The SDF term uses integer division, so an SDF of 5 adds 2.
            glyphMetrics.bearingY += outlineWidth + (signedDistanceField / 2);
            // The float sum is truncated before adding: with shadow 2 and outline 1.5, 19 +
            // (int)5.0 gives 24.
            glyphMetrics.glyphHeight += (int) (dropShadowHeight + outlineWidth * 2);
            glyphMetrics.glyphHeight += signedDistanceField;
            if (glyphMetrics.glyphHeight > maxHeightPixels) {
                glyphMetrics.glyphHeight = maxHeightPixels;
            }

            if (glyphMetrics.glyphHeight <= 0) {
                glyphMetrics.glyphHeight = 1;
            }

            // Packed textures get one extra column and no rounding, since align 1 returns the size
            // unchanged; other textures use textureAlign.
            if (packedAtlasTexture) {
                glyphMetrics.textureWidth = calculateTextureSize(glyphMetrics.glyphWidth + 1, 1);
                glyphMetrics.textureHeight = calculateTextureSize(glyphMetrics.glyphHeight, 1);
            } else {
                glyphMetrics.textureWidth = calculateTextureSize(glyphMetrics.glyphWidth, textureAlign);
                glyphMetrics.textureHeight = calculateTextureSize(glyphMetrics.glyphHeight, textureAlign);
            }

            // The per-character widths are summed over the whole string, so advanceX is not
            // limited by maxWidthPixels or by wrapping.
            float[] textWidths = new float[text.length()];
            int numWidths = paint.getTextWidths(text, textWidths);

            glyphMetrics.advanceX = 0;
            for (int i = 0; i < numWidths; ++i)
            {
                glyphMetrics.advanceX += textWidths[i];
            }
        }
        catch (Exception e)
        {
        }
    }

    //グリフ情報を共有バッファに詰めて返す
    public float[] getGlyphMetrics()
    {
        glyphMetricBuf[0] = glyphMetrics.glyphWidth;
        glyphMetricBuf[1] = glyphMetrics.glyphHeight;
        glyphMetricBuf[2] = glyphMetrics.bearingX;
        glyphMetricBuf[3] = glyphMetrics.bearingY;
        glyphMetricBuf[4] = glyphMetrics.textureWidth;
        glyphMetricBuf[5] = glyphMetrics.textureHeight;
        glyphMetricBuf[6] = glyphMetrics.advanceX;
        glyphMetricBuf[7] = ascender;
        glyphMetricBuf[8] = descender;

        return glyphMetricBuf;
    }

    //テクスチャ作成.Bmpのレンダリングも内部で行う
    public int[] render(int _clientWidth, int _clientHeight)
    {

        // Works only after a successful prepare; the paint and layout from it are reused here.
        try
        {
            // The bitmap is the texture size minus the SDF margin, with at least one pixel:
            // texture width 48 with SDF 8 gives 40.
            final int bitmapWidth = Math.max(1, glyphMetrics.textureWidth - signedDistanceField);
            final int bitmapHeight = Math.max(1, glyphMetrics.textureHeight - signedDistanceField);

            // For a colour texture the bitmap is twice as tall. The final white fill goes in the
            // top half and the outline or shadow pass in the bottom half. For an alpha texture
            // both passes overlap in one area.
            final int metricsHeight = isAlphaTexture ? 0 : bitmapHeight;

            final int bitmapTotalHeight = bitmapHeight + metricsHeight;

            Bitmap renderBitmap = Bitmap.createBitmap(bitmapWidth, bitmapTotalHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(renderBitmap);

            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setLinearText(true);

            paint.setTextScaleX(transformX);

            paint.setFakeBoldText(false);

            // Shifts by the outline width (leftward for RTL), then by -bearingX to move the ink's
            // left edge to the origin, then by half a pixel. With outline 2 and bearingX 1 the
            // result is 0.5.
            final float dstXPos = ((isRTL ? -outlineWidth : outlineWidth) - glyphMetrics.bearingX) - 0.5f;
            final float dstYPos = (outlineWidth - glyphMetrics.renderYOffset);

            if (0 != outlineWidth)
            {
                //Shadow＆Outline（Fill + Stroke）
                canvas.save();
                // save and restore keep this translate from carrying into the final fill pass.
                canvas.translate(dstXPos, dstYPos + metricsHeight);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(outlineWidth * 2);

                Paint.Cap paintCap = Paint.Cap.BUTT;
                switch (lineCapJoin & 0x0f)
                {
                    case 1:  //LineCap.Round
                        paintCap = Paint.Cap.ROUND;
                        break;

                    case 2:  //LineCap.Square
                        paintCap = Paint.Cap.SQUARE;
                        break;

                    case 0:  //LineCap.Butt
                    default:
                        paintCap = Paint.Cap.BUTT;
                        break;
                }
                paint.setStrokeCap(paintCap);

                Paint.Join paintJoin = Paint.Join.ROUND;
                switch ((lineCapJoin >> 4) & 0x0f)
                {
                    case 0: //LineJoin.Round
                        paintJoin = Paint.Join.ROUND;
                        break;

                    case 1: //LineJoin.Bevel
                        paintJoin = Paint.Join.BEVEL;
                        break;

                    case 2: //LineJoin.Miter
                        paintJoin = Paint.Join.MITER;
                        break;
                }
                paint.setStrokeJoin(paintJoin);

                // In one shared alpha area the outline is grey 127, so the white fill drawn over
                // it stays distinguishable; in a colour texture the halves are separate, so 255 is
                // used.
                int col = isAlphaTexture ? 127 : 255;
                paint.setARGB(255, col, col, col);

                if (0 != dropShadowHeight) {
                    // A near-zero blur radius gives a hard copy of the glyphs, offset down by
                    // dropShadowHeight.
                    paint.setShadowLayer(0.0001f, 0, dropShadowHeight, Color.argb(255, col, col, col));
                }

                layout.draw(canvas);

                canvas.restore();
                }
                    else
                    if(0 != dropShadowHeight)
                    {
                        //Shadow（Fill）
                        final float dropShadowDrawRatio = 0.5f;
                        // The text moves down by half the shadow height and the shadow sits half
                        // further again. With height 4, the shadow ends 4 below the final fill.
                        final float dropShadowDrawOffset = dropShadowHeight * dropShadowDrawRatio;
                        canvas.save();
                        canvas.translate(dstXPos, dstYPos + metricsHeight + dropShadowDrawOffset );

                        int col = isAlphaTexture ? 127 : 255;
                        paint.setARGB(255, col, col, col);
                        paint.setShadowLayer(0.0001f, 0, dropShadowDrawOffset, Color.argb(255, col, col, col));
                        paint.setStyle(Paint.Style.FILL);
                        layout.draw(canvas);

                        canvas.restore();
                    }

            // Earlier translates were restored, so this applies on an identity matrix and draws
            // into the top area.
            canvas.translate(dstXPos, dstYPos);
            paint.setARGB(255, 255, 255, 255);
            // Clears any shadow left from prepare or the passes above, so the top fill carries
            // none.
            paint.setShadowLayer(0.f, 0, 0, Color.argb(0, 0, 0, 0));
            paint.setStyle(Paint.Style.FILL);
            layout.draw(canvas);

            // The pixels run row by row from the top, bitmapWidth times bitmapTotalHeight values.
            // The bitmap is recycled once copied.
            int[] retPixels = new int[bitmapWidth * bitmapTotalHeight];
            renderBitmap.copyPixelsToBuffer(IntBuffer.wrap(retPixels));
            renderBitmap.recycle();

            return retPixels;
        }
        catch (Exception e)
        {
        }

        // Reached after any exception, including a layout left null by a failed prepare.
        return null;
    }
}
