/*
 * Shows the surface view full screen, owns the warp engine and turns touches into work on it: the
 * view's widgets get each touch first, two fingers zoom and pan, and one finger drags brush
 * strokes. New pictures come from the starting intent, the camera result or the chooser result,
 * and each one replaces the engine. SaveFile writes JPEGs into the storage folder. changedPic, set
 * by strokes and cleared by a real save, decides whether back asks before leaving. Since
 * SetPicture replaces m_liquifyC, code that holds the engine must fetch it again from here.
 */
package hu.zaldetra.photowarp2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

//************************************************************************
public class PhotoWarp2Activity extends Activity implements View.OnTouchListener
{
	/**
	 * The size limit passed to every LoadBitmap call here.
	 */
	static int				m_maxPictureWidth = 1024;

	RelativeLayout			m_layout;
	CaricatureSurfaceView	m_surfaceView;
	CLiquifyC				m_liquifyC = new CLiquifyC();
	Interstitial			interstitial = new Interstitial();
	boolean					changedPic = false;

	/**
	 * True from a one-finger down until a widget, the animation menu or a second finger takes
	 * over; only then do moves become strokes.
	 */
	boolean					m_warping = false;
	Vector2D				m_lastTouch = new Vector2D();
	/**
	 * The pinch as it stood when the second finger went down; each later move is measured from it,
	 * and a length of 0 keeps moves without such a start from zooming.
	 */
	float					m_pinchLength = 0;
	float					m_pinchZoom = 1;
	Vector2D				m_pinchCentre = new Vector2D();
	int						m_pinchPanX = 0;
	int						m_pinchPanY = 0;

