/*
 * Shows users' profile photos in ImageViews through three cache levels: a small in-memory map,
 * JPEG files in the app cache directory, and a Facebook Graph picture request. displayImage serves
 * memory hits at once; on a miss it shows a placeholder and pushes a request onto a shared stack.
 * One low-priority background thread pops requests and loads the bitmap through getBitmap, which
 * checks the disk first and then the network. It stores the result in the memory map and posts the
 * view update back to the Handler's thread. The stack and the map are each guarded by their own
 * lock.
 */
package obg1.FaceBlender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.facebook.android.Facebook;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

public class ImageLoaderFB {
	
    /**
     * In-memory cache keyed by user id, shared with the loader thread under the ImageLoaderFB
     * instance lock; the loader trims it to at most 8 entries after each insert.
     */
    private HashMap<String, Bitmap> m_Cache = new HashMap<String, Bitmap>();
    Facebook mFacebook;
    /**
     * Created on the constructing thread, so posted view updates run on that thread's looper.
     */
    private Handler m_Handler = new Handler();
    Context mContext;

    /**
     * Field initializers have already created photosQueue and photoLoaderThread, so the thread can
     * start here and begin waiting on the empty stack.
     */
    public ImageLoaderFB(Context context, Facebook facebook) {
    	mContext = context;
    	mFacebook = facebook;
	    photoLoaderThread.setPriority(Thread.MIN_PRIORITY);
	    photoLoaderThread.start();

    }

    // Synchronized with the loader thread's cache updates.
    public synchronized void displayImage(String facebookUserId, Context activity, ImageView imageView) {
        // A memory hit is drawn cropped to fill the view; a miss shows the placeholder centred
        // until the loader posts a result.
        if (m_Cache.containsKey(facebookUserId)) {
    		imageView.setScaleType(ScaleType.CENTER_CROP);
    	    imageView.setImageBitmap(m_Cache.get(facebookUserId));
        } else {
        	imageView.setScaleType(ScaleType.CENTER);
	    	imageView.setImageResource(R.drawable.loading_photo);
	        queuePhoto(facebookUserId, activity, imageView);
        }   
    }

