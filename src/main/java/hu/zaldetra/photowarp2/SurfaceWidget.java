/*
 * Base for on-canvas controls: a position relative to an optional parent widget, a visibility
 * flag, an optional click listener, and hit testing against the rectangle from GetWidth and
 * GetHeight. Subclasses override the size and Draw. The base size is zero, so a plain
 * SurfaceWidget never registers a touch.
 */
package hu.zaldetra.photowarp2;

import android.graphics.Canvas;
import android.view.MotionEvent;

//************************************************************************
class SurfaceWidget
{
	public Vector2D	m_pos = new Vector2D();
	SurfaceWidget	m_parent = null;
	
	ISurfaceWidgetOnTouchListener	m_listener = null;
	CaricatureSurfaceView			m_surfaceView = null;
	
	public boolean	m_visible = true;

	SurfaceWidget(CaricatureSurfaceView parent) //must be initialized
	{
		super();
		m_surfaceView = parent;
	}
	
	void	SetOnTouchListener(ISurfaceWidgetOnTouchListener listener)
	{
		m_listener = listener;
	}
	
	void	SetParent(SurfaceWidget parent)
	{
		m_parent = parent;
	}
	
	Vector2D	GetWorldPos()
	{
		if(m_parent == null)
			return new Vector2D(m_pos); 
		// Offsets add up along the parent chain; a child at (10,5) in a parent at (100,200) lands
		// at (110,205).
		Vector2D r = m_parent.GetWorldPos();
		r.m_posX += m_pos.m_posX;
		r.m_posY += m_pos.m_posY;
		return r; 
	}
	
	float GetWidth()
	{
		return 0;
	}

	float GetHeight()
	{
		return  0;
	}

	public void Draw(Canvas cs)
	{

	}
	
	boolean OnTouch(float x,float y, int action)
	{
		if (m_visible)
		{

			Vector2D	pos = GetWorldPos();
			
			if(x >= pos.m_posX && x < pos.m_posX + GetWidth())
			if(y >= pos.m_posY && y < pos.m_posY + GetHeight())
			{
				if(m_listener != null)
				{
					if(action == MotionEvent.ACTION_UP)
						m_listener.OnClick();
				}
				return true;
			}
		}
		return false;
	}
}
