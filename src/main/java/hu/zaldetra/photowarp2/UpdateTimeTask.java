/*
 * Timer callback that slides the tab view's vertical position toward its resting line, which is
 * the view height less the tab background when tabs are enabled. It asks the surface view to
 * redraw while the tab moves, or within 4000 ms of m_lastTime.
 */
package hu.zaldetra.photowarp2;

import java.util.TimerTask;

	class UpdateTimeTask extends TimerTask 
	{
		CaricatureSurfaceView m_surfaceView;
		long					executeTime;
		public UpdateTimeTask(CaricatureSurfaceView surfaceView) 
		{
			super();
			m_surfaceView = surfaceView;
			executeTime = 0;
		}
		public void run() 
		{
			boolean needReDraw = false;
			synchronized(m_surfaceView.mLock)
			{
				float step = 10;
				
				long etime = scheduledExecutionTime();
				
				if(executeTime != 0)
				{
					// The step is 10 pixels per 50 ms elapsed since the previous run, so a 100 ms
					// gap moves 20 pixels; the first run uses the bare 10.
					float addFactor = (float) (etime - executeTime)/50;
					step *= addFactor;
				}
				
				executeTime = etime;
				
				int h = m_surfaceView.getHeight();
				if(m_surfaceView.m_tabView.enable)
					h -= m_surfaceView.m_tabView.tabBackground.getHeight();
				if(m_surfaceView.m_tabView.m_pos.m_posY < h)
				{
					m_surfaceView.m_tabView.m_pos.m_posY += step;
					if(m_surfaceView.m_tabView.m_pos.m_posY > h)
						m_surfaceView.m_tabView.m_pos.m_posY = h;
	
					needReDraw= true; 
				}
				else if(m_surfaceView.m_tabView.m_pos.m_posY > h) 
				{
					m_surfaceView.m_tabView.m_pos.m_posY -= step;
					if(m_surfaceView.m_tabView.m_pos.m_posY < h)
						m_surfaceView.m_tabView.m_pos.m_posY = h;
	
					needReDraw= true;
				}
			}
			
			if(System.currentTimeMillis() - m_surfaceView.m_lastTime <= 4000)
				needReDraw = true;
			// Drawing happens after the lock is released.
			if(needReDraw)
				m_surfaceView.Draw(); 
		}
	}
