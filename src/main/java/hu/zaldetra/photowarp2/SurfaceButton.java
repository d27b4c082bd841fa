/*
 * Icon button drawn at its world position, with a shared highlight bitmap laid over it while it is
 * selected or a finger drags across it. OnTouch reports a hit only when the finger is released
 * inside it, so SelectDialog changes its selection on release.
 */
package hu.zaldetra.photowarp2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

//************************************************************************
class SurfaceButton extends SurfaceWidget
{
	Bitmap 		m_icon;
	public static Paint 		m_paintButton = new Paint(Paint.DITHER_FLAG
		    | Paint.FILTER_BITMAP_FLAG);
	public static Paint 		m_paintIconOn = new Paint(Paint.DITHER_FLAG
		    | Paint.FILTER_BITMAP_FLAG);
	boolean		m_onTouchMove = false;
	boolean		m_needSelectedIcon = true;

	int			m_alpha = 255;
	boolean		m_selected = false;
	
	/**
	 * Loaded by the first button constructed, then shared by every later button.
	 */
	static Bitmap 	m_iconOn;
	
	SurfaceButton(CaricatureSurfaceView parent, String icon) 
	{
		super(parent);
		m_icon = parent.GetIcon(icon);
		if(m_iconOn == null)
			m_iconOn = parent.GetIcon("active");
	}
	
	@Override
	float GetWidth() 
	{
		return m_icon.getWidth();
	}

	@Override
	float GetHeight() 
	{
		return m_icon.getHeight();
	}
	
	@Override
	public void Draw(Canvas cs) 
	{
		if(m_visible == false)
			return;

		// The paint is static and shared by all buttons, so each Draw sets its own alpha before
		// drawing.
		SurfaceButton.m_paintButton.setAlpha(m_alpha);
		Vector2D pos = GetWorldPos();
		cs.drawBitmap(m_icon, pos.m_posX,pos.m_posY, SurfaceButton.m_paintButton);

		if(m_selected || m_onTouchMove)
		{
			if(m_needSelectedIcon)
			{
				cs.drawBitmap(SurfaceButton.m_iconOn, pos.m_posX,pos.m_posY, SurfaceButton.m_paintIconOn);				
			}
		}
	}
	
	@Override
	boolean OnTouch(float x,float y, int action) 
	{
		if(super.OnTouch(x, y, action))
		{
			// Only ACTION_UP inside returns true; the base class has already fired the listener
			// for it.
			if(action == MotionEvent.ACTION_UP)
			{
				m_onTouchMove = false;
				return true;
			}
			else if(action == MotionEvent.ACTION_MOVE)
			{
				m_onTouchMove = true;
			}
			else
			{
				m_onTouchMove = false;
			}
		}
		else
		{
			m_onTouchMove = false;
		}
		return false;		
	}

}
