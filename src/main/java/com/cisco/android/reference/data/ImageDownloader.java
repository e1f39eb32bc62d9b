package com.cisco.android.reference.data;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Loads images into ImageViews in the background, keeping decoded bitmaps in a shared LRU cache
 * sized in bytes.
 */
public class ImageDownloader
{
	private final static String	LOG_TAG				= "ImageDownloader";
	private final static int	THREAD_POOL_MAX		= 10;
	
	private static LruCache<String, Bitmap>	mCache				= null;
	private static final ImageDownloader	_downloader			= new ImageDownloader();
	/**
	 * Every construction replaces the static mCache, so the cache from the last of these two
	 * instances is the one in use.
	 */
	private static final ImageDownloader	sDownloader			= new ImageDownloader();
	private static final ExecutorService	mExecutor			= Executors.newCachedThreadPool();
	
	/**
	 * Number of download tasks currently holding a permit
	 */
	private static int								_runningThreadCount	= 0;
	/**
	 * Permits are initialized to MAX number threads allowed
	 */
	private static Semaphore						_threadPoolGate;
	
	
	static
	{
		// Caps concurrent downloads at ten, whatever the executor allows; fair ordering hands out
		// permits in request order.
		_threadPoolGate = new Semaphore(THREAD_POOL_MAX, true /* fair ordering */);
	}
	
	public static void download(String url, ImageView imageView)
	{
		sDownloader.objDownload(url, imageView, 2);
	}
	
	public static void download(String url, ImageView imageView, int scale)
	{
		sDownloader.objDownload(url, imageView, scale);
	}
	