    private String extractProfilePicture(String facebookUserId){
    	String pictureUrl = "";
    	try {
    		Bundle params = new Bundle();
    		params.putString("type", "normal");
    		// The Graph response string is used directly as the picture URL; on any exception the
    		// method returns the initial empty string, which getBitmap treats as no URL.
    		pictureUrl = mFacebook.request(facebookUserId + "/picture" , params);
    		Debug.d("pictureUrl:" + pictureUrl);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return pictureUrl;
    }
    
    private void queuePhoto(String facebookUserId, Context activity, ImageView imageView) {
        // Dropping earlier pending requests for this view means a reused view only receives the
        // bitmap for the id it was last asked to show.
        photosQueue.Clean(imageView);
        PhotoToLoad p = new PhotoToLoad(facebookUserId, imageView);
        synchronized (photosQueue.photosToLoad) {
            photosQueue.photosToLoad.push(p);
            // notifyAll wakes the loader if it is waiting on this stack.
            photosQueue.photosToLoad.notifyAll();
        }
    }
	
    public static Bitmap loadBitmapFromUrl(String urlSource) {
        InputStream is;
    	Bitmap bitmap = null;
        
        try {
			BitmapFactory.Options	opt;
			opt = new BitmapFactory.Options();
			opt.inDither = true;
			// A sample size of 1 decodes at full resolution in 32-bit colour.
			opt.inSampleSize = 1;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inDensity = 0;
    		
			is = (InputStream)new URL(urlSource).getContent();
			bitmap = BitmapFactory.decodeStream(is, null, opt);
			is.close();
        } catch (IOException e) {
			e.printStackTrace();
        }
        return bitmap;
}

    /**
     * One file per id, for example id 42 maps to <cacheDir>/42.jpg.
     */
    private String getBitmapCachePath(String facebookUserId){
    	String path = "";
    	try {
	   		File cacheDir = mContext.getCacheDir();
	   		path = cacheDir.getPath() + "/" + facebookUserId + ".jpg";
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return path;
    }
    
    Bitmap getFromCache(String facebookUserId){
    	try {
	   		String path = getBitmapCachePath(facebookUserId);
	   		File f = new File(path);
	   		if (f.exists()){
	   			long lastModed = f.lastModified();
	   			Date modedDay = new Date(lastModed);
	   			Date today = new Date();
	   			long diff = today.getTime() - modedDay.getTime();
	   			Debug.d("Diff in MS"+ diff);
	   			// Integer division gives whole days: a file written 47 hours ago gives 1 and is
	   			// kept, while one written 49 hours ago gives 2 and is deleted, so the caller
	   			// refetches it.
	   			diff = diff / (24 * 60 * 60 * 1000);
	   			Debug.d("Diff in Days"+ diff); 
	   			if (diff > 1){ //drop images cached two or more days ago
	   				Debug.d("Delete from Cache");
	   				f.delete();
	   			} else {
	   				return BitmapFactory.decodeFile(path);
	   			}
	   		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }

    void putToCache(String facebookUserId, Bitmap bmp){
   		OutputStream fOut = null;
    	try {
	   		String path = getBitmapCachePath(facebookUserId);
	   		
	   		fOut = new FileOutputStream(path);
	   		
	   		BufferedOutputStream bos = new BufferedOutputStream(fOut);
	   		// Writes the decoded bitmap as a quality-100 JPEG.
	   		bmp.compress(CompressFormat.JPEG, 100, bos);
	   		bos.flush();
	   		bos.close();
    	} catch(Exception e) {
    		e.printStackTrace();
    		try {
    			if (fOut != null) fOut.close();
    		} catch (IOException e1) {
    			e1.printStackTrace();
    		}
    	}
    }
    
    /**
     * Checks the disk cache first, then fetches and writes a new disk entry. Returns null when
     * every source fails.
     */
    private Bitmap getBitmap(String facebookUserId) {
        Bitmap bmp = null;
        try {
        	bmp = getFromCache(facebookUserId);
			if (bmp != null){
				// already on disk
			} else {
				String urlSource = extractProfilePicture(facebookUserId);
				
				if (!urlSource.equals("")) {
				
					bmp = loadBitmapFromUrl(urlSource);
					if (bmp != null) {
						putToCache(facebookUserId, bmp);
						
					}
				} else {
					Debug.e("urlSource is Null!");
				}
			}
        } catch (Exception ex){
           ex.printStackTrace();
        }
        
        if (bmp == null){
        	 Debug.e("Null bitmap for id");
        }
        return bmp;
    }

    /**
     * Pairs a requested user id with the view that asked for it.
     */
    private class PhotoToLoad {

        public String m_FacebookUserId;
        public ImageView m_ImageView;

        public PhotoToLoad(String facebookUserId, ImageView imageView) {
            m_FacebookUserId = facebookUserId;
            m_ImageView = imageView;
        }
    }

    /**
     * Runs until interrupted. Each pass waits for a request, loads it off the UI thread, and posts
     * the result back.
     */
    class PhotosLoader extends Thread {
        public void run() {
            try {
                while (true) {
					// Waits only when the queue is empty, checked inside the lock so a request pushed
					// before wait() is not missed. The size is checked again after waking before
					// anything is popped.
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() == 0) {
							photosQueue.photosToLoad.wait();
						}
					}
                    if (photosQueue.photosToLoad.size() != 0) {
                        PhotoToLoad photoToLoad;
                        synchronized (photosQueue.photosToLoad) {
                            // Stack pop takes the most recently queued request first, so the
                            // latest requested view loads before older ones. Clean may have
                            // emptied the stack since the size check.
                            if (photosQueue.photosToLoad.size() == 0) {
                                continue;
                            }
                            photoToLoad = photosQueue.photosToLoad.pop();
                        }
                        // Network and disk work happen outside both locks, so displayImage and
                        // queuePhoto are not blocked during the fetch.
                        final Bitmap bmp = getBitmap(photoToLoad.m_FacebookUserId);
                        if (bmp != null) {
                          synchronized (ImageLoaderFB.this) {
	                        m_Cache.put(photoToLoad.m_FacebookUserId, bmp);
	                        
	                        
	                        try{
	                        	// Removes entries in the HashMap's iteration order until 8 remain.
	                        	// After the ninth insert, one entry goes.
	                        	if (m_Cache.size() > 8){
		                        	String oldKey = "";
		                        	Set<String> keys = m_Cache.keySet();
			                        for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			                        	oldKey = it.next();
			                        	m_Cache.remove(oldKey);
			                        	if(m_Cache.size() <= 8){
			                        		break;
			                        	}
									}
	                        	}
	                        } catch(Exception e){
	                        	e.printStackTrace();
	                        }
                          }
                        }
                        
                        // The view's tag is read as the id it currently shows. Results for a view
                        // that has since been given another id are discarded.
                        String tag = (String) photoToLoad.m_ImageView.getTag();
                        if (tag.equals(photoToLoad.m_FacebookUserId)) {
                            // A null bitmap replaces the placeholder with the error image, so a
                            // failed load is visible.
                            m_Handler.post(new Runnable() {
                                public void run() {
                                	if (bmp!=null){
                                		photoToLoad.m_ImageView.setScaleType(ScaleType.CENTER_CROP);
                                		photoToLoad.m_ImageView.setImageBitmap(bmp);
                                	} else {
                                		photoToLoad.m_ImageView.setScaleType(ScaleType.CENTER);
                                		photoToLoad.m_ImageView.setImageResource(R.drawable.error);
                                	}
                                   
                                }
                            });
                        }
                    }
                    // Checked once per pass; an interrupt during wait() arrives instead as
                    // InterruptedException.
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
            	// Restores the interrupt flag that the exception cleared, then lets run() return.
            	Thread.currentThread().interrupt();
            }
        }
    }
    
    PhotosQueue photosQueue = new PhotosQueue();
    PhotosLoader photoLoaderThread = new PhotosLoader();
    
    public void stopThread()
    {
        // Ends the loader after its current pass or immediately if it is waiting.
        photoLoaderThread.interrupt();
    }

    /**
     * The stack doubles as the monitor used by queuePhoto, Clean and the loader's wait.
     */
    class PhotosQueue {
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

        public void Clean(ImageView image) {
            synchronized (photosToLoad) {
                // The index only advances when nothing is removed, because remove shifts later
                // elements down into slot j.
                for (int j = 0; j < photosToLoad.size();) {
                    if (photosToLoad.get(j).m_ImageView == image){
                    	photosToLoad.remove(j);
                    } else{
                    	j++;
                    }
                }
            }
        }
    }
}
