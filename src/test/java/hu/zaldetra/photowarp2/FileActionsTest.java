/*
 * Robolectric tests, with native graphics, of loading, saving, sharing and leaving. Each test
 * starts the activity, then drives it through its tab widgets or feeds it activity results
 * directly. Jpeg writes test pictures with a chosen EXIF orientation, MediaStoreProvider stands in
 * for the media store the camera step needs, AssertToast idles the main looper before reading the
 * latest toast, and AssertRotatedPictureShown checks that a picture marked as turned arrives
 * upright and sized accordingly.
 */
package hu.zaldetra.photowarp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

//************************************************************************
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileActionsTest
{
	PhotoWarp2Activity		m_activity;
	CaricatureSurfaceView	m_view;

	@Before
	public void SetUp()
	{
		m_activity = ScreenHolder.Start(new Intent(Intent.ACTION_MAIN));
		m_view = m_activity.m_surfaceView;
	}

	/** A 60 x 40 JPEG, red on its left half, with the EXIF orientation given (0: none). */
	static File Jpeg(File file, int orientation) throws Exception
	{
		Bitmap picture = WarpTest.Picture(60, 0);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// Crops a 60 x 40 band, starting at row 10, out of the WarpTest picture.
			Bitmap.createBitmap(picture, 0, 10, 60, 40).compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		if (orientation != 0)
		{
			// The orientation is added after compress, which writes no EXIF of its own.
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
			exif.saveAttributes();
		}
		return file;
	}

	/** The device's media store, as far as the camera's file Uri needs it: a scanned file gets a content Uri. */
	public static class MediaStoreProvider extends ContentProvider
	{
		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			Bundle scanned = new Bundle();
			// Every call answers with the same content Uri under EXTRA_STREAM; the other methods
			// do nothing.
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
			return scanned;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	void AssertToast(int text)
	{
		// Toasts can be posted from another thread through the main looper, so it is idled before
		// the latest one is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(m_activity.getString(text), ShadowToast.getTextOfLatestToast());
	}

	/** The picture shown is the 60 x 40 one turned a quarter clockwise: red on top. */
	void AssertRotatedPictureShown()
	{
		Bitmap shown = m_view.m_bitmap;
		// Same instance: the view must show the engine's current working bitmap.
		assertSame(m_activity.m_liquifyC.GetBitmap(), shown);
		// Width and height are swapped against the 60 x 40 file, so the EXIF turn was applied.
		assertEquals(40, shown.getWidth());
		assertEquals(60, shown.getHeight());
		assertTrue(Color.red(shown.getPixel(20, 5)) > 200 && Color.blue(shown.getPixel(20, 5)) < 100);
		assertTrue(Color.blue(shown.getPixel(20, 55)) > 200);
	}

	@Test
	public void CameraPictureComesInRotated() throws Exception
	{
		Bitmap before = m_view.m_bitmap;
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ScreenHolder.TapTab(m_view, 4);
		ScreenHolder.TapWidget(m_view, m_view.m_tabView.m_tabs.get(4).m_widgets.get(0));
		ShadowActivity.IntentForResult camera = shadowOf(m_activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Results are routed by this request code in onActivityResult.
		assertEquals(1337, camera.requestCode);

		// cancelled: nothing changes
		shadowOf(m_activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertSame(before, m_view.m_bitmap);
		assertNull(ShadowToast.getLatestToast());

		// the camera writes the file that the activity named
		Jpeg(m_activity.getTempFile(m_activity), ExifInterface.ORIENTATION_ROTATE_90);
		// The camera result carries no intent; the picture is read from the temp file.
		shadowOf(m_activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		AssertRotatedPictureShown();
		AssertToast(R.string.CameraPictureLoaded);
	}

	@Test
	public void LoadedPictureComesInByPathOrStream() throws Exception
	{
		ScreenHolder.TapTab(m_view, 4);
		ScreenHolder.TapWidget(m_view, m_view.m_tabView.m_tabs.get(4).m_widgets.get(1));
		ShadowActivity.IntentForResult chooser = shadowOf(m_activity).getNextStartedActivityForResult();
		assertEquals(1340, chooser.requestCode);

		// A file Uri, so the picture is loaded by path and its EXIF turn applies.
		File file = Jpeg(new File(m_activity.getCacheDir(), "rotated.jpg"), ExifInterface.ORIENTATION_ROTATE_90);
		shadowOf(m_activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		AssertRotatedPictureShown();
		AssertToast(R.string.FileLoaded);

		// a picture from a content provider comes through the stream, twice decoded
		Uri content = Uri.parse("content://media/external/images/1");
		// Rewrites the file with no orientation and registers its bytes as the stream behind the
		// content Uri.
		byte[] jpeg = java.nio.file.Files.readAllBytes(Jpeg(file, 0).toPath());
		shadowOf(m_activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(jpeg));
		shadowOf(m_activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(content));
		// The stream path keeps the file's 60 x 40 size.
		assertEquals(60, m_view.m_bitmap.getWidth());
		assertEquals(40, m_view.m_bitmap.getHeight());

		// not a picture: refused, the picture stays
		Bitmap before = m_view.m_bitmap;
		// Three bytes that no decoder accepts, so loading gives null.
		java.nio.file.Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(m_activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertSame(before, m_view.m_bitmap);
		AssertToast(R.string.FileNotLoaded);
	}

	@Test
	public void SaveWritesTheWarpAtFullResolution() throws Exception
	{
		m_activity.m_liquifyC.Stroke(200, 160, 230, 160);
		m_activity.changedPic = true;
		ScreenHolder.TapTab(m_view, 3);
		ScreenHolder.TapWidget(m_view, m_view.m_tabView.m_tabs.get(3).m_widgets.get(1));
		// Saving runs while the progress dialog exists; the loop waits up to 100 * 50 ms = 5 s for
		// it to go.
		for (int i = 0; i < 100 && m_view.pbarDialog != null; i++)
			Thread.sleep(50);
		AssertToast(R.string.FileSaved);
		assertFalse(m_activity.changedPic);
		File[] saved = new File(m_activity.GetStorageDirectory()).listFiles((dir, name) -> name.matches("PhotoWarp_\\d+\\.jpg"));
		assertEquals(1, saved.length);
		Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
		// 320 pixels wide: the size of the original, not of the working copy.
		assertEquals(320, picture.getWidth());
		// (228, 160) lies within the brush disc of the stroke made at the start.
		assertTrue(Color.red(picture.getPixel(228, 160)) > 200 && Color.blue(picture.getPixel(228, 160)) < 100);

		// where the folder can't be made, saving fails and says so
		m_activity.changedPic = true;
		// Emptying and deleting the folder, then putting a plain file at its path, makes mkdirs
		// fail and the FileOutputStream throw.
		File folder = new File(m_activity.GetStorageDirectory());
		for (File file : folder.listFiles())
			file.delete();
		folder.delete();
		folder.createNewFile();
		assertNull(m_activity.SaveFile(m_activity.m_liquifyC.GetOriginalBitmap(), false, false));
		AssertToast(R.string.FileNotSaved);
		// A failed save leaves the unsaved mark set.
		assertTrue(m_activity.changedPic);
	}

	@Test
	public void ShareHandsOutASavedFile()
	{
		ScreenHolder.TapTab(m_view, 3);
		ScreenHolder.TapWidget(m_view, m_view.m_tabView.m_tabs.get(3).m_widgets.get(0));
		Intent chooser = shadowOf(m_activity).getNextStartedActivity();
		// The chooser wraps the ACTION_SEND intent under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(m_activity.getString(R.string.EmailSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared Uri is a file path that decodes to a full-size picture.
		assertEquals(320, BitmapFactory.decodeFile(stream.getPath()).getWidth());
	}

	@Test
	public void BackAsksFirstWithUnsavedChanges()
	{
		m_activity.changedPic = true;
		m_activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m_activity.getString(R.string.QuitDialogMessage), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button only closes the dialog.
		assertFalse(m_activity.isFinishing());
		m_activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_activity.isFinishing());

		// A fresh activity has no unsaved changes, so back leaves without a dialog.
		PhotoWarp2Activity unchanged = ScreenHolder.Start(new Intent(Intent.ACTION_MAIN));
		unchanged.onBackPressed();
		assertTrue(unchanged.isFinishing());
	}

	@Test
	public void StorePopupsOpenTheirPages()
	{
		String[] pages = { "market://details?id=com.example.facechanger", "market://details?id=com.example.placarder" };
		int[] messages = { R.string.FaceOffPopup, R.string.PlacarderPopup };
		for (int i = 0; i < 2; i++)
		{
			// Menu ids 1 and 2 each open a store popup; its positive button must start an activity
			// on the page listed above.
			assertTrue(shadowOf(m_activity).clickMenuItem(i + 1));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(m_activity.getString(messages[i]), shadowOf(dialog).getMessage());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent page = shadowOf(m_activity).getNextStartedActivity();
			assertNotNull(page);
			assertEquals(Uri.parse(pages[i]), page.getData());
		}
	}
}
