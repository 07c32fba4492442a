/*
 * Loads reduced-size bitmaps on a minimum-priority background thread and shows them in ImageViews.
 * displayImage either serves a cached bitmap or shows a placeholder and pushes a request onto a
 * stack. The loader thread waits on that stack, pops the newest request, decodes the file and
 * caches it. It then posts the result to the Handler's thread if the view's tag still equals the
 * requested path. The cache is guarded by the ImageLoader monitor and the stack by its own
 * monitor. stopThread interrupts the loader, which then exits.
 */
package obg1.FaceBlender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class ImageLoader {

    private HashMap<String, Bitmap> m_Cache = new HashMap<String, Bitmap>();
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so view updates posted
     * through it run there.
     */
    private Handler m_Handler = new Handler();
    PhotosQueue photosQueue = new PhotosQueue();
    PhotosLoader photoLoaderThread = new PhotosLoader();
    
    public ImageLoader(Context context)
    {        
        // start loader thread
        photoLoaderThread.setPriority(Thread.MIN_PRIORITY);
        photoLoaderThread.start();
    }
    
    // Synchronized with the loader thread's cache updates.
    public synchronized void displayImage(String filePath, Context context, ImageView imageView)
    {
        if (m_Cache.containsKey(filePath))
        {
        	imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(m_Cache.get(filePath));
        }
        else
        {        	
        	imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.loading_photo);
            // The placeholder is set before queueing, so the view never keeps an older image while
            // its new one loads.
            queuePhoto(filePath, context, imageView);
        }
    }
        
	private void queuePhoto(String filePath, Context context, ImageView imageView)
    {
        // Drops older requests for the same view, so a reused view loads only its latest path.
        photosQueue.Clean(imageView);
        PhotoToLoad p = new PhotoToLoad(filePath, imageView);
        synchronized(photosQueue.photosToLoad)
        {
            // A stack serves the most recent request first, which favours the rows just scrolled
            // into view.
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }
    }

	private Bitmap getBitmap(String filePath)
    {
		Bitmap bmp;
            BitmapFactory.Options opt= new BitmapFactory.Options();
            opt.inDither = true;
            // Decodes at a quarter of the width and height. A 2000x1600 photo becomes 500x400, a
            // sixteenth of the pixels, at two bytes per pixel with RGB_565.
            opt.inSampleSize = 4;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inDensity = 0;
    try
            {              
    		// The cache key is the path passed in, but the file decoded is the blended path
    		// derived from it. A decode failure yields null.
    		bmp = BitmapFactory.decodeFile(PhotoStorage.getBlendedFilePath(filePath),opt);
            }catch (Exception ex)
            {
                ex.printStackTrace();
                bmp = null;
            }
    				
      return  bmp;
    }
   
	/**
	 * The loader ends when interrupted while waiting, or at the interrupted check at the end of a
	 * pass.
	 */
	public void stopThread()
    {
        photoLoaderThread.interrupt();
        
    }
      
    class PhotosQueue
    {
        private Stack<PhotoToLoad> photosToLoad= new Stack<PhotoToLoad>();
        
        public void Clean(ImageView image )
        {
            synchronized(photosToLoad){
                // The index advances only when nothing is removed, because a removal shifts later
                // elements down into slot j.
                for(int j=0 ; j < photosToLoad.size();){
                    if(photosToLoad.get(j).m_ImageView==image)
                        photosToLoad.remove(j);
                    else ++j;
                }
            }
        }
    }
     
    class PhotosLoader extends Thread {
        public void run()
        {
            try
            {
	            while(true)
	            {
	                // Size is read inside the lock, so a request pushed before wait() is not missed;
	                // it is checked again after waking.
	                synchronized(photosQueue.photosToLoad){
	                    if(photosQueue.photosToLoad.size()==0)
	                        photosQueue.photosToLoad.wait();
	                }
	                if(photosQueue.photosToLoad.size()!=0)
	                {
	                    final PhotoToLoad photoToLoad;
	                    synchronized(photosQueue.photosToLoad)
	                    {
	                        // Clean may have emptied the stack since the size check.
	                        if(photosQueue.photosToLoad.size()==0)
	                            continue;
	                        // pop takes the newest request.
	                        photoToLoad = photosQueue.photosToLoad.pop();
	                    }
	                    // prepare data
	                    final Bitmap bmp = getBitmap(photoToLoad.m_FilePath);
	                    if (bmp != null)
	                    {
	                        // This is the same monitor as the synchronized displayImage, so
	                        // readers never see the cache mid-update.
	                        synchronized (ImageLoader.this) {
	                        m_Cache.put(photoToLoad.m_FilePath, bmp);
                            try
                            {
                                // Each put adds at most one entry, so the size here is at most 9,
                                // and one removal brings it back to 8. The key removed follows
                                // HashMap iteration order, not age, and may be the one just added.
                                if (m_Cache.size() > 8)
    	                        {
    	                        	Iterator<String> it = m_Cache.keySet().iterator();
    	                        	String key;
    	                        	while (it.hasNext())
    	                        	{
    	                        		key = it.next();
    	                        		m_Cache.remove(key);
    	                        		if (m_Cache.size() <= 8)
    	                        		{
    	                        			break;
    	                        		}
    	                        	}    	                        	
    	                        }
                            }catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
	                        }
	                    }	                            
	                    // The tag is compared with the requested path, so a view that has since
	                    // been rebound to another path is not overwritten with this image.
	                    if(((String)photoToLoad.m_ImageView.getTag()).equals(photoToLoad.m_FilePath))
	                    {
	                        m_Handler.post(new Runnable() {
								@Override
								public void run() {
 									if (bmp != null)
	 								{
 										photoToLoad.m_ImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
										photoToLoad.m_ImageView.setImageBitmap(bmp);
	 								}
 									else
 									{
 										photoToLoad.m_ImageView.setScaleType(ImageView.ScaleType.CENTER);
										// A failed decode is not cached, so a later displayImage
										// for the same path queues it again.
										photoToLoad.m_ImageView.setImageResource(R.drawable.error);
 									}
								}
	                        	
							});   	                        
	                    }
	                }
	                // interrupted() also clears the flag as it exits the loop.
	                if(Thread.interrupted())
	                    break;
	            }
            }catch(InterruptedException e)
            {
            	// Restores the interrupt status that wait() cleared when it threw.
            	Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Pairs a file path with the view waiting for it. Clean matches on the view instance.
     */
    private class PhotoToLoad
    {
        public String m_FilePath;
        public ImageView m_ImageView;
               
        public PhotoToLoad(String filePath, ImageView imageView)
        {
        	m_FilePath = filePath;
            m_ImageView=imageView;
        }
    }    
}
