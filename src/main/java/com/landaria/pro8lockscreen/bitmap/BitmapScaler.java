/*
 * Decodes image files and streams at a reduced sample size, turns them upright from their EXIF
 * orientation, and fits bitmaps to a destination size. decodeFile reads the orientation, measures
 * the image in a bounds-only pass, picks a sample size with calculateInSampleSize, decodes, and
 * then passes the result to rotateBitmap. scaleAndCrop takes an already decoded bitmap and either
 * centres it on a blank canvas or scales it to cover the target and crops the middle. Several
 * paths recycle their input, so a bitmap passed in may be unusable afterwards.
 */
package com.landaria.pro8lockscreen.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapScaler {
	/**
	 * Rotates about the centre and recycles the source when a new bitmap was made. A zero rotation
	 * or a null source is returned as is, and on OutOfMemoryError the unrotated source comes back.
	 * A given matrix is reused.
	 */
	public static Bitmap rotateBitmap(Bitmap source, int rotation, Matrix m) {
		if (rotation != 0 && source != null) {
			if (m == null) {
				m = new Matrix();
			}

			m.setRotate(rotation, source.getWidth() / 2.0F, source.getHeight()
					/ 2.0F);

			try {
				Bitmap rotated = Bitmap.createBitmap(source, 0, 0,
						source.getWidth(), source.getHeight(), m, true);
				if (source != rotated) {
					source.recycle();
					source = rotated;
				}
			} catch (OutOfMemoryError oom) {
				Log.e("BitmapUtil", "Got oom exception ", oom);
				return source;
			}
		}

		return source;
	}

	/**
	 * Uses the measured outWidth and outHeight, and -1 turns off either limit. maxPixels gives the
	 * smallest factor that keeps the pixel count under it. targetSize gives the largest factor
	 * that keeps both sides at or above it. For 4000x3000 with targetSize 1000 the bounds are 1
	 * and 3, so the result is 3. With maxPixels 1,000,000 and no target, the lower bound is
	 * ceil(sqrt(12)) = 4. An image smaller than targetSize gets an upper bound of 0, so the lower
	 * bound wins.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int targetSize, int maxPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = maxPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h
				/ maxPixels));
		int upperBound = targetSize == -1 ? 128 : (int) Math.min(
				Math.floor(w / targetSize),
				Math.floor(h / targetSize));
		if (upperBound < lowerBound) {
			return lowerBound;
		} else if (maxPixels == -1 && targetSize == -1) {
			return 1;
		} else {
			return targetSize == -1 ? lowerBound : upperBound;
		}
	}

	public static Bitmap scaleAndCrop(Matrix matrix, Bitmap src, int destW,
			int destH, boolean onlyShrink, boolean levelFilter) {
		int xDelta = src.getWidth() - destW;
		int yDelta = src.getHeight() - destH;
		Bitmap result;
		// When the source is too small in at least one direction, it is copied unscaled into a
		// blank ARGB destination. Any larger side is cropped from its centre, and any smaller side
		// is centred with transparent margins.
		if (!onlyShrink && (xDelta < 0 || yDelta < 0)) {
			result = Bitmap.createBitmap(destW, destH, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(result);
			int deltaXHalf = Math.max(0, xDelta / 2);
			int deltaYHalf = Math.max(0, yDelta / 2);
			Rect src1 = new Rect(deltaXHalf, deltaYHalf,
					deltaXHalf + Math.min(destW, src.getWidth()), deltaYHalf
							+ Math.min(destH, src.getHeight()));
			int dstX = (destW - src1.width()) / 2;
			int dstY = (destH - src1.height()) / 2;
			Rect dst = new Rect(dstX, dstY, destW - dstX, destH - dstY);
			c.drawBitmap(src, src1, dst, null);
			if (levelFilter) {
				src.recycle();
			}
		} else {
			float bitmapWidthF = src.getWidth();
			float bitmapHeightF = src.getHeight();
			float factor;
			// Scaling covers the target: a source with a wider aspect than the target is fitted by
			// height, otherwise by width, and the overflowing side is cropped below. Factors from
			// 0.9 to 1.0 skip scaling and rely on the crop alone. matrix must be non-null whenever
			// scaling runs. With onlyShrink set, a smaller source also takes this path and is
			// enlarged.
			if (bitmapWidthF / bitmapHeightF > (float) destW / destH) {
				factor = destH / bitmapHeightF;
				if (factor >= 0.9F && factor <= 1.0F) {
					matrix = null;
				} else {
					matrix.setScale(factor, factor);
				}
			} else {
				factor = destW / bitmapWidthF;
				if (factor >= 0.9F && factor <= 1.0F) {
					matrix = null;
				} else {
					matrix.setScale(factor, factor);
				}
			}

			Bitmap scaled = matrix != null ? Bitmap.createBitmap(src, 0, 0,
					src.getWidth(), src.getHeight(), matrix, true) : src;
			if (levelFilter && scaled != src) {
				src.recycle();
			}

			xDelta = Math.max(0, scaled.getWidth() - destW);
			yDelta = Math.max(0, scaled.getHeight() - destH);
			result = Bitmap.createBitmap(scaled, xDelta / 2, yDelta / 2, destW,
					destH);
			// With levelFilter false and no scaling, scaled is src, so the caller's bitmap is left
			// alone.
			if (result != scaled && (levelFilter || scaled != src)) {
				scaled.recycle();
			}
		}

		return result;
	}

	public static Bitmap decodeFile(int targetSize, int maxPixels,
			String filePath, BitmapFactory.Options options) {
		try {
			if (options == null) {
				options = new BitmapFactory.Options();
			}

			int orientation = ExifInterface.ORIENTATION_NORMAL;

			try {
				ExifInterface exif = new ExifInterface(filePath);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
			} catch (IOException ioe) {
				// Missing or unreadable EXIF data counts as no rotation.
				orientation = ExifInterface.ORIENTATION_NORMAL;
			}

			// The bounds-only pass fills outWidth and outHeight without allocating pixels. A
			// failed decode sets them to -1.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			if (!options.mCancel && options.outWidth != -1
					&& options.outHeight != -1) {
				// Quarter turns swap width and height before the sample size is chosen.
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90
						|| orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					int outWidth = options.outWidth;
					options.outWidth = options.outHeight;
					options.outHeight = outWidth;
				}

				options.inSampleSize = calculateInSampleSize(options,
						targetSize, maxPixels);
				options.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					bitmap = rotateBitmap(bitmap, 90, null);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					bitmap = rotateBitmap(bitmap, 180, null);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					bitmap = rotateBitmap(bitmap, 270, null);
				}

				return bitmap;
			} else {
				return null;
			}
		} catch (OutOfMemoryError oom) {
			Log.e("BitmapUtil", "Got oom exception ", oom);
			return null;
		}
	}

	public static Bitmap decodeStream(int targetSize, int maxPixels,
			InputStream is, BitmapFactory.Options options) {
		Bitmap bitmap = null;

		try {
			if (options == null) {
				options = new BitmapFactory.Options();
			}

			// No bounds pass runs here, so the sample size comes from whatever outWidth and
			// outHeight the given options already hold. OutOfMemoryError yields null.
			options.inSampleSize = calculateInSampleSize(options, targetSize,
					maxPixels);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (OutOfMemoryError oom) {
			Log.e("BitmapUtil", "Got oom exception ", oom);
		}

		return bitmap;
	}
}