	/**
	 * On a cache hit, any pending download on this view is still cancelled so a late result can't
	 * overwrite the cached bitmap.
	 */
	public void objDownload(String url, ImageView imageView, int scale)
	{
		try
		{
			Bitmap bm = getBitmapFromCache(url);
			if (bm == null)
			{
				forceDownload(url, imageView, scale);
			}
			else
			{
				cancelPotentialDownload(url, imageView);
				if (imageView != null)
				{
					imageView.setImageBitmap(bm);
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	// Resets the gate to THREAD_POOL_MAX permits if more have been released
	private static void normalizeGate()
	{
		// Only trims surplus permits; it never restores permits that are still held.
		if( _threadPoolGate != null && _threadPoolGate.availablePermits() > THREAD_POOL_MAX )
		{
			_threadPoolGate.drainPermits();
			_threadPoolGate.release( THREAD_POOL_MAX );
		}
	}
	
	private void forceDownload(String url, ImageView imageView, int sampleSize)
	{
		try
		{
			if (url == null)
			{
				if (imageView != null)
					imageView.setImageDrawable(null);
				return;
			}
			// A download already running for the same URL on this view is left running and no
			// second task is started.
			if (cancelPotentialDownload(url, imageView))
			{
				BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, sampleSize);
				DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
				
				if (imageView != null)
				{
					// The placeholder links the view to its task, which later lets onPostExecute
					// and cancelPotentialDownload find it.
					imageView.setImageDrawable(downloadedDrawable);
				}
				
				// executeOnExecutor exists only from API 11; the cached pool lets downloads
				// overlap, bounded by the gate.
				if (android.os.Build.VERSION.SDK_INT < 11)
					task.execute(url);
				else
					task.executeOnExecutor(mExecutor, url);
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	public static void clearCache()
	{
		mCache.evictAll();
	}
	
	/**
	 * Returns true if the current download has been canceled or if there was no download in
	 * progress on this image view.
	 * Returns false if the download in progress deals with the same url. The download is not
	 * stopped in that case.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView)
	{
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		
		if (bitmapDownloaderTask != null)
		{
			String bitmapUrl = bitmapDownloaderTask.url;
			if ((bitmapUrl != null) && (bitmapUrl.equals(url)))
			{
				return false;
			}
			else
			{
				// Interrupts the old task; its result is then dropped in onPostExecute.
				bitmapDownloaderTask.cancel(true);
			}
		}
		return true;
	}
	
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView)
	{
		if (imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable)
			{
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}
	
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap>
	{
		private String								url;
		private final WeakReference<ImageView>		imageViewReference;
		private int									scale;
		
		public BitmapDownloaderTask(ImageView imageView)
		{
			imageViewReference = new WeakReference<ImageView>(imageView);
			scale = 2;
		}
		
		public BitmapDownloaderTask(ImageView imageView, int sampleSize)
		{
			imageViewReference = new WeakReference<ImageView>(imageView);
			scale = sampleSize;
		}
		
		/**
		 * Actual download method.
		 */
		@Override
		protected Bitmap doInBackground(String... params)
		{
			boolean _lockHeld = false;
			try
			{
				normalizeGate();
				// If interrupted while waiting, the task returns without holding a permit, so
				// nothing is released.
				_threadPoolGate.acquire();
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
				return null;
			}	
			
			_lockHeld = true;
			_runningThreadCount++;
			
			AndroidHttpClient httpClient = AndroidHttpClient.newInstance( "Android" );
			
			HttpClientParams.setRedirecting(httpClient.getParams(), true);
			
			url = params[0];
			
			HttpGet getRequest = null;
			try
			{
				// Encode spaces in the URL; the task keeps the URL as given, the cache's key
				getRequest = new HttpGet(url.replaceAll(" ", "%20"));
				HttpResponse response = null;
				
				try
				{
					response = httpClient.execute(getRequest);
				}
				catch (Exception e1)
				{
					// not reachable or not supported
					getRequest.abort();
					return null;
				}
				
				final int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK)
				{
					return null;
				}
				
				final HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					InputStream inputStream = null;
					try
					{
						BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
						inputStream = bufHttpEntity.getContent();
						
						DataInputStream dis = new DataInputStream(inputStream);
						
						Options options = new Options();
						// A sample size of 2 decodes at half width and half height, a quarter of
						// the pixels; 1 keeps full size.
						options.inSampleSize = scale;
						// Returns null if the data can't be decoded, and null is never cached.
						return BitmapFactory.decodeStream(inputStream, null, options);
						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					finally
					{						
						try
						{
							// _lockHeld makes the permit release happen exactly once, whether here
							// or in the outer finally.
							if( _lockHeld )
							{
								_threadPoolGate.release();
								_lockHeld = false;
								_runningThreadCount--;
							}
							
							if (inputStream != null)
							{
								inputStream.close();
							}
							entity.consumeContent();
						}
						catch( Exception e )
						{
							
						}
					}
				}
			}
			catch (IllegalStateException e)
			{
				getRequest.abort();
			}
			catch (Exception e)
			{
				// null when the URL was malformed
				if (getRequest != null)
					getRequest.abort();
			}
			finally
			{
				try
				{
					if( httpClient != null )
						httpClient.close();
				}
				catch( Exception e )
				{
					
				}
				// Covers exits before the entity is read, such as a failed request or a non-200
				// status.
				if( _lockHeld )
				{
					_threadPoolGate.release();
					_lockHeld = false;
					_runningThreadCount--;
				}
			}
			return null;
		}
		
		/**
		 * Once the image is downloaded, associates it to the imageView
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// A cancelled task neither caches nor displays its bitmap.
			if (isCancelled())
			{
				bitmap = null;
			}
			
			if (bitmap != null)
			{
				synchronized (mCache)
				{
					mCache.put(url, bitmap);
				}
			}
			
			if (null != imageViewReference)
			{
				ImageView imageView = imageViewReference.get();
				
				if (null != imageView)
				{
					BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
					// Change bitmap only if this process is still associated with it
					if (this == bitmapDownloaderTask)
					{
						if (null != imageView)
						{
							if (null != bitmap)
							{
								imageView.setImageBitmap(bitmap);
							}
						}
					}
				}
			}
		}
	
		public void copy(InputStream in, OutputStream out) throws IOException
		{
			final int IO_BUFFER_SIZE = 4096;

		    byte[] b = new byte[IO_BUFFER_SIZE];
		    int read;
		    while ((read = in.read(b)) != -1) 
		    {
		        out.write(b, 0, read);
		    }
		} 
	}
	
	/**
	 * A fake Drawable that will be attached to the imageView while the
	 * download is in progress.
	 * 
	 * <p>
	 * Contains a reference to the actual download task, so that a download task
	 * can be stopped if a new binding is required, and makes sure that only
	 * the last started download process can bind its result, independently of
	 * the download finish order.
	 * </p>
	 */
	static class DownloadedDrawable extends ColorDrawable
	{
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;
		
		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask)
		{
			// Colour 0 gives a transparent placeholder; the weak reference keeps the drawable from
			// holding the task alive.
			super(0);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}
		
		public BitmapDownloaderTask getBitmapDownloaderTask()
		{
			return bitmapDownloaderTaskReference.get();
			
		}
	}
	
	private Bitmap getBitmapFromCache(String url)
	{
		synchronized (mCache)
		{
			return mCache.get(url);
		}
	}
	
	public ImageDownloader()
	{
		ActivityManager am = (ActivityManager)AndroidReferenceSolutionActivity.getContext().getSystemService( 
                Context.ACTIVITY_SERVICE );
    	int memClass = am.getMemoryClass();
        final int memClassBytes = 1024 * 1024 * memClass;
        
        // Cache gets a sixth of the application's memory class
        final int mMaxSize = memClassBytes / 6;
        
    	mCache = new LruCache<String, Bitmap>(	mMaxSize )
        {
    		@Override
        	protected int sizeOf(String key, Bitmap value)
        	{
        		int nreturn = 0;
        		
        		if (value != null)
        			try
        		{
        				// Size in bytes, e.g. 200 px ARGB_8888 gives 800 row bytes, times 150 rows
        				// = 120,000.
        				nreturn = value.getRowBytes() * value.getHeight();
        		}
        		catch (Exception e)
        		{
        			e.printStackTrace();
        		}
        		return nreturn;
        	}
        };
 
	}
	
}
