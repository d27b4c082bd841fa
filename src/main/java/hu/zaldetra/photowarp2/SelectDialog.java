/*
 * Horizontal strip of SurfaceButtons that acts as a single-choice selector. AddMenuItem makes each
 * button its child and lays it out left to right. Touches go to the buttons in order, and the
 * first button that reports a hit becomes the selected one. SetSelected holds the surface view's
 * mLock, the same lock UpdateTimeTask holds while animating.
 */
package hu.zaldetra.photowarp2;

import android.graphics.Canvas;

import java.util.Vector;

//************************************************************************
class SelectDialog extends SurfaceWidget
{
	//************************************************************************
	public SelectDialog (CaricatureSurfaceView c) {super(c);}
	float		m_height = 0;
	float		m_width = 0;
	static int	m_iconSpace = 10;
	public void AddMenuItem(SurfaceButton item)
	{
		item.SetParent(this);
		// Each item sits one slot further right; with 64-pixel icons the third item goes at
		// 2*(64+10) = 148.
		item.m_pos.m_posX = items.size()*(item.GetWidth()+m_iconSpace);
		items.add(item);

		if (item.GetHeight() > m_height)
			m_height = item.GetHeight();
		// Recomputed from the newest item's width, so it matches the strip only when all items are
		// equally wide; three 64-pixel items give 222.
		m_width = items.size()*(item.GetWidth()+m_iconSpace);

		if (items.size() == 1)
			item.m_selected = true;
	}

	Vector<SurfaceButton> items = new Vector<SurfaceButton>();
	
	int			selectedItem;
	public void SetSelected(int idx, boolean doClick)
	{
		synchronized (m_surfaceView.mLock)
		{
			selectedItem = idx;
			int i = 0;
			for (SurfaceButton item : items)
			{
				if (i == idx)
				{
					item.m_selected = true;
					if(item.m_listener != null && doClick)
						item.m_listener.OnClick();
				}
				else			
					item.m_selected = false;
				i++;
			}
		}
	}
	
	//************************************************************************
	public void Draw(Canvas cs)
	{
		if (m_visible == false)
			return;
		for (SurfaceButton item : items)
			item.Draw(cs);
	}

	@Override
	float GetWidth() {
		return m_width;
	}

	@Override
	float GetHeight() {
		return m_height;
	}

	@Override
	boolean OnTouch(float x,float y, int action)
	{
		if (m_visible == false)
			return false;
		
		int		i = 0;
		for (SurfaceButton item : items)
		{
			if (item.OnTouch(x, y, action))
			{
				// doClick is false because the button's own OnTouch has already fired its listener
				// on release.
				SetSelected(i, false);
				return true;
			}
				
			i++;
		}
		return false;
	}

}
