/*
 * Tests of the CLiquifyC warp engine. The first drives it through the screen with one- and
 * two-finger touches. The others use small pictures from Picture, bound to an effect by Engine.
 * Each Stroke moves the brush from one point to another, and GetBitmap returns the working
 * picture. They check the shape and reach of each effect, its strength, undo, the full-resolution
 * copy and morphing.
 */
package hu.zaldetra.photowarp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import hu.zaldetra.photowarp2.CLiquifyC.EffectType;

//************************************************************************
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarpTest
{
	/**
	 * These are the two colours the start test finds in pic1.
	 */
	static final int	RED = 0xffd32f2f;
	static final int	GROUND = 0xffe3f2fd;

	/** A red disc of the given radius on a pale ground, or with radius 0 a red left half. */
	static Bitmap Picture(int size, float radius)
	{
		Bitmap picture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		picture.eraseColor(GROUND);
		Paint paint = new Paint();
		paint.setColor(RED);
		if (radius > 0)
			new Canvas(picture).drawCircle(size / 2f, size / 2f, radius, paint);
		else
			new Canvas(picture).drawRect(0, 0, size / 2, size, paint);
		return picture;
	}

	static CLiquifyC Engine(Bitmap picture, EffectType effect)
	{
		CLiquifyC engine = new CLiquifyC();
		engine.SetBitmap(picture);
		engine.m_selectedEffect = effect;
		return engine;
	}

	static MotionEvent TwoFingers(int action, float x0, float y0, float x1, float y1)
	{
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		// The arguments are two pointers with ids 0 and 1, metaState 0, precisions 1 and device,
		// edge flags, source and flags all 0.
		return MotionEvent.obtain(0, 0, action, 2, new int[] { 0, 1 }, coords, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void DragOnTheScreenWarpsThePicture()
	{
		PhotoWarp2Activity activity = ScreenHolder.Start(new Intent(Intent.ACTION_MAIN));
		CaricatureSurfaceView view = activity.m_surfaceView;
		Rect dest = view.zoomedBitmapDest;
		// pic1's disc ends 80 px right of its centre; the finger drags its rim outwards
		float y = dest.centerY();
		float to = dest.centerX() + 100;
		assertEquals(GROUND, ScreenHolder.Screen(view).getPixel((int) to, (int) y));
		ScreenHolder.Touch(view, MotionEvent.ACTION_DOWN, to - 30, y);
		ScreenHolder.Touch(view, MotionEvent.ACTION_MOVE, to, y);
		ScreenHolder.Touch(view, MotionEvent.ACTION_UP, to, y);
		assertEquals(RED, ScreenHolder.Screen(view).getPixel((int) to, (int) y));
		// 50 px further out is left unchanged, so the warp stays near the finger.
		assertEquals(GROUND, ScreenHolder.Screen(view).getPixel((int) to + 50, (int) y));
		assertTrue(activity.changedPic);

		// two fingers spreading zoom the drawn picture
		ScreenHolder.Touch(view, MotionEvent.ACTION_DOWN, 100, 150);
		// The pointer index 1 is shifted into the action's index bits, which makes this the second
		// finger going down.
		view.dispatchTouchEvent(TwoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 150, 200, 150));
		// The finger spacing goes from 100 to 200, so the zoom is 2 and the drawn rect is twice as
		// wide, within 2 px of rounding.
		view.dispatchTouchEvent(TwoFingers(MotionEvent.ACTION_MOVE, 50, 150, 250, 150));
		assertEquals(2f, activity.m_liquifyC.m_zoom, 0.01f);
		assertEquals(2 * view.bitmapDest.width(), view.zoomedBitmapDest.width(), 2);
		// The spacing drops to 20, a fifth of the start, but the expected zoom is exactly 1, so
		// the zoom does not go below 1.
		view.dispatchTouchEvent(TwoFingers(MotionEvent.ACTION_MOVE, 140, 150, 160, 150));
		assertEquals(1f, activity.m_liquifyC.m_zoom, 0);
	}

	@Test
	public void EachBrushMovesTheEdgeItsWayWithinItsRadius()
	{
		Bitmap disc = Picture(200, 20);
		Bitmap half = Picture(200, 0);
		// The disc has radius 20 around (100, 100), and the half's edge is at x 100. MAGNIFY must
		// push the rim past x 123, and MINIFY must pull it inside x 117. A counter-clockwise swirl
		// makes ground of x 99 above the centre and red of x 101 below it, and a clockwise swirl
		// does the reverse.
		Object[][] cases = {
			// effect, picture, stroke, a pixel that changes, its colour after
			{ EffectType.ET_PIXELMOVE, half, new float[] { 90, 100, 110, 100 }, new int[] { 105, 100 }, RED },
			{ EffectType.ET_MAGNIFY, disc, new float[] { 40, 100, 100, 100 }, new int[] { 123, 100 }, RED },
			{ EffectType.ET_MINIFY, disc, new float[] { 40, 100, 100, 100 }, new int[] { 117, 100 }, GROUND },
			{ EffectType.ET_SWIRL_CCW, half, new float[] { 40, 100, 100, 100 }, new int[] { 99, 90 }, GROUND },
			{ EffectType.ET_SWIRL_CCW, half, new float[] { 40, 100, 100, 100 }, new int[] { 101, 110 }, RED },
			{ EffectType.ET_SWIRL_CW, half, new float[] { 40, 100, 100, 100 }, new int[] { 101, 90 }, RED },
			{ EffectType.ET_SWIRL_CW, half, new float[] { 40, 100, 100, 100 }, new int[] { 99, 110 }, GROUND },
		};
		for (Object[] c : cases)
		{
			Bitmap picture = (Bitmap) c[1];
			float[] stroke = (float[]) c[2];
			int[] pixel = (int[]) c[3];
			CLiquifyC engine = Engine(picture, (EffectType) c[0]);
			engine.Stroke(stroke[0], stroke[1], stroke[2], stroke[3]);
			Bitmap warped = engine.GetBitmap();
			assertEquals(c[0].toString(), (int) c[4], warped.getPixel(pixel[0], pixel[1]));
			// Each pixel farther than the engine's default radius from the stroke's end must be
			// unchanged.
			for (int y = 0; y < 200; y++)
				for (int x = 0; x < 200; x++)
					if (Math.hypot(x - stroke[2], y - stroke[3]) > engine.m_radius)
						assertEquals(picture.getPixel(x, y), warped.getPixel(x, y));
		}
	}

	/** How far red reaches along the middle row. */
	static int RedReach(Bitmap bitmap)
	{
		int x = 0;
		// Counts red pixels from x 0 along row 100 until the first other colour; an unwarped half
		// picture gives 100.
		while (bitmap.getPixel(x, 100) == RED)
			x++;
		return x;
	}

	@Test
	public void StrongerBrushMovesFurtherAndRepairUndoes()
	{
		CLiquifyC soft = Engine(Picture(200, 0), EffectType.ET_PIXELMOVE);
		soft.m_strength = 1;
		soft.Stroke(90, 100, 110, 100);
		CLiquifyC hard = Engine(Picture(200, 0), EffectType.ET_PIXELMOVE);
		hard.m_strength = 2;
		hard.Stroke(90, 100, 110, 100);
		assertTrue(RedReach(soft.GetBitmap()) > 100);
		// A strength of 2 must carry red more than 5 px further than a strength of 1 does.
		assertTrue(RedReach(hard.GetBitmap()) > RedReach(soft.GetBitmap()) + 5);

		int[] original = CLiquifyC.GetPixels(Picture(200, 0));
		hard.m_selectedEffect = EffectType.ET_UNDO;
		for (int i = 0; i < 10; i++)
			hard.Stroke(40 + i % 2 * 120, 100, 100, 100);
		Bitmap repaired = hard.GetBitmap();
		for (int y = 80; y < 120; y++)
			for (int x = 80; x < 120; x++)
				assertEquals(original[y * 200 + x], repaired.getPixel(x, y));
	}

	@Test
	public void MorphRestartAndFullResolution()
	{
		CLiquifyC engine = Engine(Picture(1024, 0), EffectType.ET_PIXELMOVE);
		int[] original = CLiquifyC.GetPixels(engine.GetBitmap());
		// For this picture, the working bitmap is half the size, 512 px.
		assertEquals(512, engine.GetBitmap().getWidth());
		// This 20 px drag across the edge at x 256 of the working copy makes x 262 red.
		engine.Stroke(246, 256, 266, 256);
		int[] warped = CLiquifyC.GetPixels(engine.GetBitmap());
		assertEquals(RED, engine.GetBitmap().getPixel(262, 256));

		// full resolution: the same warp, twice as large; the screen's picture stays
		assertEquals(GROUND, engine.GetOriginalBitmap().getPixel(524, 512));
		engine.UpdateOrigBitmap();
		assertEquals(1024, engine.GetOriginalBitmap().getWidth());
		assertEquals(RED, engine.GetOriginalBitmap().getPixel(524, 512));
		// Row 100 of the crop is row 200 of the full picture, which matches row 100 of the working
		// copy, so the reach must be double, within 2 px.
		assertEquals(2 * RedReach(engine.GetBitmap()), RedReach(Bitmap.createBitmap(engine.GetOriginalBitmap(), 0, 100, 1024, 101)), 2);
		assertArrayEquals(warped, CLiquifyC.GetPixels(engine.GetBitmap()));

		// Morph(0, false) must give the unwarped pixels and Morph(1, true) the full warp; Restart
		// then returns to the original.
		engine.Morph(0, false);
		assertArrayEquals(original, CLiquifyC.GetPixels(engine.GetBitmap()));
		engine.Morph(1, true);
		assertArrayEquals(warped, CLiquifyC.GetPixels(engine.GetBitmap()));
		engine.Restart();
		assertArrayEquals(original, CLiquifyC.GetPixels(engine.GetBitmap()));
	}
}
