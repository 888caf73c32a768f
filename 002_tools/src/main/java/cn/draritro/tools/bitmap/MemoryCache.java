/*
 * Keeps decoded bitmaps in memory keyed by URL, evicting the least recently used ones once their
 * total byte count passes the budget set in the constructor.
 */
package cn.draritro.tools.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

public class MemoryCache {
    private LruCache<String, Bitmap> lruCache;

    public MemoryCache() {

        //本应用的最大可用内存: maxMemory
        long maxMemory = Runtime.getRuntime().maxMemory();
        long size = maxMemory / 8;
        // The budget is in bytes because sizeOf reports each bitmap's byte count, so a 256 MB heap
        // limit gives a 32 MB cache.
        lruCache = new LruCache<String, Bitmap>((int) size) {
            //返回一个图片的大小
            protected int getBitmapSize(String key, Bitmap bitmap) {
                //计算一个bitmap的值
                return bitmap.getByteCount();
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return getBitmapSize(key, value);
            }
        };

    }

    public Bitmap getBitmapFromMemory(String url) {
        // Null when the URL was never stored or has since been evicted.
        Bitmap bitmap = lruCache.get(url);
        return bitmap;
    }

    public void saveBitmapToMemory(String url, Bitmap bitmap) {
        lruCache.put(url, bitmap);
    }
}
