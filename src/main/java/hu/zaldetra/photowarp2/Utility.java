/*
 * Bitmap loading from a file path or an input stream in two decode passes: bounds only, to choose
 * an integer sample factor, then pixels. ConvertBitmap scales the longer side down to exactly
 * maxPictureWidth. It copies the result into a mutable bitmap of the requested config and reports
 * the overall scale against the original size through Scale. The path version can also rotate the
 * result by its EXIF orientation.
 */
package hu.zaldetra.photowarp2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

//************************************************************************
class Utility 
{
	//************************************************************************
	private static Bitmap ConvertBitmap(Bitmap bitmap,
 										Bitmap.Config config,
 										PointF Scale,
 										int origWidth,
 										int origHeight,
 										int maxPictureWidth)
	{
	    // A null bitmap from a failed decode is returned as null, and Scale is left untouched.
	    if (bitmap != null)
	    {
	    	int iWidth = bitmap.getWidth();
	    	int iHeight = bitmap.getHeight();
	    	boolean scaleBitmap = false;
	    	if (iWidth > iHeight)
	    	{
	    		if(iWidth > maxPictureWidth)
	    		{
					// Keeps the aspect ratio; 1500x1000 with a limit of 1024 becomes 1024x682,
					// with the fraction truncated.
					iHeight = (int)((float)maxPictureWidth * iHeight / iWidth);
			    	iWidth = maxPictureWidth;
			    	scaleBitmap = true;
	    		}
	    	}
	    	else
	    	{
	    		if(iHeight > maxPictureWidth)
	    		{
					iWidth = (int)((float)maxPictureWidth * iWidth / iHeight);
			    	iHeight = maxPictureWidth;
			    	scaleBitmap = true;
	    		}
	    	}

	    	if(scaleBitmap)
	    	{
	        	Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,iWidth,iHeight,true);
	        	// The source is recycled right after scaling, which frees its pixel memory before
	        	// a possible copy.
	        	bitmap.recycle();
	        	bitmap = null;
	            System.gc();
	            
	            // Bitmaps that are not scaled here are returned as decoded, without this
	            // conversion.
	            if(scaledBitmap.getConfig() != config || scaledBitmap.isMutable() == false)
	            {
	            	// Copy bitmap to a mutable bitmap of the requested config
	            	bitmap = scaledBitmap.copy(config, true);
	            }
	            else
	            	bitmap =  scaledBitmap;
	    	}
	        
    		if(Scale != null)
    		{
    			// Compares the final size with the size before sampling: a 3000x2000 image that
    			// ends at 1024x682 gives about 0.341 on both axes.
    			Scale.x = (float)bitmap.getWidth() / (float)origWidth;
    			Scale.y = (float)bitmap.getHeight() / (float)origHeight;
    		}
	    }	    
		return bitmap;
	}	
	
	//************************************************************************
	public static Bitmap LoadBitmap(Activity ac, 
									String fileName,
									Bitmap.Config config,
									PointF Scale,
									int maxPictureWidth,
									boolean readExif)
	{		
		Bitmap bitmap = null;
		
		// "/internal" names a fixed file in another package's private storage; if reading it fails
		// for any reason, the name is then treated as a path.
		if(fileName.compareToIgnoreCase("/internal") == 0)
		{
			Context context = null;
			try 
			{
				context = ac.createPackageContext("hu.zaldetra.android", 0);
				FileInputStream fis = context.openFileInput("PhotoWarp.jpg");

				bitmap = LoadBitmap(fis,
	 								config,
	 								Scale,
	 								maxPictureWidth);
				fis.close();
				return bitmap;
			} 
			catch (Exception e1) 
			{
			}
		}

		float camera_image_rotation=0;//in degrees
		
		// Only the three rotation tags are mapped; any other orientation, flips included, leaves
		// the image unrotated.
		if(readExif)
		try {
			ExifInterface exif = new ExifInterface(fileName);
			if(exif != null)
	        {
				int Orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				if(Orientation == ExifInterface.ORIENTATION_ROTATE_180)
		        {
					camera_image_rotation = 180;				
		        }
		        else if(Orientation == ExifInterface.ORIENTATION_ROTATE_270)
		        {
		        	camera_image_rotation = 270;
		        }
		        else if(Orientation == ExifInterface.ORIENTATION_ROTATE_90)
		        {
		        	camera_image_rotation = 90;
		        }
	        }

		} catch (IOException e1) {
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = config;
		bitmap = BitmapFactory.decodeFile(fileName, options);
		
		// Sampling starts only above twice the limit and uses integer division. A 3000-pixel side
		// with a limit of 1024 gets inSampleSize 2 and decodes near 1500, and ConvertBitmap then
		// reaches 1024 exactly.
		if(options.outWidth > options.outHeight)
		{
			if(options.outWidth > maxPictureWidth * 2)
				options.inSampleSize = options.outWidth / maxPictureWidth;
		}
		else
		{
			if(options.outHeight > maxPictureWidth * 2)
				options.inSampleSize = options.outHeight / maxPictureWidth;
		}
		
		options.inJustDecodeBounds = false;
		// The original size is saved here because the pixel decode overwrites outWidth and
		// outHeight.
		int origWidth = options.outWidth;
		int origHeight = options.outHeight;
		bitmap = BitmapFactory.decodeFile(fileName, options);

		bitmap = ConvertBitmap(bitmap, config, Scale, origWidth, origHeight, maxPictureWidth);
		
		// Rotation comes after ConvertBitmap, so Scale describes the unrotated image.
		if(camera_image_rotation != 0)
		{
		    Matrix matrix = new Matrix();
		    
		    matrix.setRotate(camera_image_rotation);
		    
		    bitmap = Bitmap.createBitmap(bitmap, 0, 0,
	    			bitmap.getWidth(),
	    			bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}
	
	//************************************************************************
	public static Bitmap LoadBitmap(InputStream fis, 
									Bitmap.Config config,
									PointF Scale,int maxPictureWidth)
	{		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = config;
		// The bounds pass reads the stream, so the pixel pass starts again from the mark.
		fis = new BufferedInputStream(fis);
		// The mark limit lets the buffer hold the whole stream, so the reset works however much
		// the bounds pass read.
		fis.mark(Integer.MAX_VALUE);
		Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
		//Bitmaps larger than some certain value can't be loaded so we need scale here
		if(options.outWidth > maxPictureWidth * 2)
			options.inSampleSize = options.outWidth / maxPictureWidth;
		options.inJustDecodeBounds = false;
		int origWidth = options.outWidth;
		int origHeight = options.outHeight;
		try {
			fis.reset();
		} catch (IOException e) {
			return null;
		}
		bitmap = BitmapFactory.decodeStream(fis, null, options);
		
		bitmap = ConvertBitmap(bitmap, config, Scale, origWidth, origHeight, maxPictureWidth);
		
		return bitmap;
	}
}
