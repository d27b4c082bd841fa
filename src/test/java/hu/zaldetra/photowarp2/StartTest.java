/*
 * Start-up tests on a freshly built activity. One writes the first frame to a PNG file and checks
 * that the picture, the tab bar, the icons and the bubble sit where the view says. The other
 * destroys and recreates the surface and counts the new timer threads that stay alive.
 */
package hu.zaldetra.photowarp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Set;

//************************************************************************
/** The app's start: also the README's start command, which leaves the first frame in target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Test
	public void FirstFrameShowsPictureAndTabBar() throws Exception
	{
		PhotoWarp2Activity activity = ScreenHolder.Start(new Intent(Intent.ACTION_MAIN));
		CaricatureSurfaceView view = activity.m_surfaceView;
		Bitmap screen = ScreenHolder.Screen(view);
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			// PNG is lossless, so the quality of 100 is ignored; the target folder must already
			// exist or the stream throws.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// pic1, a red disc on a pale ground, fills the rectangle Draw() gives it
		Rect dest = view.zoomedBitmapDest;
		assertEquals(0xffd32f2f, screen.getPixel(dest.centerX(), dest.centerY()));
		// Two pixels in from the corner of dest is inside the picture but outside the disc.
		assertEquals(0xffe3f2fd, screen.getPixel(dest.left + 2, dest.top + 2));
		// the tab bar at the bottom, each tab's icon on it
		assertEquals(view.getHeight(), (int) view.m_tabView.m_pos.m_posY);
		assertEquals(0xff263238, screen.getPixel(2, view.getHeight() - 2));
		// One pixel of each icon bitmap must show at its icon rect's centre on the screen.
		for (CaricatureTab tab : view.m_tabView.m_tabs)
			assertEquals(tab.m_icon.getPixel(22, 22), screen.getPixel(tab.GetIconRect().centerX(), tab.GetIconRect().centerY()));
		// and the bubble over the file tab
		Rect fileTab = view.m_tabView.m_tabs.get(4).GetIconRect();
		// The point 30 px left of and 4 px above the file icon must be in a colour range (red
		// above 240, green above 200, blue below 80), not one exact colour.
		int bubble = screen.getPixel(fileTab.centerX() - 30, fileTab.top - 4);
		assertTrue(Color.red(bubble) > 240 && Color.green(bubble) > 200 && Color.blue(bubble) < 80);
	}

	/** The app goes to the background and comes back: its surface goes and comes, and one timer runs. */
	@Test
	public void RecreatedSurfaceRunsOneTimer() throws Exception
	{
		// Threads that already exist are recorded so that only threads started by this activity
		// are counted; "Timer-" is java.util.Timer's default thread name.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		CaricatureSurfaceView view = ScreenHolder.Start(new Intent(Intent.ACTION_MAIN)).m_surfaceView;
		view.surfaceDestroyed(view.m_surfaceHolder);
		view.surfaceCreated(view.m_surfaceHolder);
		int timers = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getName().startsWith("Timer-"))
			{
				// A cancelled timer's thread gets up to a second to end, so only timers still
				// running count.
				thread.join(1000);
				timers += thread.isAlive() ? 1 : 0;
			}
		assertEquals(1, timers);
	}
}
