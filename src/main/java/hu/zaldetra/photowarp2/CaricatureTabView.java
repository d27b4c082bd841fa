/*
 * AddTab creates each tab with this view as its parent. Draw paints the bar, the panel background,
 * every icon with a highlight on the open one, then the open tab's panel. OnTouch gives bar
 * touches to the icons and, while a tab is open, the touches below the line to its panel.
 */
package hu.zaldetra.photowarp2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.Vector;

//************************************************************************
/**
 * The bar of tab icons and the panel of the open tab under it. m_pos.m_posY is the line between
 * the two: the bar stands just above it, the panel lies below it. UpdateTimeTask slides it.
 */
class CaricatureTabView extends SurfaceWidget
{
	Vector<CaricatureTab>	m_tabs = new Vector<CaricatureTab>();
	CaricatureTab			m_openTab = null;
	/**
	 * Whether the open tab's panel takes touches and its icon is lit; m_openTab keeps the last
	 * tapped tab even while this is false.
	 */
	boolean					enable = false;
	Bitmap					tabBackground;
	Bitmap					m_bar;

	CaricatureTabView(CaricatureSurfaceView parent)
	{
		super(parent);
		tabBackground = parent.GetIcon("tabbackground");
		m_bar = parent.GetIcon("menutepsi");
		// the bar starts at the bottom of the screen, the panel hidden below it
		m_pos.m_posY = parent.getHeight();
	}

	CaricatureTab AddTab(String icon)
	{
		CaricatureTab tab = new CaricatureTab(this, icon);
		m_tabs.add(tab);
		return tab;
	}

	@Override
	float GetWidth()
	{
		return m_surfaceView.getWidth();
	}

	@Override
	public void Draw(Canvas cs)
	{
		if (m_visible == false)
			return;
		float top = m_pos.m_posY;
		cs.drawBitmap(m_bar, null, new RectF(0, top - m_bar.getHeight(), GetWidth(), top), null);
		cs.drawBitmap(tabBackground, null, new RectF(0, top, GetWidth(), top + tabBackground.getHeight()), null);
		for (CaricatureTab tab : m_tabs)
		{
			Rect icon = tab.GetIconRect();
			cs.drawBitmap(tab.m_icon, icon.left, icon.top, null);
			if (enable && tab == m_openTab)
				cs.drawBitmap(SurfaceButton.m_iconOn, icon.left, icon.top, null);
		}
		if (m_openTab != null)
			m_openTab.Draw(cs);
	}

	@Override
	boolean OnTouch(float x, float y, int action)
	{
		if (m_visible == false)
			return false;
		float top = m_pos.m_posY;
		if (y >= top - m_bar.getHeight() && y < top)
		{
			// A finger put on a tab's icon opens its panel, or closes it when it is the open one.
			if (action == MotionEvent.ACTION_DOWN)
				for (CaricatureTab tab : m_tabs)
					if (tab.GetIconRect().contains((int) x, (int) y))
					{
						// Tapping the open tab while it is enabled closes it; tapping a tab in any
						// other state opens that tab.
						enable = !(enable && tab == m_openTab);
						m_openTab = tab;
					}
			// Every touch on the bar is consumed, icon or not, so none of them reaches the warp.
			return true;
		}
		// the open panel takes the touches on it
		if (enable && y >= top)
		{
			// m_openTab is set here, because enable only turns true at the moment a tapped tab is
			// stored.
			m_openTab.OnTouch(x, y, action);
			return true;
		}
		return false;
	}
}
