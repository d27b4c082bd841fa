/*
 * Holds a loaded picture at full size and as a working copy, with a displacement field over the
 * working copy that brush strokes edit and Render turns into pixels. SetBitmap must run first: it
 * sizes the working copy and, through Restart, the zeroed fields that every other method indexes
 * with m_width. Stroke rewrites the field inside the brush square and renders just that square
 * again. Morph renders the whole working picture with the warp scaled, and UpdateOrigBitmap
 * stretches the same field over the full-size picture. Rendering always reads the unwarped pixel
 * arrays, so the bitmaps only ever hold output and a warp is never applied twice.
 */
package hu.zaldetra.photowarp2;

import android.graphics.Bitmap;

//************************************************************************
/**
 * The warp engine. The warp is a displacement field over the working picture: each pixel takes
 * its colour from the unwarped picture at its own place plus its displacement. Brush strokes
 * change the field; rendering it gives the warped picture at the working or the full resolution.
 */
class CLiquifyC
{
	/**
	 * Every effect but ET_UNDO composes a new mapping onto the existing field; ET_UNDO only
	 * shrinks the field towards zero.
	 */
	enum EffectType { ET_PIXELMOVE, ET_MAGNIFY, ET_MINIFY, ET_SWIRL_CCW, ET_SWIRL_CW, ET_UNDO }

	/** The longer side of the working picture, the one that is warped on the screen. */
	static int		m_workSize = 512;

	// the defaults are those ResetUI selects: drag, middle size, normal strength
	EffectType		m_selectedEffect = EffectType.ET_PIXELMOVE;
	int				m_radius = 40;
	float			m_strength = 1.5f;
	/**
	 * Zoom and pan are written by the activity's pinch gesture; nothing in this class reads them.
	 */
	float			m_zoom = 1;
	int				m_panX = 0;
	int				m_panY = 0;

	/**
	 * UpdateOrigBitmap paints the warp into this bitmap, while m_origPixels keep the unwarped
	 * pixels it is always rendered from.
	 */
	Bitmap			m_origBitmap;
	int[]			m_origPixels;
	Bitmap			m_bitmap;
	int[]			m_pixels;
	int				m_width;
	int				m_height;
	/**
	 * Displacement per working pixel, row-major with stride m_width: pixel (x, y) shows the
	 * unwarped colour at (x + m_dispX, y + m_dispY).
	 */
	float[]			m_dispX;
	float[]			m_dispY;

	//************************************************************************
	void SetBitmap(Bitmap picture)
	{
		// A mutable copy, since Render writes into it with setPixels.
		m_origBitmap = picture.copy(Bitmap.Config.ARGB_8888, true);
		m_origPixels = GetPixels(m_origBitmap);
		// Never enlarges: a 1024 x 768 picture gets scale 0.5 and a 512 x 384 working copy, while
		// a 300 x 200 one keeps its size.
		float scale = Math.min(1f, (float) m_workSize / Math.max(picture.getWidth(), picture.getHeight()));
		m_width = Math.round(picture.getWidth() * scale);
		m_height = Math.round(picture.getHeight() * scale);
		// createScaledBitmap can hand back its source when the size is unchanged, so the copy
		// keeps the working bitmap apart from the full-size one.
		m_bitmap = Bitmap.createScaledBitmap(m_origBitmap, m_width, m_height, true).copy(Bitmap.Config.ARGB_8888, true);
		m_pixels = GetPixels(m_bitmap);
		Restart();
	}

