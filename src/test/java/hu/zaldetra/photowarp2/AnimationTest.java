/*
 * Robolectric tests, with native graphics, of playing the warp as an animated GIF. Each test
 * starts the activity, strokes the picture so the animation has something to show, marks it
 * unsaved and opens the third tab. Play presses its play widget and polls until the web view that
 * shows the GIF exists. FrameDelays walks the written GIF file, so the tests check frame counts
 * and delays in the file itself rather than in the view.
 */
package hu.zaldetra.photowarp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

//************************************************************************
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimationTest
{
	PhotoWarp2Activity		m_activity;
	CaricatureSurfaceView	m_view;
	CaricatureTab			m_animTab;

	@Before
	public void SetUp()
	{
		m_activity = ScreenHolder.Start(new Intent(Intent.ACTION_MAIN));
		m_view = m_activity.m_surfaceView;
		m_animTab = m_view.m_tabView.m_tabs.get(2);
		// A 30 pixel drag to the right at (200, 160) in working pixels.
		m_activity.m_liquifyC.Stroke(200, 160, 230, 160);
		m_activity.changedPic = true;
		ScreenHolder.TapTab(m_view, 2);
	}

	/** Presses play, then waits until the rendered GIF shows. */
	void Play() throws InterruptedException
	{
		ScreenHolder.TapWidget(m_view, m_animTab.m_widgets.get(2));
		// Idling the main looper lets work posted to it run; the loop gives up after 600 * 50 ms =
		// 30 s.
		for (int i = 0; i < 600 && m_view.webView == null; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The delay of each frame of a GIF, in hundredths of a second, walking its blocks. */
	static List<Integer> FrameDelays(byte[] gif)
	{
		List<Integer> delays = new ArrayList<Integer>();
		// Skips the 13 bytes before the first block and, when the top bit of byte 10 is set, the
		// global colour table of 3 * 2^(n + 1) bytes, with n the low 3 bits: n = 7 skips 768
		// bytes.
		int i = 13 + ((gif[10] & 0x80) != 0 ? 3 << ((gif[10] & 7) + 1) : 0);
		while (gif[i] != 0x3b)
		{
			if (gif[i] == 0x21)
			{
				// In a graphic control extension the delay is the little-endian 16-bit value at
				// offsets 4 and 5.
				if ((gif[i + 1] & 255) == 0xf9)
					delays.add((gif[i + 4] & 255) | (gif[i + 5] & 255) << 8);
				// Skips the extension's two leading bytes, leaving only its data sub-blocks for
				// the loop below.
				i += 2;
			}
			else
			{
				int flags = gif[i + 9];
				// An image descriptor is 10 bytes with its flags in the last one, followed by an
				// optional local colour table and one byte before the image data.
				i += 10 + ((flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0) + 1;
			}
			// Data sub-blocks are length-prefixed and end with a zero-length block.
			while (gif[i] != 0)
				i += (gif[i] & 255) + 1;
			i++;
		}
		return delays;
	}

	@Test
	public void PlayRendersTheWarpAsAGif() throws Exception
	{
		// ping-pong, 1 s: 8 frames there and back, 2 * 8 in all, 1000 / 14 ms each
		ScreenHolder.TapWidget(m_view, m_animTab.m_widgets.get(1));
		Play();
		File gif = new File(m_activity.GetStorageDirectory(), ".temp.gif");
		List<Integer> delays = FrameDelays(Files.readAllBytes(gif.toPath()));
		assertEquals(16, delays.size());
		// Delays are in hundredths of a second: about 71.4 ms per frame gives 7.
		assertEquals(7, (int) delays.get(0));
		assertFalse(m_view.m_tabView.m_visible);
		assertTrue(m_view.m_animMenu.m_visible);
		assertTrue(shadowOf(m_view.webView).getLastLoadDataWithBaseURL().data.contains("file://" + gif.getPath()));
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) m_view.webView.getLayoutParams();
		assertEquals(m_view.bitmapDest.left, place.leftMargin);
		assertEquals(m_view.bitmapDest.top, place.topMargin);

		// loop, 0.5 s: 4 frames and the last, 500 / 4 ms each
		m_view.m_animMenu.m_widgets.get(1).m_listener.OnClick();
		ScreenHolder.TapWidget(m_view, m_animTab.m_widgets.get(0));
		for (int i = 0; i < 4; i++)
			ScreenHolder.TapWidget(m_view, m_animTab.m_widgets.get(1));
		Play();
		delays = FrameDelays(Files.readAllBytes(gif.toPath()));
		assertEquals(5, delays.size());
		// 500 / 4 = 125 ms per frame, which gives 13 hundredths.
		assertEquals(13, (int) delays.get(0));
	}

	@Test
	public void SaveKeepsTheGifAndBackReturnsToWarping() throws Exception
	{
		Play();
		byte[] gif = Files.readAllBytes(new File(m_activity.GetStorageDirectory(), ".temp.gif").toPath());
		// The working pixels while the animation shows, compared after the touches below.
		int[] warped = CLiquifyC.GetPixels(m_activity.m_liquifyC.GetBitmap());
		// while the animation shows, touches do not warp
		Rect dest = m_view.zoomedBitmapDest;
		ScreenHolder.Touch(m_view, MotionEvent.ACTION_DOWN, dest.centerX(), dest.centerY());
		ScreenHolder.Touch(m_view, MotionEvent.ACTION_MOVE, dest.centerX() + 30, dest.centerY());
		assertArrayEquals(warped, CLiquifyC.GetPixels(m_activity.m_liquifyC.GetBitmap()));

		ScreenHolder.TapWidget(m_view, m_view.m_animMenu.m_widgets.get(0));
		File[] saved = new File(m_activity.GetStorageDirectory()).listFiles((dir, name) -> name.matches("PhotoWarp_\\d+\\.gif"));
		assertEquals(1, saved.length);
		assertArrayEquals(gif, Files.readAllBytes(saved[0].toPath()));
		assertEquals(m_activity.getString(R.string.AnimationSaved), ShadowToast.getTextOfLatestToast());
		assertFalse(m_activity.changedPic);

		ScreenHolder.TapWidget(m_view, m_view.m_animMenu.m_widgets.get(1));
		assertNull(m_view.webView);
		assertEquals(1, m_activity.m_layout.getChildCount());
		assertTrue(m_view.m_tabView.m_visible);
		assertFalse(m_view.m_animMenu.m_visible);
		// the disc's left rim, dragged inwards
		ScreenHolder.Touch(m_view, MotionEvent.ACTION_DOWN, dest.left + 60, dest.centerY());
		ScreenHolder.Touch(m_view, MotionEvent.ACTION_MOVE, dest.left + 100, dest.centerY());
		// The index assumes the working picture is 320 pixels wide.
		assertFalse(m_activity.m_liquifyC.GetBitmap().getPixel(100, 160) == warped[160 * 320 + 100]);
	}
}
