package cn.draritro.tools.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

// 加载顺序：内存缓存 -> 本地缓存 -> 网络

public class BitmapCacheManager {
	/**
	 * Stored but not used by the loading logic shown here.
	 */
	private Context mContext;

	private MemoryCache mMemoryCache;
	private LocalCache mLocalCache;
	private NetCache mNetCache;

	public BitmapCacheManager(Context context, String cachePath) {
		mContext = context;
		mMemoryCache = new MemoryCache();
		mLocalCache = new LocalCache(cachePath);
		// NetCache receives both lower caches so that a network result can fill them.
		mNetCache = new NetCache(mLocalCache, mMemoryCache);
	}

	public BitmapCacheManager(Context context) {
		mContext = context;
		mMemoryCache = new MemoryCache();
		mLocalCache = new LocalCache();
		mNetCache = new NetCache(mLocalCache, mMemoryCache);
	}

	/**
	 * 
	 * @param imageView
	 *            显示图片容器
	 * @param urlStr
	 *            图片网络路径
	 * @param isCompress
	 */
	public void loadImage(ImageView imageView, String urlStr, boolean isCompress) {
		// Marks the view as waiting for this URL, so an earlier download still running skips it.
		imageView.setTag(urlStr);
		Bitmap bitmap = mMemoryCache.getBitmapFromMemory(urlStr);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}

		bitmap = mLocalCache.getBitmapFromLocal(urlStr);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			// A disk hit is promoted to memory so the next load skips file decoding.
			mMemoryCache.saveBitmapToMemory(urlStr, bitmap);
			return;
		}

		mNetCache.loadBitmapFromNet(imageView, urlStr, isCompress);
	}
	/**
	 * 
	 * @param imageView
	 *            显示图片容器
	 * @param urlStr
	 *            图片网络路径
	 */
	public void loadImage(ImageView imageView, String urlStr) {
		// Compression is on by default.
		loadImage(imageView, urlStr, true);
	}

}
