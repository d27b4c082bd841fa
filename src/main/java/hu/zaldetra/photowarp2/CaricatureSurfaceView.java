/*
 * Draws the photo being warped onto an Android surface and hosts the on-screen widget UI that
 * drives the warp engine reached through m_activity.m_liquifyC. The constructor registers the view
 * as its holder's callback. surfaceCreated then builds the tabbed widget tree once, fits the
 * current bitmap into the area left above the menu strip, and starts a 50 ms timer, which
 * surfaceDestroyed cancels. Touches go through onTouch to the tab view, the animation menu and a
 * fading bubble button, in that order. Draw paints the background, the photo (zoomed and panned,
 * or a Movie), the panels and the bubble while holding mLock, which the animation dialog's dismiss
 * handler also takes. Button callbacks set the brush type, radius and strength, launch camera,
 * picker and share intents, save files, and render a GIF animation on a background thread.
 */
package hu.zaldetra.photowarp2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

public class CaricatureSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	PhotoWarp2Activity 		m_activity;
	Bitmap 					m_bitmap;
	Movie 					mMovie;
	/**
	 * Unzoomed target rectangle of the photo in view coordinates, recomputed only by setBitmap; it
	 * also places the animation WebView.
	 */
	Rect 					bitmapDest;
	Rect					bitmapSrc;
	/**
	 * Per-frame copy of bitmapDest, grown by the zoom factor and shifted by the pan offset inside
	 * Draw.
	 */
	Rect 					zoomedBitmapDest;
	public Paint 			m_paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	SurfaceHolder 			m_surfaceHolder = null;
	/**
	 * Serializes surface drawing with the WebView swap done when the animation progress dialog is
	 * dismissed.
	 */
	public final Object 	mLock = new Object();
	BitmapDrawable			tileBackground = null;
	SelectDialog			m_brushSelectDialog;
	SelectDialog			m_sizeSelectDialog;
	SelectDialog			m_strengthSelectDialog;
	SurfaceToggleButton		m_pingpongToggleButton;
	SurfaceToggleButton		m_animLengthToggleButton;
	CaricatureTabView 		m_tabView;
	CaricatureMenu			m_animMenu;
	SurfaceButton			m_bubbleButton;
	int 					m_dialogWidth = 0;
	int						m_dialogHeight = 0;
	boolean 				m_showMovie = false;
	long 					mMoviestart = 0;
	WebView 				webView;
	InputStream			 	movieStream = null;
	/**
	 * Frames in one forward pass of the animation, reset by the play button to (selected length
	 * index + 1) * 4 before rendering.
	 */
	int					 	m_frameCount = 12;
	ProgressDialog 		 	pbarDialog = null;
	
	/**
	 * Start of the bubble button's fade clock; set when CreateUI finishes and pulled back by
	 * onTouch.
	 */
	long					m_lastTime = 0;
	Timer					m_timer;
	
	public CaricatureSurfaceView(PhotoWarp2Activity activity) {
		super(activity);
		m_activity = activity;
   		m_surfaceHolder = this.getHolder();
  		m_surfaceHolder.addCallback(this);
		m_bitmap = null;
		
		// The background asset is decoded once and tiled in both directions; if it cannot be
		// opened, tileBackground stays null and Draw skips it.
		try (InputStream stream = m_activity.getAssets().open("background.jpg")) {
			tileBackground = new BitmapDrawable(BitmapFactory.decodeStream(stream));
			tileBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only repaints; the photo's placement rectangles are not refitted to the new size here.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Draw();
	}
	
	/**
	 * Loads an icon asset sized for the display: a display at least 480 pixels wide gets name +
	 * "_480.png", a narrower one name + "_240.png". If that asset is missing it falls back to name
	 * + ".png", and it returns null when both fail. For example, "drag" on a 320-wide display
	 * tries "drag_240.png" and then "drag.png".
	 */
	public Bitmap GetIcon(String name) {
        Bitmap bitmap;
        
        Display dm = m_activity.getWindowManager().getDefaultDisplay();
		int w = dm.getWidth();

        String suffix = "_480.png";
        if (w < 480) {
        	suffix = "_240.png";
        }
        
        // first try to load higher resolution icons
        try (InputStream stream = m_activity.getAssets().open(name + suffix)) {

        	bitmap = BitmapFactory.decodeStream(stream);
        	
        } catch (IOException e) {
        	// then small ones
            try (InputStream stream = m_activity.getAssets().open(name + ".png")) {

            	bitmap = BitmapFactory.decodeStream(stream);
            	
            } catch (IOException e2) {
            	
            	e2.printStackTrace();
            	bitmap = null;
            }
        }
        
        return bitmap;
    }
	
	public void CreateUI() {
		
		// Tab order matters: the bubble button is positioned over, and forwards its click to, the
		// last tab, so the file tab has to stay last.
		m_tabView = new CaricatureTabView(this);
		final CaricatureTab brushTab = m_tabView.AddTab("drag");
		final CaricatureTab brushProp = m_tabView.AddTab("menu_brush_prop");
		final CaricatureTab animTab = m_tabView.AddTab("menu_anim");
		final CaricatureTab shareTab = m_tabView.AddTab("menu_share");
		final CaricatureTab fileTab = m_tabView.AddTab("menu_file-new");
		
		// Each select dialog lists its buttons in insertion order, and ResetUI selects them by
		// that index.
		m_brushSelectDialog = new SelectDialog(this);
		m_sizeSelectDialog = new SelectDialog(this);
		m_strengthSelectDialog = new SelectDialog(this);
		
		// Every brush button does the same two things: it sets the engine's effect type and copies
		// its own icon onto the brush tab, so the tab shows the current tool.
		final SurfaceButton dragButton = new SurfaceButton(this, "drag");
		dragButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {

			@Override
			public void OnClick() {
				EasyTracker.getTracker().trackEvent("Click", "Button", "PixelMove", 1);
				m_activity.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_PIXELMOVE;
				// change the brush icon to the selected
				brushTab.m_icon = dragButton.m_icon;
			}
		});
		m_brushSelectDialog.AddMenuItem(dragButton);
		
		final SurfaceButton pushButton = new SurfaceButton(this, "push");
		pushButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {

			@Override
			public void OnClick() {
				EasyTracker.getTracker().trackEvent("Click", "Button", "Push", 1);
				m_activity.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_MAGNIFY;
				// change the brush icon to the selected
				brushTab.m_icon = pushButton.m_icon;
			}
		});
		m_brushSelectDialog.AddMenuItem(pushButton);
		
		final SurfaceButton pinchButton = new SurfaceButton(this, "pinch");
		pinchButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				EasyTracker.getTracker().trackEvent("Click", "Button", "Pinch", 1);
				m_activity.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_MINIFY;
				// change the brush icon to the selected
				brushTab.m_icon = pinchButton.m_icon;
			}
		});
		m_brushSelectDialog.AddMenuItem(pinchButton);
		
		final SurfaceButton swirlLeftButton = new SurfaceButton(this, "swirle_left");
		swirlLeftButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				EasyTracker.getTracker().trackEvent("Click", "Button", "Left swirling", 1);
				m_activity.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_SWIRL_CCW;
				// change the brush icon to the selected
				brushTab.m_icon = swirlLeftButton.m_icon;
			}
		});
		m_brushSelectDialog.AddMenuItem(swirlLeftButton);
		
		final SurfaceButton swirlRightButton = new SurfaceButton(this, "swirle_right");
		swirlRightButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				EasyTracker.getTracker().trackEvent("Click", "Button", "Right swirling", 1);
				m_activity.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_SWIRL_CW;
				// change the brush icon to the selected
				brushTab.m_icon = swirlRightButton.m_icon;
			}
		});
		m_brushSelectDialog.AddMenuItem(swirlRightButton);
		
		final SurfaceButton repairButton = new SurfaceButton(this, "repair");
		repairButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				EasyTracker.getTracker().trackEvent("Click", "Button", "Restore", 1);
				m_activity.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_UNDO;
				// change the brush icon to the selected
				brushTab.m_icon = repairButton.m_icon;
			}
		});
		m_brushSelectDialog.AddMenuItem(repairButton);
		
		brushTab.AddWidget(m_brushSelectDialog);
		
		// brush size selector
		final SurfaceButton largeButton = new SurfaceButton(this, "large");
		largeButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {

			@Override
			public void OnClick() {
				m_activity.m_liquifyC.m_radius = 60;
			}
		});
		m_sizeSelectDialog.AddMenuItem(largeButton);
		
		final SurfaceButton middleButton = new SurfaceButton(this, "middle");
		middleButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				m_activity.m_liquifyC.m_radius = 40;
			}
		});
		m_sizeSelectDialog.AddMenuItem(middleButton);
		
		final SurfaceButton smallButton = new SurfaceButton(this, "small");
		smallButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				m_activity.m_liquifyC.m_radius = 20;
			}
		});
		m_sizeSelectDialog.AddMenuItem(smallButton);
		
		// strength selector
		final SurfaceButton hardButton = new SurfaceButton(this, "hard");
		hardButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				m_activity.m_liquifyC.m_strength = 2f;
			}
		});
		m_strengthSelectDialog.AddMenuItem(hardButton);
		
		final SurfaceButton normalButton = new SurfaceButton(this, "normal");
		normalButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				m_activity.m_liquifyC.m_strength = 1.5f;
			}
		});
		m_strengthSelectDialog.AddMenuItem(normalButton);
		
		final SurfaceButton softButton = new SurfaceButton(this, "soft");
		softButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				m_activity.m_liquifyC.m_strength = 1f;
			}
		});
		m_strengthSelectDialog.AddMenuItem(softButton);
		
		// set the brush property layout
		brushProp.AddWidget(m_sizeSelectDialog);
		brushProp.AddWidget(m_strengthSelectDialog);
		
		// camera button
		final SurfaceButton cameraButton = new SurfaceButton(this, "camera");
		// The camera writes its picture to the activity's temp file, and the result returns to the
		// activity under request code 1337.
		cameraButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				// Create an intent to take a picture and return control to the calling application
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				if (intent != null) {
				    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(m_activity.getTempFile(m_activity))); // set the image file name
				    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // set the image quality to high

				    // start the camera application and wait for it to finish
				    m_activity.startActivityForResult(intent, 1337);
				}

			}
		});
		fileTab.AddWidget(cameraButton);
		
		
		// load pic button
		final SurfaceButton loadButton = new SurfaceButton(this, "load");
		// Opens a chooser for any image type; the pick returns to the activity under request code
		// 1340.
		loadButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				Intent target = new Intent(Intent.ACTION_GET_CONTENT);
				target.setType("image/*");
					
			    Intent intent = Intent.createChooser(target, m_activity.getString(R.string.ChooseFile));
				m_activity.startActivityForResult(intent, 1340);

			}
		});
		fileTab.AddWidget(loadButton);

		// restart button
		final SurfaceButton restartButton = new SurfaceButton(this, "restart");
		// Nothing happens until the user confirms: Yes restarts the engine, redraws and shows the
		// interstitial, and No just closes the dialog.
		restartButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {

				EasyTracker.getTracker().trackEvent("Click", "Button", "Restart", 1);
				
				AlertDialog alertDialog = new AlertDialog.Builder(m_activity).create();
				alertDialog.setTitle(R.string.ResetDialogTitle);
				alertDialog.setMessage(m_activity.getString(R.string.ResetDialogMessage));

				alertDialog.setButton(m_activity.getString(R.string.Yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// restart the app
						m_activity.m_liquifyC.Restart();
						
						Draw();
						
						// display ad
						m_activity.interstitial.Show();
					}
				});
				alertDialog.setButton2(m_activity.getString(R.string.No), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				// Showing Alert Dialog
				alertDialog.show();
				
			}
		});
		fileTab.AddWidget(restartButton);
		
		
		// share button
		final SurfaceButton shareButton = new SurfaceButton(this, "globus");
		// Saves the currently displayed bitmap and shares the resulting file; when SaveFile
		// returns no Uri, nothing is shared.
		shareButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {

			public void OnClick() {
				
				EasyTracker.getTracker().trackEvent("Click", "Button", "Share", 1);
				
				Uri fileNameURI = m_activity.SaveFile(m_bitmap, true, false);
			    
				if (fileNameURI != null) {
					// then put it to mail
					Intent emailIntent = new Intent(Intent.ACTION_SEND);  
					emailIntent.setType("image/jpeg");  
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, m_activity.getString(R.string.EmailSubject));  
					emailIntent.putExtra(Intent.EXTRA_STREAM, fileNameURI);  
					emailIntent.putExtra(Intent.EXTRA_TEXT, m_activity.getString(R.string.EmailBody));  
					m_activity.startActivity(Intent.createChooser(emailIntent, "Share"));  
				}
			}
		});
		shareTab.AddWidget(shareButton);
		
		// save button
		final SurfaceButton saveButton = new SurfaceButton(this, "save");
		// The progress dialog and interstitial are shown on the touch thread, while the slow
		// original-bitmap update and save run on a separate thread that dismisses the dialog and
		// clears the field when done.
		saveButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {

			@Override
			public void OnClick() {
				EasyTracker.getTracker().trackEvent("Click", "Button", "Save", 1);
				pbarDialog = ProgressDialog.show(m_activity, "",
						"Save... ", false);

				m_activity.interstitial.Show();
				
				Thread background = new Thread(new Runnable() {
			        public void run() {
			        	
			        	m_activity.m_liquifyC.UpdateOrigBitmap();
			        	m_activity.SaveFile(m_activity.m_liquifyC.GetOriginalBitmap(), false, false);

			        	pbarDialog.dismiss();
			        	pbarDialog = null;
			        }
			    });		
			    background.start();
			}
		});
		shareTab.AddWidget(saveButton);
		
		// animation quality
		m_pingpongToggleButton = new SurfaceToggleButton(this);
		m_pingpongToggleButton.AddIcon("pingpong");
		m_pingpongToggleButton.AddIcon("loop");
		m_pingpongToggleButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
			}
		});
		animTab.AddWidget(m_pingpongToggleButton);
		
		// Index k stands for a length of (k + 1) * 0.5 seconds, from 0.5 s at index 0 to 2.5 s at
		// index 4.
		m_animLengthToggleButton = new SurfaceToggleButton(this);
		m_animLengthToggleButton.AddIcon("clock_0dot5sec");
		m_animLengthToggleButton.AddIcon("clock_1sec");
		m_animLengthToggleButton.AddIcon("clock_1dot5sec");
		m_animLengthToggleButton.AddIcon("clock_2sec");
		m_animLengthToggleButton.AddIcon("clock_2dot5sec");
		m_animLengthToggleButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
			}
		});
		animTab.AddWidget(m_animLengthToggleButton);
		
		
		// play animation
		final SurfaceButton playButton = new SurfaceButton(this, "play");
		playButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				
				// This local dialog hides the pbarDialog field, so the save button's field is not
				// touched by animation rendering.
				final ProgressDialog pbarDialog = new ProgressDialog(m_activity);
				
				pbarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pbarDialog.setMessage("Rendering animation...");

				// Four frames per half second: index 2 (1.5 s) gives 12 frames, and pingpong mode
				// sets the progress maximum to 12 * 2 - 2 = 22.
				m_frameCount = (m_animLengthToggleButton.m_selected + 1) * 4;
				if (m_pingpongToggleButton.m_selected == 0) {
					pbarDialog.setMax(m_frameCount * 2 - 2);
				}
				else {
					pbarDialog.setMax(m_frameCount);
				}
				
				pbarDialog.setCancelable(false);
				// Runs once the render thread dismisses the dialog: it hides the tabs and shows
				// the animation menu, redraws (Draw skips the photo while that menu is visible),
				// then puts a WebView showing the rendered GIF exactly over the photo's rectangle.
				pbarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						synchronized (mLock) {

							m_tabView.m_visible = false;
							m_animMenu.m_visible = true;
							Draw();

							// Drops the previous WebView reference before creating a fresh one for
							// this run.
							webView = null;
							System.gc();

							webView = new WebView(m_activity);
							webView.clearAnimation();
							webView.clearCache(true);
							webView.loadDataWithBaseURL("", "<html><body /></<html>", "text/html", "utf-8", "");
							
							// The image is given bitmapDest's pixel size so the GIF lines up with
							// the photo drawn beneath it.
							String htmlText = "<html><head>" +
									"<meta name=\"viewport\" content=\"target-densitydpi=device-dpi\" /></head>" +
									"<body style=\"margin: 0; padding: 0\">" +
									"<img src=\"file://" + m_activity.GetStorageDirectory() + "/.temp.gif" + "\" " +
									"width=\"" + bitmapDest.width() + "\" " +
									"height=\"" + bitmapDest.height() + "\">" +
									"</body></html>";
							webView.loadDataWithBaseURL("", htmlText, "text/html", "utf-8", "");

							RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							
							// Margins pin the view to bitmapDest: a 480x360 photo at (0, 170) in a
							// 480x800 view gets margins left 0, top 170, right 0 and bottom 270.
							p.leftMargin = bitmapDest.left;
							p.topMargin = bitmapDest.top;
							p.rightMargin = getWidth() - bitmapDest.right;
							p.bottomMargin = getHeight() - bitmapDest.bottom;
							
							m_activity.m_layout.addView(webView, p);
						}
					}
					
				});
				pbarDialog.show();
				
				Thread background = new Thread(new Runnable() {
			        public void run() {

		    			// Frames are rendered only when the encoder can open the temp GIF;
		    			// otherwise the thread skips straight to restoring the full warp and
		    			// dismissing the dialog.
		    			GifEncoder e = new GifEncoder();
		 
		    			if (e.start(m_activity.GetStorageDirectory() + "/.temp.gif")) {
		    			
			    			// Spreads the chosen length over the frames: index 2 with 12 frames
			    			// gives 1.5 / 12 * 1000 = 125 ms per frame in loop mode, and 1.5 / 22
			    			// * 1000 truncated to 68 ms in pingpong mode.
			    			int delay = (int) ((m_animLengthToggleButton.m_selected + 1) * 0.5 / (m_frameCount) * 1000.0);
			    			if (m_pingpongToggleButton.m_selected == 0) {
			    				delay = (int) ((m_animLengthToggleButton.m_selected + 1) * 0.5 / (m_frameCount * 2 - 2) * 1000.0);
			    			}
			    			e.setDelay(delay);
			    			e.setRepeat(0);
			    			
		
		    				// The forward pass includes both ends, morphing from 0 to 1 in steps
		    				// of 1 / m_frameCount and capturing the engine's bitmap after each
		    				// step.
		    				for (int i = 0; i <= m_frameCount; ++i) {
				    			pbarDialog.setProgress(i);
				    			m_activity.m_liquifyC.Morph((float)i / (float)m_frameCount, false);
				    			e.addFrame(m_activity.m_liquifyC.GetBitmap());
		    				}
		    				if (m_pingpongToggleButton.m_selected == 0) {
			    				// The return pass stops short of both ends, so neither the fully
			    				// warped frame nor the starting frame repeats where the loop turns
			    				// around.
			    				for (int i = m_frameCount - 1; i >= 1; --i) {
					    			pbarDialog.setProgress(m_frameCount * 2 - i);
					    			m_activity.m_liquifyC.Morph((float)i / (float)m_frameCount, false);
					    			e.addFrame(m_activity.m_liquifyC.GetBitmap());
			    				}
		    				}
		    				
					    	e.finish();
		    			}
		    			
		    			// Rendering left the engine at intermediate morph values, so the full warp
		    			// is restored here even when the encoder failed to start.
		    			m_activity.m_liquifyC.Morph(1f, true);
		    			
		    			System.gc();
		    			
		    			// Dismissing from this thread triggers the dismiss listener above that
		    			// shows the result.
		    			pbarDialog.dismiss();
		    		
			        }
			    });		
			    background.start();
			}
		});
		animTab.AddWidget(playButton);
		
		// animation menu buttons
		m_animMenu = new CaricatureMenu(this);
		// The animation menu stays hidden until a rendered animation is shown.
		m_animMenu.m_visible = false;
		
		final SurfaceButton animSaveButton = new SurfaceButton(this, "save");
		animSaveButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				// Keeps the rendered GIF by renaming the temp file to a timestamped name; if the
				// rename fails the user sees an error and changedPic is left as it was.
				long milliVal = System.currentTimeMillis();
				String animFileName = m_activity.GetStorageDirectory() + "/PhotoWarp_" + milliVal + ".gif";
				File from = new File(m_activity.GetStorageDirectory() + "/.temp.gif");
				File to = new File(animFileName);
				if (!from.renameTo(to)) {
					Toast.makeText(m_activity, R.string.FileNotSaved, Toast.LENGTH_LONG).show();
					return;
				}
				
				// inform the user about the location
				Toast t = Toast.makeText(m_activity, R.string.AnimationSaved, Toast.LENGTH_LONG);
				t.show();
				
				m_activity.changedPic = false;
			}
		});
		m_animMenu.AddWidget(animSaveButton);
		
		final SurfaceButton backButton = new SurfaceButton(this, "back");
		backButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				// Undoes the dismiss handler: the WebView is removed, the tabs return, and the
				// engine is restored to the full warp before repainting.
				m_activity.m_layout.removeView(webView);
				webView = null;
				System.gc();
				
				m_animMenu.m_visible = false;
				m_tabView.m_visible = true;
		
				m_activity.m_liquifyC.Morph(1f, true);
				
				Draw();
			}
		});
		m_animMenu.AddWidget(backButton);
		
		// add bubble button for opening pic
		m_bubbleButton = new SurfaceButton(this, "openpic");
		m_bubbleButton.m_needSelectedIcon = false; // don't change icon on touch
		// Places the bubble directly above the last tab's icon, with its left edge 0.91 of its
		// width left of the icon centre, so most of the bubble sits left of that centre.
		m_bubbleButton.m_pos.Set(
				(int)(m_tabView.m_tabs.get(m_tabView.m_tabs.size() - 1).GetIconRect().centerX() - m_bubbleButton.GetWidth() * 0.91f),
				m_tabView.m_tabs.get(m_tabView.m_tabs.size() - 1).GetIconRect().top - m_bubbleButton.GetHeight());
		m_bubbleButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener() {
			
			@Override
			public void OnClick() {
				// A click on the bubble is replayed as an ACTION_DOWN at the last tab's icon
				// centre, so it behaves like tapping that tab.
				m_tabView.OnTouch(m_tabView.m_tabs.get(m_tabView.m_tabs.size() - 1).GetIconRect().centerX(),
						m_tabView.m_tabs.get(m_tabView.m_tabs.size() - 1).GetIconRect().centerY(),
						MotionEvent.ACTION_DOWN);
			}
		});
		
		// ResetUI runs after all dialogs exist, and m_lastTime is set last so the bubble's fade
		// clock starts when the UI is ready.
		ResetUI();
		
		m_lastTime = System.currentTimeMillis();

	}

	/**
	 * Null checks let this run before CreateUI has built the dialogs. It selects the first brush
	 * and copies its icon onto tab 0, and picks index 1 for both strength and size.
	 */
	public void ResetUI() {
		// set the first drawing tool
		if (m_brushSelectDialog != null) {
			m_brushSelectDialog.SetSelected(0, false);
			m_tabView.m_tabs.get(0).m_icon = m_brushSelectDialog.items.get(0).m_icon;
		}
		// set the normal strength
		if (m_strengthSelectDialog != null)
			m_strengthSelectDialog.SetSelected(1, false);
		// set the middle brush size
		if (m_sizeSelectDialog != null)
			m_sizeSelectDialog.SetSelected(1, false);
	}
	
	public void FaceOff() {
        // Shows a single-button popup whose OK opens a store listing through a market URI; there
        // is no cancel button, so dismissing is the only other way out.
        AlertDialog alertDialog = new AlertDialog.Builder(m_activity).create();
        alertDialog.setTitle("");
        alertDialog.setMessage(m_activity.getString(R.string.FaceOffPopup));
        alertDialog.setButton(m_activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	intent.setData(Uri.parse("market://details?id=com.example.facechanger"));
            	m_activity.startActivity(intent);
            }
        });

        // Showing Alert Dialog
        alertDialog.show();
	}

	public void Placarder() {
        // Same single-button popup pattern as FaceOff, with its own message and store listing.
        AlertDialog alertDialog = new AlertDialog.Builder(m_activity).create();
        alertDialog.setTitle("");
        alertDialog.setMessage(m_activity.getString(R.string.PlacarderPopup));
        alertDialog.setButton(m_activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	intent.setData(Uri.parse("market://details?id=com.example.placarder"));
            	m_activity.startActivity(intent);
            }
        });

        // Showing Alert Dialog
        alertDialog.show();
	}

	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The widget tree is built only on the first surface creation, so selections survive the
		// surface being destroyed and recreated.
		if (m_tabView == null)
			CreateUI();
		// Refits the current bitmap to the surface's size; m_bitmap must already be set, because
		// setBitmap reads its dimensions.
		setBitmap(m_bitmap);
        m_timer = new Timer();
        // A repeating task is scheduled every 50 ms, starting 50 ms after the surface is created,
        // and cancelled when the surface is destroyed.
        m_timer.schedule(new UpdateTimeTask(this), 50, 50);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the repeating update task; surfaceCreated schedules a new Timer the next time the
		// surface appears.
		m_timer.cancel();
	}
	
	public void setBitmap(Bitmap bitmap) {
		m_bitmap = bitmap;
		
		
		// - Calculate bitmap's aspect ration
		
		int wid = m_bitmap.getWidth(); 
		int hig = m_bitmap.getHeight();
		
		float bmpRatio = (float)wid / (float)hig;
		
		//   Fit image on display
		
		int disWid = this.getWidth();
		// The height of the menutepsi icon is subtracted, so the photo is fitted into the
		// remaining height only.
		int disHig = this.getHeight() - GetIcon("menutepsi").getHeight();
		
		int desWid = disWid;
		int desHig = disHig;
		
		float dispRatio = (float)disWid / (float)disHig;
		
		
		// A bitmap wider than the display area is fitted to the full width, otherwise to the
		// full height. For example, 800x600 into 480x700 gives desHig = 480 / 1.333 = 360, and
		// then py = (700 - 360) / 2 = 170.
		if(bmpRatio < dispRatio) {
			
			desWid = (int) (desHig * bmpRatio);
		}
		else {
			
			desHig = (int) (desWid / bmpRatio);
		}
		
		CalcSrcRect();
		
		// Centres the fitted rectangle in the available area by splitting the leftover space
		// evenly on both sides.
		int px = (int)((disWid - desWid) / 2f);
		int py = (int)((disHig - desHig) / 2f);
		
		bitmapDest = new Rect(px, py, desWid + px, desHig + py);
		zoomedBitmapDest = new Rect(bitmapDest);
		
		tileBackground.setBounds(0, 0, getWidth(), getHeight());
		
		Draw();
	}

	/**
	 * On the first call the source rectangle spans the bitmap divided by the engine's zoom; every
	 * later call resets it to the full bitmap. Draw calls this on every frame.
	 */
	public void CalcSrcRect() {
		int srcWidth = m_bitmap.getWidth();
		int srcHeight = m_bitmap.getHeight();
		if (bitmapSrc == null) {
			bitmapSrc = new Rect(0, 0, (int)(srcWidth / m_activity.m_liquifyC.m_zoom), (int)(srcHeight / m_activity.m_liquifyC.m_zoom));
		}
		else {
			bitmapSrc.set(0, 0, srcWidth, srcHeight);
		}
	}
	
	public void Draw() {
		
		// Milliseconds since m_lastTime, used below only for the bubble's fade.
		long time = System.currentTimeMillis() - m_lastTime;
		
		synchronized (mLock) {
	 		// Drawing happens only on a valid surface whose canvas can be locked; otherwise the
	 		// call does nothing.
	 		if (m_surfaceHolder.getSurface().isValid()) {
		        Canvas cs = m_surfaceHolder.lockCanvas();	        
		        if (cs != null) {
		    		if (tileBackground != null)
		    			tileBackground.draw(cs);
		    		
		    		if (m_bitmap != null) {

		    			CalcSrcRect();
		    			
		    			// In movie mode the frame is chosen by wall-clock time modulo the movie
		    			// duration, starting from the first drawn frame. A movie reporting zero
		    			// duration switches movie mode off.
		    			if (m_showMovie) {
		    		        final long now = SystemClock.uptimeMillis();
		    		        
		    		        //  if we don't have a start time, set one now
		    		        if (mMoviestart == 0) { 
		    		            mMoviestart = now;
		    		        }
		    		        // ask the movie for its duration, in ms
		    		        if (mMovie.duration() > 0) {
			    		        // find out where we are in the movie
			    		        int relTime = (int)((now - mMoviestart) % mMovie.duration());
			    		        // set the time in the movie
			    		        mMovie.setTime(relTime);
			    		        mMovie.draw(cs, bitmapSrc.left, bitmapSrc.top);
			    		        
		    		        }
		    		        else {
		    		        	m_showMovie = false;
		    		        }
		    			}
		    			else if (!m_animMenu.m_visible) {
		    				zoomedBitmapDest.set(bitmapDest);

		    				// Zoom grows the rectangle around its centre, then pan shifts it. For
		    				// example, 480x360 at zoom 2 becomes 960x720 after insetting by -240
		    				// and -180, and a pan of (50, 0) moves it 50 pixels left.
		    				if (m_activity.m_liquifyC.m_zoom > 1f) {
		    					int zoomWidth = (int)(zoomedBitmapDest.width() * m_activity.m_liquifyC.m_zoom);
		    					int zoomHeight = (int)(zoomedBitmapDest.height() * m_activity.m_liquifyC.m_zoom);
		    					
		    					int panX = m_activity.m_liquifyC.m_panX;
		    					int panY = m_activity.m_liquifyC.m_panY;
		    					
		    					zoomedBitmapDest.inset(-(zoomWidth - zoomedBitmapDest.width()) / 2, -(zoomHeight - zoomedBitmapDest.height()) / 2);
		    					
		    					zoomedBitmapDest.left -= panX;
		    					zoomedBitmapDest.top -= panY;
		    					zoomedBitmapDest.right -= panX;
		    					zoomedBitmapDest.bottom -= panY;
		    				}
		    				cs.drawBitmap(m_bitmap, bitmapSrc, zoomedBitmapDest, m_paint);
		    			}
		    		}
		    		
		    		// draw panels
		    		m_tabView.Draw(cs);
		    		m_animMenu.Draw(cs);

		    		// Full opacity for the first 3000 ms, then a linear fade over the last 500 ms:
		    		// at 3250 ms alpha is (250 / 500) * 255 = 127. The bubble is hidden while the
		    		// animation menu shows.
		    		if (!m_animMenu.m_visible && m_bubbleButton != null && time < 3500) {
		    			int alpha = (int)((3500.0f - time) / 500f * 255.0f);
		    			if (alpha > 255)
		    				alpha = 255;
		    			m_bubbleButton.m_alpha = alpha;
		    			m_bubbleButton.Draw(cs);
		    		}
		
			        // The canvas is posted while mLock is still held, so a WebView swap cannot
			        // interleave with a frame.
			        m_surfaceHolder.unlockCanvasAndPost(cs);
		        }
	 		}
		}
	}
		
	/**
	 * Any touch moves m_lastTime back so that at least 3000 ms appear elapsed, which starts the
	 * bubble's 500 ms fade at once. A touch 1 s after startup moves it 2 s earlier, and a later
	 * touch leaves it unchanged.
	 */
	public boolean onTouch(float x, float y, MotionEvent event) {
		
		long lastTime = System.currentTimeMillis() - 3000;
		if (lastTime < m_lastTime) {
			m_lastTime = lastTime;
		}
		
		// The first widget to report the touch as handled stops it from reaching the rest, with
		// the tab view checked before the animation menu and then the bubble.
		boolean bHandled = false;
		
		// the first widget that handles the touch stops the others from getting it
		if (m_tabView != null && m_tabView.OnTouch(x, y, event.getAction()))
			bHandled = true;
		else if (m_animMenu != null && m_animMenu.OnTouch(x, y, event.getAction()))
			bHandled = true;
		else if(m_bubbleButton.OnTouch(x, y, event.getAction()))
			bHandled = true;
			
		return bHandled;
	}
}
