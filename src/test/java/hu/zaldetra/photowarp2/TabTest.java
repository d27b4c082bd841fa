/*
 * Tab-panel tests, each on a new activity from SetUp. Every tap goes through the view's
 * dispatchTouchEvent, so the tab view's own routing decides who gets it. TapTab also slides the
 * panel into place, which these asserts rely on.
 */
package hu.zaldetra.photowarp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

//************************************************************************
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabTest
{
	PhotoWarp2Activity		m_activity;
	CaricatureSurfaceView	m_view;
	CaricatureTabView		m_tabView;

	@Before
	public void SetUp()
	{
		m_activity = ScreenHolder.Start(new Intent(Intent.ACTION_MAIN));
		m_view = m_activity.m_surfaceView;
		m_tabView = m_view.m_tabView;
	}

	@Test
	public void PanelButtonsSetTheirEffect()
	{
		// Opening tab 0 shows the brush panel; its item 2 must select ET_MINIFY, become the
		// panel's selected item and give tab 0 the very same icon object.
		ScreenHolder.TapTab(m_view, 0);
		SurfaceButton pinch = m_view.m_brushSelectDialog.items.get(2);
		ScreenHolder.TapWidget(m_view, pinch);
		assertEquals(CLiquifyC.EffectType.ET_MINIFY, m_activity.m_liquifyC.m_selectedEffect);
		assertSame(pinch.m_icon, m_tabView.m_tabs.get(0).m_icon);
		assertEquals(2, m_view.m_brushSelectDialog.selectedItem);

		ScreenHolder.TapTab(m_view, 1);
		// These fix the mapping from item to value: size item 2 gives radius 20, strength item 0
		// gives 2.
		ScreenHolder.TapWidget(m_view, m_view.m_sizeSelectDialog.items.get(2));
		ScreenHolder.TapWidget(m_view, m_view.m_strengthSelectDialog.items.get(0));
		assertEquals(20, m_activity.m_liquifyC.m_radius);
		assertEquals(2f, m_activity.m_liquifyC.m_strength, 0);

		ScreenHolder.TapTab(m_view, 2);
		// Five taps give 1, 2, 3, 4, 0, so the toggle has five states and wraps back to 0.
		for (int i = 1; i <= 5; i++)
		{
			ScreenHolder.TapWidget(m_view, m_view.m_animLengthToggleButton);
			assertEquals(i % 5, m_view.m_animLengthToggleButton.m_selected);
		}
	}

	@Test
	public void TabIconsOpenSwitchAndClose()
	{
		// the bubble opens the file tab
		ScreenHolder.TapWidget(m_view, m_view.m_bubbleButton);
		assertTrue(m_tabView.enable);
		assertSame(m_tabView.m_tabs.get(4), m_tabView.m_openTab);
		ScreenHolder.Slide(m_view);
		// When it is open and slid in, the panel's top is one background height above the bottom
		// of the view.
		assertEquals(m_view.getHeight() - m_tabView.tabBackground.getHeight(), (int) m_tabView.m_pos.m_posY);

		// Tapping another tab while a panel is open switches to it; tapping the open tab again
		// closes it, and after TapTab's slide the panel is back at the view's height.
		ScreenHolder.TapTab(m_view, 1);
		assertTrue(m_tabView.enable);
		assertSame(m_tabView.m_tabs.get(1), m_tabView.m_openTab);

		ScreenHolder.TapTab(m_view, 1);
		assertFalse(m_tabView.enable);
		assertEquals(m_view.getHeight(), (int) m_tabView.m_pos.m_posY);
	}

	@Test
	public void ClosedPanelTakesNoTouches()
	{
		ScreenHolder.TapTab(m_view, 0);
		Rect icon = m_tabView.m_tabs.get(0).GetIconRect();
		// The second tap closes the panel, and no slide follows, so the buttons are still drawn
		// where they were.
		ScreenHolder.Tap(m_view, icon.centerX(), icon.centerY());
		// still on the screen while it slides down, but closed: the touch is not the panel's
		SurfaceButton pinch = m_view.m_brushSelectDialog.items.get(2);
		Vector2D pos = pinch.GetWorldPos();
		// 5 px in from the button's corner is inside the button.
		assertFalse(m_tabView.OnTouch(pos.m_posX + 5, pos.m_posY + 5, android.view.MotionEvent.ACTION_DOWN));
		ScreenHolder.TapWidget(m_view, pinch);
		// The effect stays ET_PIXELMOVE, the one the engine starts with, which shows the tap
		// reached neither the button nor the brush.
		assertEquals(CLiquifyC.EffectType.ET_PIXELMOVE, m_activity.m_liquifyC.m_selectedEffect);
	}
}
