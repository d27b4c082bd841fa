/*
 * Button that cycles through a list of icons. It moves to the next icon each time a touch is
 * released inside it and wraps to the first after the last. Its size comes from the first icon, so
 * AddIcon must be called before it is drawn, sized or touched.
 */
package hu.zaldetra.photowarp2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.Vector;

//************************************************************************
class SurfaceToggleButton extends SurfaceWidget
{
	Vector<Bitmap> 		m_icons = new Vector<Bitmap>();
	public static Paint 		m_paintButton = new Paint(Paint.DITHER_FLAG
		    | Paint.FILTER_BITMAP_FLAG);
	int					m_selected = 0;

	SurfaceToggleButton(CaricatureSurfaceView parent) 
	{
		super(parent);
	}

	@Override
	float GetWidth() 
	{
		return m_icons.get(0).getWidth();
	}

	@Override
	float GetHeight() 
	{
		return m_icons.get(0).getHeight();
	}
	
	void	AddIcon(String icon)
	{
		m_icons.add(m_surfaceView.GetIcon(icon));
	}
	
	@Override
	public void Draw(Canvas cs) 
	{
		if(m_visible == false)
			return;

		Vector2D pos = GetWorldPos();
		cs.drawBitmap(m_icons.get(m_selected), pos.m_posX,pos.m_posY, SurfaceToggleButton.m_paintButton);
	}
	
	@Override
	boolean OnTouch(float x,float y, int action) 
	{
		if(super.OnTouch(x, y, action))
		{
			if(action == MotionEvent.ACTION_UP)
			{
				m_selected++;
				// With three icons the index goes 0, 1, 2 and back to 0.
				if(m_selected > m_icons.size() - 1)
					m_selected = 0;
				return true;
			}
		}
		return false;		
	}

}
