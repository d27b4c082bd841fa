/*
 * Gives the Robolectric tests a surface to draw on and a way to read it back. Start builds the
 * activity, puts this holder into the view and only then calls surfaceCreated, so whatever the
 * view draws through lockCanvas lands in m_screen. Screen copies that bitmap for the assertions.
 * The touch helpers go through dispatchTouchEvent as a device touch would. Slide runs the timer's
 * task by hand in place of waiting for the timer.
 */
package hu.zaldetra.photowarp2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.Robolectric;

//************************************************************************
/**
 * The device's part of the surface that Robolectric leaves out: a valid Surface (an ImageReader's:
 * one made from a SurfaceTexture is not valid here), and a canvas over the screen bitmap.
 */
class ScreenHolder implements SurfaceHolder
{
	Bitmap	m_screen;
	Surface	m_surface;

	ScreenHolder(int width, int height)
	{
		m_screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Only the reader's Surface is kept, for getSurface; drawing never goes to it, because
		// lockCanvas draws into m_screen.
		m_surface = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1).getSurface();
	}

	/** Starts the activity as Android does, then gives its view the surface and creates it. */
	static PhotoWarp2Activity Start(Intent intent)
	{
		PhotoWarp2Activity activity = Robolectric.buildActivity(PhotoWarp2Activity.class, intent).setup().get();
		CaricatureSurfaceView view = activity.m_surfaceView;
		ScreenHolder holder = new ScreenHolder(view.getWidth(), view.getHeight());
		// The holder is set before surfaceCreated, so the view has it from the start and Screen's
		// cast finds a ScreenHolder.
		view.m_surfaceHolder = holder;
		view.surfaceCreated(holder);
		return activity;
	}

	static Bitmap Screen(CaricatureSurfaceView view)
	{
		// The copy is made while holding the view's lock and is immutable, so later drawing cannot
		// change the bitmap a test reads.
		synchronized (view.mLock)
		{
			return ((ScreenHolder) view.m_surfaceHolder).m_screen.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	static void Touch(View view, int action, float x, float y)
	{
		// Both down and event times are 0 and metaState is 0, which gives a single-pointer event.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void Tap(View view, float x, float y)
	{
		Touch(view, MotionEvent.ACTION_DOWN, x, y);
		Touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Taps a tab's icon, then lets the tab view slide. */
	static void TapTab(CaricatureSurfaceView view, int index)
	{
		Rect icon = view.m_tabView.m_tabs.get(index).GetIconRect();
		Tap(view, icon.centerX(), icon.centerY());
		Slide(view);
	}

	static void TapWidget(CaricatureSurfaceView view, SurfaceWidget widget)
	{
		Vector2D pos = widget.GetWorldPos();
		Tap(view, pos.m_posX + widget.GetWidth() / 2, pos.m_posY + widget.GetHeight() / 2);
	}

	/** Runs the timer's task until the tab view has slid where it goes. */
	static void Slide(CaricatureSurfaceView view)
	{
		// The task runs a fixed 40 times; a slide that needs more steps than that would stop part
		// way.
		for (int i = 0; i < 40; i++)
			new UpdateTimeTask(view).run();
	}

	/**
	 * Each lock gives a fresh Canvas straight on m_screen, and the dirty rect is ignored, so
	 * posting has nothing left to do.
	 */
	public Canvas lockCanvas() { return new Canvas(m_screen); }
	public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
	public void unlockCanvasAndPost(Canvas canvas) {}
	public Surface getSurface() { return m_surface; }
	public Rect getSurfaceFrame() { return new Rect(0, 0, m_screen.getWidth(), m_screen.getHeight()); }
	public boolean isCreating() { return false; }
	public void addCallback(Callback callback) {}
	public void removeCallback(Callback callback) {}
	public void setType(int type) {}
	public void setFixedSize(int width, int height) {}
	public void setSizeFromLayout() {}
	public void setFormat(int format) {}
	public void setKeepScreenOn(boolean screenOn) {}
}
