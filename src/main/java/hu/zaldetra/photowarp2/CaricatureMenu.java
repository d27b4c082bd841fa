/*
 * Packs widgets, in the order they are added, into rows as wide as the screen, centring the
 * current row again each time it grows. Layout happens only in AddWidget, so a widget's size must
 * be final before it is added. Draw and OnTouch go through the widgets in that order, and the
 * first widget that takes a touch ends the search.
 */
package hu.zaldetra.photowarp2;

import android.graphics.Canvas;

import java.util.Vector;

//************************************************************************
/**
 * A panel of widgets laid out in centred rows. On its own it is the animation menu, one row at
 * the bottom of the screen; CaricatureTab lays out a tab's panel the same way.
 */
class CaricatureMenu extends SurfaceWidget
{
	static int				m_space = 10;
	Vector<SurfaceWidget>	m_widgets = new Vector<SurfaceWidget>();
	/**
	 * Layout cursor of the row being filled: its top, its width so far, its tallest widget's
	 * height and the index of its first widget.
	 */
	float					m_rowTop = m_space;
	float					m_rowWidth = 0;
	float					m_rowHeight = 0;
	int						m_rowStart = 0;

	CaricatureMenu(CaricatureSurfaceView parent)
	{
		super(parent);
	}

	void AddWidget(SurfaceWidget widget)
	{
		widget.SetParent(this);
		// A widget that does not fit beside the others starts a new row under them.
		if (m_rowWidth > 0 && m_rowWidth + m_space + widget.GetWidth() > GetWidth())
		{
			m_rowTop += m_rowHeight + m_space;
			m_rowWidth = 0;
			m_rowHeight = 0;
			m_rowStart = m_widgets.size();
		}
		m_widgets.add(widget);
		if (m_rowWidth > 0)
			m_rowWidth += m_space;
		m_rowWidth += widget.GetWidth();
		m_rowHeight = Math.max(m_rowHeight, widget.GetHeight());

		// A row wider than the screen starts at the left edge.
		float x = Math.max(0, (GetWidth() - m_rowWidth) / 2);
		for (int i = m_rowStart; i < m_widgets.size(); i++)
		{
			m_widgets.get(i).m_pos.Set(x, m_rowTop);
			x += m_widgets.get(i).GetWidth() + m_space;
		}
		// a menu of its own, not a tab's panel, stands at the bottom of the screen
		if (m_parent == null)
			m_pos.m_posY = m_surfaceView.getHeight() - GetHeight();
	}

	@Override
	float GetWidth()
	{
		return m_surfaceView.getWidth();
	}

	@Override
	float GetHeight()
	{
		return m_rowTop + m_rowHeight + m_space;
	}

	@Override
	public void Draw(Canvas cs)
	{
		if (m_visible == false)
			return;
		for (SurfaceWidget widget : m_widgets)
			widget.Draw(cs);
	}

	@Override
	boolean OnTouch(float x, float y, int action)
	{
		if (m_visible == false)
			return false;
		for (SurfaceWidget widget : m_widgets)
			if (widget.OnTouch(x, y, action))
				return true;
		return false;
	}
}