	static int[] GetPixels(Bitmap bitmap)
	{
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	Bitmap GetBitmap()
	{
		return m_bitmap;
	}

	Bitmap GetOriginalBitmap()
	{
		return m_origBitmap;
	}

	/** Drops the warp. */
	void Restart()
	{
		// With zero displacement Render is an exact copy: every sample lands on a whole pixel,
		// where the bilinear mix returns that pixel unchanged.
		m_dispX = new float[m_width * m_height];
		m_dispY = new float[m_width * m_height];
		Morph(1, true);
	}

	/** Renders the working picture with the warp scaled by t: 0 is the unwarped picture, 1 the warp. */
	void Morph(float t, boolean smooth)
	{
		Render(m_bitmap, m_pixels, t, smooth, 0, 0, m_width, m_height);
	}

	/** Renders the warp at the full loaded resolution into the original bitmap; the warp stays. */
	void UpdateOrigBitmap()
	{
		Render(m_origBitmap, m_origPixels, 1, true, 0, 0, m_origBitmap.getWidth(), m_origBitmap.getHeight());
	}

	//************************************************************************
	/**
	 * A brush stroke from one finger position to the next, in working picture pixels. It changes
	 * the warp within m_radius of the finger, most at the finger and none at the rim.
	 */
	void Stroke(float fromX, float fromY, float toX, float toY)
	{
		float moveX = toX - fromX;
		float moveY = toY - fromY;
		float move = (float) Math.sqrt(moveX * moveX + moveY * moveY);
		if (move == 0)
			return;
		// the share of the effect this step adds grows with the way the finger went
		float amount = Math.min(0.5f, m_strength * move / (4 * m_radius));
		// The brush disc's bounding square, clipped to the picture, with right and bottom
		// exclusive; a finger far off the picture leaves it empty and the stroke returns.
		int left = Math.max(0, (int) (toX - m_radius));
		int top = Math.max(0, (int) (toY - m_radius));
		int right = Math.min(m_width, (int) (toX + m_radius) + 1);
		int bottom = Math.min(m_height, (int) (toY + m_radius) + 1);
		if (left >= right || top >= bottom)
			return;
		// New values go to separate arrays and are written back only after the loop, because
		// Sample reads neighbouring old values that writing in place would already have changed.
		float[] newX = new float[(right - left) * (bottom - top)];
		float[] newY = new float[newX.length];
		int i = 0;
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++, i++)
			{
				float dx = x - toX;
				float dy = y - toY;
				// w = (1 - d²)² with d the distance in radii: 1 at the finger, 0.5625 at half the
				// radius, 0 at the rim and beyond.
				float d2 = (dx * dx + dy * dy) / (m_radius * m_radius);
				float w = d2 < 1 ? (1 - d2) * (1 - d2) : 0;
				// where this pixel now takes its colour from, in the picture as warped so far
				float fromPosX = x;
				float fromPosY = y;
				switch (m_selectedEffect)
				{
				case ET_PIXELMOVE:
					// The pixel takes its colour from behind the drag, so the content follows the
					// finger: at the centre, with strength 1.5, a 30 pixel move shifts it by 22.5
					// pixels.
					fromPosX -= moveX * w * m_strength / 2;
					fromPosY -= moveY * w * m_strength / 2;
					break;
				case ET_MAGNIFY:
					// Sampling closer to the finger spreads the middle outwards; ET_MINIFY samples
					// farther out and draws it in.
					fromPosX -= dx * w * amount;
					fromPosY -= dy * w * amount;
					break;
				case ET_MINIFY:
					fromPosX += dx * w * amount;
					fromPosY += dy * w * amount;
					break;
				case ET_SWIRL_CCW:
				case ET_SWIRL_CW:
					// y grows downwards, so a positive angle here turns the picture counter-clockwise
					float angle = (m_selectedEffect == EffectType.ET_SWIRL_CCW ? 1 : -1) * w * amount * 2;
					fromPosX = toX + dx * (float) Math.cos(angle) - dy * (float) Math.sin(angle);
					fromPosY = toY + dx * (float) Math.sin(angle) + dy * (float) Math.cos(angle);
					break;
				case ET_UNDO:
					// At amount 0.5 and w 1 the factor is 0, so the centre goes straight back to
					// the unwarped picture.
					newX[i] = m_dispX[y * m_width + x] * Math.max(0, 1 - 2 * amount * w);
					newY[i] = m_dispY[y * m_width + x] * Math.max(0, 1 - 2 * amount * w);
					continue;
				}
				// The new displacement is the step to fromPos plus the old displacement found
				// there, so the pixel shows what the warp so far showed at fromPos.
				newX[i] = fromPosX - x + Sample(m_dispX, m_width, m_height, fromPosX, fromPosY);
				newY[i] = fromPosY - y + Sample(m_dispY, m_width, m_height, fromPosX, fromPosY);
			}
		i = 0;
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++, i++)
			{
				m_dispX[y * m_width + x] = newX[i];
				m_dispY[y * m_width + x] = newY[i];
			}
		Render(m_bitmap, m_pixels, 1, true, left, top, right, bottom);
	}

	//************************************************************************
	/**
	 * Renders the part [left, right) x [top, bottom) of target from source, its unwarped pixels,
	 * with the warp scaled by t. The target may be larger than the warp: the warp is stretched.
	 */
	void Render(Bitmap target, int[] source, float t, boolean smooth, int left, int top, int right, int bottom)
	{
		int w = target.getWidth();
		int h = target.getHeight();
		// Warp pixels per target pixel: 1 for the working bitmap, 0.5 when a 1024 wide original is
		// rendered from a 512 wide warp.
		float scaleX = (float) m_width / w;
		float scaleY = (float) m_height / h;
		int[] out = new int[(right - left) * (bottom - top)];
		int i = 0;
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++)
			{
				// The displacement is read at the matching working position and divided by the
				// scale into target pixels: 10 working pixels become 20 at a scale of 0.5.
				float srcX = x + t * Sample(m_dispX, m_width, m_height, x * scaleX, y * scaleY) / scaleX;
				float srcY = y + t * Sample(m_dispY, m_width, m_height, x * scaleX, y * scaleY) / scaleY;
				if (!smooth)
				{
					srcX = Math.round(srcX);
					srcY = Math.round(srcY);
				}
				out[i++] = SampleColour(source, w, h, srcX, srcY);
			}
		target.setPixels(out, 0, right - left, left, top, right - left, bottom - top);
	}

	static float Sample(float[] field, int w, int h, float x, float y)
	{
		// Positions outside the field read its nearest edge; on the last column or row, x1 or y1
		// falls back onto x0 or y0.
		x = Math.max(0, Math.min(w - 1, x));
		y = Math.max(0, Math.min(h - 1, y));
		int x0 = (int) x;
		int y0 = (int) y;
		int x1 = Math.min(x0 + 1, w - 1);
		int y1 = Math.min(y0 + 1, h - 1);
		return Mix(field[y0 * w + x0], field[y0 * w + x1], field[y1 * w + x0], field[y1 * w + x1], x - x0, y - y0);
	}

	/** The colour at (x, y), mixed from the four pixels around it channel by channel. */
	static int SampleColour(int[] pixels, int w, int h, float x, float y)
	{
		x = Math.max(0, Math.min(w - 1, x));
		y = Math.max(0, Math.min(h - 1, y));
		int x0 = (int) x;
		int y0 = (int) y;
		int x1 = Math.min(x0 + 1, w - 1);
		int y1 = Math.min(y0 + 1, h - 1);
		int colour = 0;
		// All four bytes, alpha included, are mixed separately; each is taken as 0 to 255, and a
		// bilinear mix of such values stays in that range, so the rounded result fits back into
		// its byte.
		for (int shift = 0; shift < 32; shift += 8)
		{
			float c = Mix(pixels[y0 * w + x0] >>> shift & 255, pixels[y0 * w + x1] >>> shift & 255,
					pixels[y1 * w + x0] >>> shift & 255, pixels[y1 * w + x1] >>> shift & 255, x - x0, y - y0);
			colour |= (int) (c + 0.5f) << shift;
		}
		return colour;
	}

	static float Mix(float topLeft, float topRight, float bottomLeft, float bottomRight, float fx, float fy)
	{
		float upper = topLeft + (topRight - topLeft) * fx;
		float lower = bottomLeft + (bottomRight - bottomLeft) * fx;
		return upper + (lower - upper) * fy;
	}
}
