/*
 * Pairs a tab's icon, fetched by name from the surface view, with the panel of widgets it opens;
 * having the tab view as its parent keeps AddWidget from moving that panel to the bottom of the
 * screen.
 */
package hu.zaldetra.photowarp2;

import android.graphics.Bitmap;
import android.graphics.Rect;

//************************************************************************
/**
 * One tab of the tab view: its icon on the bar and the panel of widgets it opens.
 */
class CaricatureTab extends CaricatureMenu
{
	Bitmap				m_icon;
	CaricatureTabView	m_tabView;

	CaricatureTab(CaricatureTabView tabView, String icon)
	{
		super(tabView.m_surfaceView);
		m_tabView = tabView;
		SetParent(tabView);
		m_icon = m_surfaceView.GetIcon(icon);
	}

	/**
	 * The icon's rectangle on the screen: the bar is shared evenly among the tabs, each icon
	 * centred in its share.
	 */
	Rect GetIconRect()
	{
		// For a 1080 wide bar with 5 tabs each share is 216, so the third tab's 100 wide icon
		// starts at 432 + 58 = 490.
		float share = m_tabView.GetWidth() / m_tabView.m_tabs.size();
		int left = (int) (share * m_tabView.m_tabs.indexOf(this) + (share - m_icon.getWidth()) / 2);
		int top = (int) (m_tabView.m_pos.m_posY - (m_tabView.m_bar.getHeight() + m_icon.getHeight()) / 2);
		return new Rect(left, top, left + m_icon.getWidth(), top + m_icon.getHeight());
	}
}
