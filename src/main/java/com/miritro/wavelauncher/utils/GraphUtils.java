package com.miritro.wavelauncher.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;

public class GraphUtils {

	/**
	 * The multiplier used to convert between DIP and Pixels.
	 */
	public static float sDensity = 0.0f;

	public static void init(Context context) {
		// Only the first call reads the display metrics; later calls keep the first density.
		if (sDensity == 0.0f) {
			final DisplayMetrics m = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(m);
			sDensity = m.density;
		}
	}

	public static int dipToPixels(float dip) {
		// Rounds to the nearest pixel: 10dip at density 1.5 gives (int)15.5 = 15.
		return (int) (dip * sDensity + 0.5f);
	}

	public static float dipToPixelsExact(float dip) {
		return dip * sDensity;
	}

	/**
	 * Attempts to load a bitmap, drawing the drawable when the resource is not a bitmap
	 * (an adaptive icon, say).  Triggers some pigheaded garbage collection
	 * in case of out of memory.
	 * @param res the resources to load from
	 * @param id the bitmap resource id
	 * @return the bitmap, or null on error
	 */
	public static Bitmap loadBitmap(Resources res, int id) {
		Bitmap bitmap = null;

		// Catches Throwable so OutOfMemoryError is caught; the decode is retried once after the
		// GC.
		try {
			bitmap = BitmapFactory.decodeResource(res, id);
			if (bitmap == null) {
				bitmap = drawableToBitmap(res.getDrawable(id));
			}
		} catch (Throwable thr) {
			System.gc(); // try to free some memory
			System.gc();

			// If we can't create the icon now, then give up.
			try {
				bitmap = BitmapFactory.decodeResource(res, id);
			} catch (Throwable thr2) {
				// there's enough trouble anyways, then we won't do anything here
			}
		}

		return bitmap;
	}

	/**
	 * Resizes a bitmap using the passed sizes.
	 * @param src the source bitmap
	 * @param targetWidth the width to scale to
	 * @param targetHeight the height to scale to
	 * @return the new scaled bitmap, or null on error
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int targetWidth, int targetHeight) {
		Bitmap b = null;
		try {
			// Filtered (bilinear) scaling; any error, including OOM, returns null.
			b = Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true);
		} catch (Throwable exp) {
			// let the function return null
		}
		return b;
	}

	/**
	 * Returns a bitmap drawable's own bitmap; draws any other drawable into a new bitmap of its
	 * intrinsic size.
	 * @param drawable the drawable
	 * @return the bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bitmap loadBitmap(Context context, int bitmapResource){
		return loadBitmap(context.getResources(), bitmapResource);
	}

	/**
	 * Set the paint shadow layer
	 * @param paint the paint to apply the shadow to
	 */
	public static void setShadow(Paint paint){
		// Radius and both offsets are 1dip, so the shadow falls down and to the right.
		final int radius = dipToPixels(1);
		final int dx = radius;
		final int dy = radius;
		final int shadowColor = 0x7F333333;
		
		paint.setShadowLayer(radius, dx, dy, shadowColor);
	}
	
	/**
	 * Return the PNG byte array of the bitmap 
	 * @param bitmap the bitmap to compress
	 * @return the compressed bytes
	 */
	public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, os);
		return os.toByteArray();
	}


	/**
	 * Maps y from the range [x1,x2] onto [u,v], optionally clamping y first. For example
	 * (0,10,5,100,200) gives 150. If x1 equals x2 the division gives NaN or infinity.
	 */
	public static float interpolate(float x1, float x2, float y, float u, float v, boolean clipLowerBound, boolean clipUpperBound) {
		if (clipLowerBound && y < x1) {
			y = x1;
		}

		if (clipUpperBound && y > x2) {
			y = x2;
		}

		final float percent = (y - x1) / (x2 - x1);
		return percent * (v - u) + u;
	}	
	
}
