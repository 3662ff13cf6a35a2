/*
 * Measures a UTF-8 string with an Android TextPaint and StaticLayout and rasterizes it into an int
 * pixel array sized for a texture. The constructor decodes the bytes, zeroes outline and shadow
 * when a signed distance field is requested, and then calls prepare, which picks a typeface
 * through FontCache, builds the paint and layout, and fills glyphMetrics. getGlyphMetrics reports
 * those sizes through one static buffer that every instance shares, and render draws the layout
 * prepared earlier. Failures inside prepare or render are swallowed, so render returns null when
 * the paint or layout was never built.
 */
package com.tellelix;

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
	 * Filled by prepare and read by getGlyphMetrics and render; after a failed prepare it keeps
	 * whatever values were set before the exception.
	 */
	public GlyphMetrics glyphMetrics;

	private String text;
	private String fontName;
	private int fontSize;
	private TextPaint paint;
	private StaticLayout layout;
	private boolean isAlphaTexture;
	/**
	 * True when any character has right-to-left directionality; render then mirrors the outline's
	 * horizontal offset.
	 */
	private boolean isRTL;
	private int ascender;
	private int descender;
	private float outlineWidth;
	private float dropShadowHeight;
	private int signedDistanceField;
	private int fontWeight;
	private int lineCapJoin;
	private int alignment;
	private int maxWidthPixels;
	private int maxHeightPixels;
	private int textureID;
	private float transformX;
	private int renderMode;
	private int textureAlign;
	private boolean packedAtlasTexture;

	/**
	 * Pixel size of the drawn text box, the padded texture size, the summed advance, and the
	 * bearings and vertical offset used to shift drawing so the ink lands inside the box.
	 */
	class GlyphMetrics {
		public int glyphWidth;
		public int glyphHeight;
		public int textureWidth;
		public int textureHeight;
		public float advanceX; 
		public float bearingX;
		public float bearingY;
		public float renderYOffset;
	}

	static class TextMetrics {
		private static final int HEIGHT = 0;
		private static final int ASCENT = 1;
		private static final int DESCENT = 2;
		private static final int ADVANCEX = 3;
	}

	public FontJob (
	byte[] charBytes, 
	String fontName, 
	int fontSize, 
	int fontWeight, 
	int lineCapJoin, 
	boolean isAlphaTexture, 
	boolean packedAtlasTexture, 
	float outlineWidth,
	float dropShadowHeight,
	float transformX,
	int renderMode,
	int signedDistanceField,
	int alignment, 
	int maxWidthPixels,
	int maxHeightPixels,
	int textureAlign,
	int textureID) {
		
		this.text					= new String(charBytes, StandardCharsets.UTF_8);
		this.fontName				= fontName;
		this.fontSize				= fontSize;
		this.fontWeight				= fontWeight;
		this.lineCapJoin			= lineCapJoin;
		this.isAlphaTexture			= isAlphaTexture;
		this.alignment				= alignment;
		this.maxWidthPixels			= maxWidthPixels;
		this.maxHeightPixels		= maxHeightPixels;
		this.textureID				= textureID;
		this.textureAlign			= textureAlign;

		this.packedAtlasTexture		= packedAtlasTexture;

		this.renderMode				= renderMode;

		this.transformX				= transformX;

		this.isRTL = IsRTL(text);

		if (signedDistanceField != 0) 
		{
			// signed distance field rendering disables outline and drop shadow
			this.outlineWidth = 0;
			this.dropShadowHeight = 0;
			this.signedDistanceField = signedDistanceField;
		} 
		else 
		{
			this.outlineWidth = outlineWidth;
			this.dropShadowHeight = dropShadowHeight;
			this.signedDistanceField = 0;
		}

		glyphMetrics = new GlyphMetrics();
		glyphMetrics.bearingX = 0;
		glyphMetrics.bearingY = 0;
		glyphMetrics.renderYOffset = 0;

		prepare();
	}

	/**
	 * Shared by all instances, so each getGlyphMetrics call overwrites the array returned by the
	 * previous call; callers must copy it before measuring again.
	 */
	static float[] glyphMetricBuf = new float[9];

	/**
	 * Checks one UTF-16 unit at a time and stops at the first of the four right-to-left classes;
	 * empty text gives false.
	 */
	private boolean IsRTL(String text)
	{
		for (int i = 0; i < text.length(); i++) {
			byte direction = Character.getDirectionality(text.charAt(i));
			if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
				direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
				direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
				direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE)
				return true;
		}
		return false;
	}

	/**
	 * Only warms FontCache and discards the Typeface; a named font is keyed by its file name and
	 * weight, so a later lookup with the same pair hits the cache.
	 */
	public static void addFontCache(String name, String filePath, int fontWeight)
	{
		FontCache.get(name, filePath, fontWeight, NativePlugin.getActivity());
	}

	/**
	 * Values 0 and 1 leave the size unchanged, a value above 1 rounds up to a multiple, and a
	 * negative value rounds up to a power of two.
	 */
	private int calculateTextureSize (int texSize, int textureAlign) {

		if (textureAlign > 1) 							// fixed alignment
		{
			int align = textureAlign - 1;

			// The mask only works when textureAlign is a power of two; with textureAlign 4, 37
			// becomes (37 + 3) & ~3 = 40.
			texSize = (texSize + (align)) & ~(align);
		} 
		else if (textureAlign < 0) 						// power of 2
		{
			// The decrement keeps an exact power unchanged: 64 stays 64, while 37 spreads its top
			// bit down to 63 and becomes 64.
			texSize--;
			texSize |= texSize >> 1;
			texSize |= texSize >> 2;
			texSize |= texSize >> 4;
			texSize |= texSize >> 8;
			texSize |= texSize >> 16;
			texSize++;

			// An input of 0, or one above 2^30, ends at 0 or wraps negative, so it is forced to 1.
			if (texSize <= 0) 
				texSize = 1;
		}

		return texSize;
	}

	/**
	 * Tries name.ttf and then name.otf through FontCache, then a system family of that name, then
	 * the default face for the weight; fontName must not be null.
	 */
	private static Typeface getCachedTypeface(String fontName, int fontWeight)
	{
		Typeface typeFace = null;
		if (fontName.length() > 0)
		{
			typeFace = FontCache.get(fontName + ".ttf", "", fontWeight, NativePlugin.getActivity());
			if (typeFace == null)
			{
				typeFace = FontCache.get(fontName + ".otf", "", fontWeight, NativePlugin.getActivity());
			}
			if (typeFace == null)
			{
				typeFace = Typeface.create(fontName, Typeface.NORMAL);
				// An unknown family gives the plain default, which would ignore the weight.
				if (typeFace == Typeface.DEFAULT) typeFace = null;
			}
		}
		if (typeFace == null)
			typeFace = FontCache.get(null, null, fontWeight, NativePlugin.getActivity());
		return typeFace;
	}

	/**
	 * The top of the ink bounds of "H" is negative above the baseline, so a top of -14 gives a cap
	 * height of 14.
	 */
	public static int getCapHeight(String fontName, int fontSize, int fontWeight)
	{
		TextPaint paint = new TextPaint();
		Typeface typeFace = getCachedTypeface(fontName, fontWeight);
		if (typeFace != null) paint.setTypeface(typeFace);
		paint.setTextSize(fontSize);
        Rect bounds = new Rect(0, 0, 0, 0);
        paint.getTextBounds("H", 0, 1, bounds);
		return -bounds.top;
	}

	private void prepare() {
		
		try {

			paint = new TextPaint();

			Typeface typeFace = getCachedTypeface(fontName, fontWeight);

			if (typeFace != null) {
				paint.setTypeface(typeFace);
			}

			// A size of zero or less keeps the paint's default text size.
			if (fontSize > 0) {
				paint.setTextSize(fontSize);
			}

			paint.setAntiAlias(true);
			paint.setSubpixelText(true);
			paint.setLinearText(true);

			paint.setTextScaleX(transformX);

			paint.setFakeBoldText(false);
			paint.setAlpha(255);

			if (dropShadowHeight != 0) {
				paint.setShadowLayer(0.01F, 0, dropShadowHeight, Color.argb(255, 127, 127, 127));
			}

			if (outlineWidth != 0) {

				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(outlineWidth * 2); // add both sides

				Paint.Cap lineCap = Paint.Cap.BUTT;

				// The low nibble picks the cap and the high nibble the join; unlisted values keep
				// BUTT and ROUND, so 0x21 gives ROUND caps with MITER joins.
				switch (lineCapJoin & 0x0f) {
					case 0:
						lineCap = Paint.Cap.BUTT;
						break;
					case 1:
						lineCap = Paint.Cap.ROUND;
						break;
					case 2:
						lineCap = Paint.Cap.SQUARE;
						break;
				}
				paint.setStrokeCap(lineCap);

				Paint.Join lineJoin = Paint.Join.ROUND;

				switch ((lineCapJoin >> 4) & 0x0f) {
					case 0:
						lineJoin = Paint.Join.ROUND;
						break;
					case 1:
						lineJoin = Paint.Join.BEVEL;
						break;
					case 2:
						lineJoin = Paint.Join.MITER;
						break;
				}
				paint.setStrokeJoin(lineJoin);
			}
			
			// Measured on one line with the stroke style already set, so the outline settings are
			// in force when the width is taken.
			float maxWidth = Layout.getDesiredWidth(text, paint);

			glyphMetrics.glyphWidth = (int)(Math.ceil(maxWidth));

			Layout.Alignment layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
			// Alignment values outside 0 to 2 fall back to ALIGN_NORMAL.
			switch (alignment) {
				case 0: layoutAlignment = Layout.Alignment.ALIGN_NORMAL; break;
				case 1: layoutAlignment = Layout.Alignment.ALIGN_CENTER; break;
				case 2: layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE; break;
				default: break;
			}

			// The compound add truncates to int: a desired width of 40.3 becomes 41, an outline of
			// 1.5 adds 3, and a field of 8 makes 52 before clamping.
			glyphMetrics.glyphWidth += outlineWidth * 2;

			glyphMetrics.glyphWidth += signedDistanceField;

			if (glyphMetrics.glyphWidth > maxWidthPixels) {
				glyphMetrics.glyphWidth = maxWidthPixels;
			}

			if (glyphMetrics.glyphWidth <= 0) {
				glyphMetrics.glyphWidth = 1;
			}

			// The layout wraps at this width, even in packed mode, where glyphWidth is later
			// replaced by the tight ink bounds, clamped the same way.
			layout = new StaticLayout(text, paint, glyphMetrics.glyphWidth, layoutAlignment, 1.0f, 0.0f, false);

			Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
			ascender = -fmi.ascent;
			descender = fmi.descent;

			// Packed mode sizes the box to the ink bounds; with an ascender of 20 and a bounds top
			// of -14, renderYOffset is 6, which render uses to lift the drawing so the ink starts
			// near row 0.
			if (packedAtlasTexture)
			{
				Rect textBounds = new Rect(0,0,0,0);
				paint.getTextBounds(text, 0, text.length(), textBounds);
				glyphMetrics.bearingX=textBounds.left;
				glyphMetrics.bearingY=-textBounds.top;
				glyphMetrics.glyphWidth=textBounds.right - textBounds.left;
				glyphMetrics.glyphWidth += outlineWidth * 2;
				glyphMetrics.glyphWidth += signedDistanceField;
				glyphMetrics.glyphWidth = Math.min(glyphMetrics.glyphWidth, maxWidthPixels);

				glyphMetrics.glyphHeight=textBounds.bottom - textBounds.top;
				
				glyphMetrics.renderYOffset = ascender + textBounds.top;
			}
			else
			{
				// Non-packed mode uses the full height of every wrapped line.
				glyphMetrics.glyphHeight  = layout.getHeight();
				glyphMetrics.bearingY  = 0;
				glyphMetrics.renderYOffset = 0;
			}

			// add the bearing of the outline so our glyph fits within the size specified
			glyphMetrics.bearingY += (outlineWidth + (signedDistanceField/2));

			// the height of the box, add room for shadow if specified
			glyphMetrics.glyphHeight += (int)(dropShadowHeight + outlineWidth * 2);
			glyphMetrics.glyphHeight += signedDistanceField;

			if (glyphMetrics.glyphHeight > maxHeightPixels) {
				glyphMetrics.glyphHeight = maxHeightPixels;
			}

			if (glyphMetrics.glyphHeight <= 0) {
				glyphMetrics.glyphHeight = 1;
			}

			// Packed textures get one extra column and are never rounded up, because the alignment
			// argument is 1.
			if (packedAtlasTexture)
			{
				glyphMetrics.textureWidth = calculateTextureSize(glyphMetrics.glyphWidth + 1, 1);
				glyphMetrics.textureHeight = calculateTextureSize(glyphMetrics.glyphHeight, 1);
			}
			else
			{
				glyphMetrics.textureWidth = calculateTextureSize(glyphMetrics.glyphWidth, textureAlign);
				glyphMetrics.textureHeight = calculateTextureSize(glyphMetrics.glyphHeight, textureAlign);
			}

			// advanceX sums the per-character widths that getTextWidths reports.
			float[] widths = new float[text.length()];

			int numChars = paint.getTextWidths(text, widths);

			glyphMetrics.advanceX = 0;

			for (int i = 0; i < numChars; i++)
				glyphMetrics.advanceX += widths[i];
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Slots are width, height, bearingX, bearingY, texture width, texture height, advance,
	 * ascender and descender.
	 */
	public float[] getGlyphMetrics() {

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

	public int[] render (int minimumWidth, int minimumHeight) {

		Bitmap bitmap;

		try {

			int textureWidth = glyphMetrics.textureWidth;
			int textureHeight = glyphMetrics.textureHeight;
				
			// The texture size includes the distance-field margin; the bitmap leaves it out, so a
			// width of 52 with a field of 8 draws into 44 columns.
			if (signedDistanceField != 0)
			{
				textureWidth -= signedDistanceField;
				textureHeight -= signedDistanceField;
			}

			if (textureWidth < 1) { textureWidth = 1; }
			if (textureHeight < 1) { textureHeight = 1; }

			// non-alpha textures hold the outline/shadow pass below the fill pass
			int bitmapHeight = textureHeight;
			if (!isAlphaTexture) {
				bitmapHeight += textureHeight;
			}
				
			// A 32-row non-alpha texture gives a 64-row bitmap: the fill occupies the top half and
			// the outline or shadow the bottom half.
			bitmap = Bitmap.createBitmap(textureWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

			Canvas fontCanvas = new Canvas(bitmap);

			paint.setAntiAlias(true);
			paint.setSubpixelText(true);
			paint.setLinearText(true);
			paint.setTextScaleX(transformX);

			paint.setFakeBoldText(false);

			int c;
			float x;
			float y;
			Paint.Style style;

			// Starting inset by the outline width keeps the left and top of the stroke inside the
			// bitmap.
			float xPos = outlineWidth;
			float yPos = outlineWidth;

			if (isRTL) {
				xPos = -xPos;
			}

			// Subtracting bearingX moves the left edge of packed ink to the first column, with a
			// half-pixel shift.
			x = -glyphMetrics.bearingX + xPos - .5f;

			y = -glyphMetrics.renderYOffset + yPos;

			// The outline pass uses gray 127 in alpha textures and white in the lower half
			// otherwise; save and restore keep the fill pass below untranslated.
			if (outlineWidth != 0) { // this does both drop shadow / outline
				
				fontCanvas.save();
				fontCanvas.translate(x, (isAlphaTexture ? 0 : textureHeight) + y);
				
				style = Paint.Style.STROKE;
				paint.setStyle(style);

				paint.setStrokeWidth(outlineWidth * 2); // add both sides

				Paint.Cap lineCap = Paint.Cap.BUTT;

				switch (lineCapJoin & 0x0f) {
					case 0:
						lineCap = Paint.Cap.BUTT;
						break;
					case 1:
						lineCap = Paint.Cap.ROUND;
						break;
					case 2:
						lineCap = Paint.Cap.SQUARE;
						break;
				}
				paint.setStrokeCap(lineCap);

				Paint.Join lineJoin = Paint.Join.ROUND;

				switch ((lineCapJoin >> 4) & 0x0f) {
					case 0:
						lineJoin = Paint.Join.ROUND;
						break;
					case 1:
						lineJoin = Paint.Join.BEVEL;
						break;
					case 2:
						lineJoin = Paint.Join.MITER;
						break;
				}
				paint.setStrokeJoin(lineJoin);

				c = isAlphaTexture ? 127 : 255;
				paint.setARGB(255, c, c, c);
				
				if (dropShadowHeight != 0) {
					paint.setShadowLayer(0.0001f, 0, dropShadowHeight, Color.argb(255, c, c, c));
				}

				layout.draw(fontCanvas);
				fontCanvas.restore();

			} else if (dropShadowHeight != 0) { // drop shadow only
				
				// When there is no outline, the shadow offset is halved and drawn as a filled
				// pass.
				float renderShadowOffset = .5f * dropShadowHeight;

				fontCanvas.save();
				fontCanvas.translate(x, (isAlphaTexture ? renderShadowOffset : textureHeight + renderShadowOffset) + y);
				
				c = isAlphaTexture ? 127 : 255;
				
				paint.setARGB(255, c, c, c);
				paint.setShadowLayer(0.0001f, 0, renderShadowOffset, Color.argb(255, c, c, c));
				paint.setStyle(Paint.Style.FILL);
				layout.draw(fontCanvas);
				fontCanvas.restore();
			}
			
			// The fill pass always runs, in opaque white with no shadow, at the unshifted
			// position.
			fontCanvas.translate(x, y);
			
			paint.setARGB(255, 255, 255, 255);
			paint.setShadowLayer(0, 0, 0, 0);
			paint.setStyle(Paint.Style.FILL);

			layout.draw(fontCanvas);

			// The buffer holds exactly width times bitmap height pixels; the bitmap is recycled
			// once they are copied, and the buffer's backing array is returned.
			IntBuffer buffer = IntBuffer.allocate(textureWidth * bitmapHeight);

			bitmap.copyPixelsToBuffer(buffer);

			bitmap.recycle();

			return buffer.array();

		} catch (Exception ex) {
		}

		// Reached when any step above throws, including when prepare never built the paint or the
		// layout.
		return null;
	}

}
