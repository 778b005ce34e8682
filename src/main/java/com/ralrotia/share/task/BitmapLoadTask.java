/*
 * Downloads an image from a URL and decodes it scaled down to fit 640 by 640 pixel bounds, then
 * reports the bitmap or the exception to an optional listener. load runs downloadBitmap, which
 * opens the stream and hands it to decodeSampled. decodeSampled reads the image bounds first,
 * picks a sample size with setSampleSize and then decodes the same buffered stream again.
 */
package com.ralrotia.share.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapLoadTask extends AsyncLoadTask<Bitmap> {

	private BitmapLoadListener listener;
	private String url;

	static void setSampleSize(
			int outWidth,
			int outHeight,
			BitmapFactory.Options options, boolean TO_FILL) {
		// Reads the decoded size that a bounds-only decode left in options and passes the two
		// given values on as the requested bounds.
		int width = options.outWidth;
		int height = options.outHeight;
		setSampleSize(outWidth, outHeight, width, height, options, TO_FILL);
	}

	// width/height are the requested bounds, outWidth/outHeight the decoded size
	static void setSampleSize(int width, int height,
							  int outWidth, int outHeight, BitmapFactory.Options options,
							  boolean TO_FILL) {
		// Worked example: a 2000 by 1500 image in 640 by 640 bounds gives floor(1500/640)=2 and
		// floor(2000/640)=3, so TO_FILL picks 3 and otherwise 2; an image already inside the
		// bounds keeps 1.
		int inSampleSize = 1;
		if (outHeight > height || outWidth > width) {
			if (height == 0) {
				inSampleSize = (int) Math.floor((float) outWidth / width);
			} else if(width==0){
				inSampleSize = (int) Math.floor((float) outHeight / height);
			} else {
				final int heightInSampleSize = (int) Math.floor((float) outHeight / height);
				final int widthInSampleSize = (int) Math.floor((float) outWidth / width);
				inSampleSize = TO_FILL ? Math.max(heightInSampleSize, widthInSampleSize) : Math.min(heightInSampleSize, widthInSampleSize);
			}
		}
		options.inSampleSize = inSampleSize;
		// Clearing the flag lets the next decode with these options produce pixels.
		options.inJustDecodeBounds = false;
	}

	public interface BitmapLoadListener{
		public void onBitmapLoaded(Bitmap bitmap);
		public void onLoadFailed(Exception e);
	}

	public BitmapLoadTask(String url, BitmapLoadListener listener) {
		this.url = url;
		this.listener = listener;
	}

	protected Bitmap downloadBitmap() throws Exception {
		InputStream is = new URL(url).openStream();
		Bitmap bitmap = decodeSampled(is, 640, 640);
		is.close();
		return bitmap;
	}

	private Bitmap decodeSampled(InputStream is, int width, int height) {
		BufferedInputStream bis = new BufferedInputStream(is);
		// Marking with the largest limit keeps the whole stream buffered, so reset can rewind
		// after the bounds pass.
		bis.mark(Integer.MAX_VALUE);
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(bis, null, op);
		setSampleSize(width, height, op, true);
		try {
			bis.reset();
		} catch (IOException e) {
			// A failed rewind would leave nothing to decode, so it is raised as an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
		return BitmapFactory.decodeStream(bis, null, op);
	}

	@Override
	protected Bitmap load() throws Exception {
		return downloadBitmap();
	}

	@Override
	public void onResult(Bitmap result) {
		super.onResult(result);
		// The listener is optional; results are dropped when it is null.
		if (listener != null) {
			listener.onBitmapLoaded(result);
		}
	}

	@Override
	public void onError(Exception e) {
		super.onError(e);
		if(listener != null)
			listener.onLoadFailed(e);
	}

	@Override
	public void onFinally() {
		super.onFinally();
	}
}