	//************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_layout = new RelativeLayout(this);
		m_surfaceView = new CaricatureSurfaceView(this);
		m_surfaceView.setOnTouchListener(this);
		m_layout.addView(m_surfaceView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(m_layout);

		// The start picture: the one the starting intent names (file:///internal is the one
		// hu.zaldetra.android hands over), else pic1. setBitmap shows it once the surface exists.
		Bitmap bitmap = null;
		if (getIntent().getData() != null)
			bitmap = Utility.LoadBitmap(this, getIntent().getData().getPath(), Bitmap.Config.ARGB_8888, null, m_maxPictureWidth, true);
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic1);
		m_liquifyC.SetBitmap(bitmap);
		m_surfaceView.m_bitmap = m_liquifyC.GetBitmap();
	}

	//************************************************************************
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		// Widgets come first, and while the animation menu shows no touch warps, which
		// AnimationTest checks.
		if (m_surfaceView.onTouch(x, y, event) || m_surfaceView.m_animMenu.m_visible)
			m_warping = false;
		else if (event.getPointerCount() > 1)
		{
			m_warping = false;
			Vector2D fingers = new Vector2D(event.getX(1) - x, event.getY(1) - y);
			Vector2D centre = new Vector2D((event.getX(1) + x) / 2, (event.getY(1) + y) / 2);
			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
			{
				m_pinchLength = fingers.GetLength();
				m_pinchZoom = m_liquifyC.m_zoom;
				m_pinchCentre = centre;
				m_pinchPanX = m_liquifyC.m_panX;
				m_pinchPanY = m_liquifyC.m_panY;
			}
			else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && m_pinchLength > 0)
			{
				// the picture follows the fingers: it grows as they spread and moves as they move
				m_liquifyC.m_zoom = Math.max(1, m_pinchZoom * fingers.GetLength() / m_pinchLength);
				// Pan runs against the midpoint: moving the fingers 40 pixels right lowers m_panX
				// by 40.
				m_liquifyC.m_panX = m_pinchPanX - (int) (centre.m_posX - m_pinchCentre.m_posX);
				m_liquifyC.m_panY = m_pinchPanY - (int) (centre.m_posY - m_pinchCentre.m_posY);
			}
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			m_warping = true;
			m_lastTouch.Set(x, y);
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && m_warping)
		{
			// from the screen to the picture through the rectangle Draw() paints it in
			Rect dest = m_surfaceView.zoomedBitmapDest;
			// Screen to working pixels: a 320 wide working picture shown 960 wide gives scale 1/3,
			// so a touch 90 pixels right of dest.left is working x 30.
			float scaleX = (float) m_liquifyC.GetBitmap().getWidth() / dest.width();
			float scaleY = (float) m_liquifyC.GetBitmap().getHeight() / dest.height();
			m_liquifyC.Stroke((m_lastTouch.m_posX - dest.left) * scaleX, (m_lastTouch.m_posY - dest.top) * scaleY,
					(x - dest.left) * scaleX, (y - dest.top) * scaleY);
			m_lastTouch.Set(x, y);
			changedPic = true;
		}
		// Returning true for every event keeps the whole gesture coming to this listener after
		// ACTION_DOWN.
		m_surfaceView.Draw();
		return true;
	}

	//************************************************************************
	public File getTempFile(Context context)
	{
		// A fixed name, so each camera picture writes over the last one.
		return new File(GetStorageDirectory(), ".camera.jpg");
	}

	public String GetStorageDirectory()
	{
		File directory = new File(Environment.getExternalStorageDirectory(), "PhotoWarp2");
		// The path is returned even when the folder can't be made; the FileOutputStream in
		// SaveFile then fails and the save reports it.
		directory.mkdirs();
		return directory.getPath();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled result changes nothing and shows no toast.
		if (resultCode != RESULT_OK)
			return;
		Bitmap bitmap = null;
		// The camera's result: the picture is in the temp file, so the result intent is not
		// needed.
		if (requestCode == 1337)
		{
			bitmap = Utility.LoadBitmap(this, getTempFile(this).getPath(), Bitmap.Config.ARGB_8888, null, m_maxPictureWidth, true);
			SetPicture(bitmap, R.string.CameraPictureLoaded, R.string.CameraPictureNotLoaded);
		}
		else if (requestCode == 1340 && data != null && data.getData() != null)
		{
			Uri uri = data.getData();
			// File Uris are loaded by path; other schemes go through the content resolver as a
			// stream.
			if ("file".equals(uri.getScheme()))
				bitmap = Utility.LoadBitmap(this, uri.getPath(), Bitmap.Config.ARGB_8888, null, m_maxPictureWidth, true);
			else
				try (InputStream stream = getContentResolver().openInputStream(uri))
				{
					bitmap = Utility.LoadBitmap(stream, Bitmap.Config.ARGB_8888, null, m_maxPictureWidth);
				}
				catch (IOException | SecurityException e)
				{
				}
			// A stream that can't be opened leaves bitmap null, which SetPicture reports as not
			// loaded.
			SetPicture(bitmap, R.string.FileLoaded, R.string.FileNotLoaded);
		}
	}

	/**
	 * Makes bitmap the picture to warp, when there is one, with a new engine whose brush is the
	 * one ResetUI shows, and tells which it was.
	 */
	void SetPicture(Bitmap bitmap, int loaded, int notLoaded)
	{
		if (bitmap != null)
		{
			m_liquifyC = new CLiquifyC();
			m_liquifyC.SetBitmap(bitmap);
			m_surfaceView.ResetUI();
			m_surfaceView.setBitmap(m_liquifyC.GetBitmap());
		}
		// Without a bitmap the engine and picture stay and only the failure is reported.
		Toast.makeText(this, bitmap != null ? loaded : notLoaded, Toast.LENGTH_SHORT).show();
	}

	//************************************************************************
	/**
	 * Saves bitmap as a JPEG in the storage folder and returns its Uri, or null when that failed.
	 * A temporary picture, the one handed to share, is written over each time and doesn't count
	 * as saving the work; a silent save tells nothing.
	 */
	public Uri SaveFile(Bitmap bitmap, boolean temporary, boolean silent)
	{
		// The share file has one fixed name and is written over each time; saved work gets a name
		// from the current time in milliseconds.
		File file = new File(GetStorageDirectory(), temporary ? ".share.jpg" : "PhotoWarp_" + System.currentTimeMillis() + ".jpg");
		boolean saved = false;
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// compress returns false when encoding fails; an IOException, as when the folder is
			// missing, also leaves saved false.
			saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		catch (IOException e)
		{
		}
		final int message = saved ? R.string.FileSaved : R.string.FileNotSaved;
		if (!silent)
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(PhotoWarp2Activity.this, message, Toast.LENGTH_SHORT).show();
				}
			});
		if (!saved)
			return null;
		// Only a real save clears the unsaved mark.
		if (!temporary)
			changedPic = false;
		return Uri.fromFile(file);
	}

	//************************************************************************
	@Override
	public void onBackPressed()
	{
		// Without unsaved changes back leaves at once, with no dialog.
		if (!changedPic)
		{
			super.onBackPressed();
			return;
		}
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.QuitDialogTitle);
		alertDialog.setMessage(getString(R.string.QuitDialogMessage));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.No), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The ids 1 and 2 are the ones onOptionsItemSelected matches.
		menu.add(Menu.NONE, 1, Menu.NONE, "Face Off");
		menu.add(Menu.NONE, 2, Menu.NONE, "Placarder");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == 1)
			m_surfaceView.FaceOff();
		else if (item.getItemId() == 2)
			m_surfaceView.Placarder();
		return true;
	}
}
