/*
 * Downloads an image over HTTP on a background AsyncTask, then on the UI thread sets it on the
 * view if the view's tag still names that URL. Every downloaded bitmap is also stored in both the
 * local and the memory caches. The sample flag decodes a smaller, lower-colour bitmap.
 */
package cn.draritro.tools.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import cn.draritro.tools.LogUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetCache {
    private LocalCache localCache;
    private MemoryCache memoryCache;

    public NetCache(LocalCache localCache, MemoryCache memoryCache) {
        this.localCache = localCache;
        this.memoryCache = memoryCache;
    }

    public void loadBitmapFromNet(ImageView imageView, String url, boolean sample) {
        // The view's tag names the image it waits for, so a late result for an older URL is not
        // shown.
        imageView.setTag(url);
        // The view, URL and sample flag go in as untyped params, which loadBitmap unpacks by
        // position, so this order must match it.
        new BitmapTask().execute(imageView, url, sample);
    }

    /**
     * Its fields are filled on the background thread by loadBitmap and read afterwards by
     * showBitmap on the UI thread. A new task is made for each load, since an AsyncTask can be
     * executed only once.
     */
    class BitmapTask extends AsyncTask<Object, Void, Bitmap> {
        private ImageView imageView;
        private String url;
        private boolean sample;

        @Override
        protected Bitmap doInBackground(Object[] params) {
            return loadBitmap(params);
        }

        @Override
        protected void onProgressUpdate(Void[] values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        protected Bitmap loadBitmap(Object[] params) {
            //1.获取外部传进来的ImageView
            imageView = (ImageView) params[0];
            //2.获取url地址
            url = (String) params[1];

            // Unboxes the Boolean passed in third position.
            sample = (boolean) params[2];

            //开始加载网络图片
            return fetchBitmap(url, sample);
        }

        protected void updateProgress(Void[] values) {
            super.onProgressUpdate(values);
        }

        /**
         * A null bitmap (failed download or non-200 response) leaves the view and caches
         * untouched; a view that has since been given another URL only has the caches filled.
         */
        protected void showBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }

                //实现本地缓存
                localCache.saveBitmapToLocal(url, bitmap);

                //实现内存缓存
                memoryCache.saveBitmapToMemory(url, bitmap);
            }
        }

    }


    private Bitmap fetchBitmap(String url, boolean sample) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            //URL object
            URL u = new URL(url);

            //UrlConnection object
            conn = (HttpURLConnection) u.openConnection();
            // Allows 500 ms to connect and 5 s per read; a timeout throws, is logged, and yields a
            // null bitmap.
            conn.setConnectTimeout(500);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");

            //connect to server
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                //流对象里面是一个图片的内容
                if(sample) {
                    //对图片进行缩放
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Halves width and height, so an 800x600 image decodes to 400x300, a quarter
                    // of the pixels, and asks for two bytes per pixel instead of four.
                    options.inSampleSize = 2;
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;

                    //这个流是图片的数据
                    InputStream is = conn.getInputStream();
                    // decodeStream gives null if the data is not a decodable image.
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                }else {
                    bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                }
            }
        } catch (Exception e) {
            LogUtils.e(e);
        } finally {
            if (conn != null) {
                // Runs on success and on failure, so the connection is always released.
                conn.disconnect();
            }
        }
        // Null after a non-200 response, any exception, or undecodable data.
        return bitmap;
    }
}
