/*
 * Displays remote images in ImageViews. Each call tags the view with its URL and either sets a
 * cached bitmap at once or shows the placeholder and queues a fetch on the shared
 * NetworkActivityWorker executor. The worker decodes, caches and posts back to the main-thread
 * handler, where the tag check drops results for views that have since asked for another URL. The
 * cache map is shared between threads and is read and written only inside synchronized blocks.
 */
package com.tallavan.efm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.tallavan.efm.network.NetworkActivityWorker;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows images from URLs in ImageViews. The placeholder shows until the image has been fetched off
 * the UI thread; fetched images are kept for the loader's lifetime.
 */
public class ImageLoader {
	private final Drawable placeholder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public ImageLoader(Context context, Drawable placeholder) {
		this.placeholder = placeholder;
	}

	/**
	 * A recycled view may be asked for another URL before the first arrives, so an image is set
	 * only while the view still wants it. The int argument is unused.
	 */
	public void DisplayImageURL(final String url, final ImageView imageView, int unused) {
		// Tagging comes first, so even a cache hit replaces the URL that a pending fetch for this
		// view is waiting to match.
		imageView.setTag(url);
		Bitmap cached;
		synchronized (cache) {
			cached = cache.get(url);
		}
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageDrawable(placeholder);
		NetworkActivityWorker.getExecutorService().execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception ex) {
					Tools.log("ImageLoader", "cannot load " + url);
				}
				// A failed fetch or an undecodable stream caches nothing and leaves the
				// placeholder, so the next call for that URL tries again.
				if (bitmap == null)
					return;
				synchronized (cache) {
					cache.put(url, bitmap);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					public void run() {
						if (url.equals(imageView.getTag()))
							imageView.setImageBitmap(result);
					}
				});
			}
		});
	}
}
