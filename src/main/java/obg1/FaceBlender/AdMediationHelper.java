package obg1.FaceBlender;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.appbrain.AppBrain;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Class Handles the displying of the ad according to
 * a loaded configuration
 * The configuration is a probability of choosing to display an ad
 * from one of the service (AppLovin , STartApp , AppBrain etc...)
 * Besides this class encapsulate handling of all the ads that the app
 * presents without cluttering the main code.
 */
public class AdMediationHelper extends AdListener implements AdEventListener {
	public static final String TAG = "AdMediationHelper";
	static final String MY_ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
	static final String MY_INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	static final String ADS_APPLOVIN = "Applovin";
	static final String ADS_STARTAPP = "StartApp";
	static final String ADS_APPBRAIN = "AppBrain";
	
	private Handler mHandler = new Handler();
	private Activity mActivity;
	private int mGamesPlayed;
	private String mWebDirName;
	/**
	 * This guard is per instance, while sAdsRatio is static and shared by every helper.
	 */
	private boolean mInitialized;
	private InterstitialAd mAdmobInterstitial;

	/**
	 * Keys are the ADS_* names, which are also the JSON keys in the server reply. Values are
	 * compared against nextFloat() in [0, 1), so 0 never picks a service and 1 or more always
	 * does.
	 */
	private static Map<String, Float> sAdsRatio = new HashMap<String, Float>();
	public Random mRandom = new Random();
	private boolean mFailedToReceiveStartAppAd = false;
		
	public AdMediationHelper(Activity activity, int playCount, String webDirName) {
		mActivity = activity;
		mGamesPlayed = playCount;
		mWebDirName = webDirName;
	}
	
	public void onCreate() {
		// Defaults go in before the task starts, so onBackPressed, which calls get() without
		// containsKey, finds a value on the first press.
		if(mInitialized == false) {
			mInitialized = true;						
			// Default ratios, used until (or unless) the remote configuration is loaded
			sAdsRatio.put(ADS_APPLOVIN, 0.5f);
			sAdsRatio.put(ADS_STARTAPP, 0.5f);
			sAdsRatio.put(ADS_APPBRAIN, 0.5f);
			// Load the configuration asynchronously
			loadAdsRatioAsynch();			
		}
		try {
			AppLovinSdk.initializeSdk(mActivity);
		} catch(Exception e) {
			e.printStackTrace();
		}

		try {
			MobileAds.initialize(mActivity, MY_ADMOB_APP_ID);
			mAdmobInterstitial = new InterstitialAd(mActivity);
			mAdmobInterstitial.setAdUnitId(MY_INTERSTITIAL_UNIT_ID);
			mAdmobInterstitial.setAdListener(this);  // "this" is AdListener class derived class
			loadAdmobAd();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		
		try {
			StartAppSDK.init(mActivity, "YOUR_STARTAPP_APP_ID", false);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	public void onBackPressed() {
		
		try {
			// Get the probability of showing the AppBrain offer wall
			Float appBrain = sAdsRatio.get(ADS_APPBRAIN);

			// Create a random float
			float r = mRandom.nextFloat();
			
			// Decision according to probability to show AppBrain on back button 
			if(r < appBrain) {
				// With the 0.5 default, about half of the back presses show the offer wall.
				AppBrain.getAds().showOfferWall(mActivity);
			} else {
				// Show StartApp, unless it failed to receive an ad,
				// in which case fall back to the AppBrain offer wall
				if(mFailedToReceiveStartAppAd == false) {
					StartAppAd.onBackPressed(mActivity);
				} else {
					AppBrain.getAds().showOfferWall(mActivity);
				}				
			}			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	public void onPause() {			
	}

	public void onResume() {
	}

	public void onStart() {
	}

	public void onStop() {
	}

				
	public void onDestroy() {		
	}
		
	/**
	 * mHandler is bound to the looper of the thread that constructed this helper, so the helper
	 * must be built on the UI thread for this to run there.
	 */
	public void displayAds() {
		// Handle the ad display on ui thread
		mHandler.post(new Runnable() {
			public void run() {
				try {		
					// Set default ratios for show
					float[] ratios = {0.5f, 0.5f};

					// Apply (override) ratios set by initial load (asynch down in code)
					if(sAdsRatio.containsKey(ADS_APPLOVIN)) {
						ratios[0] = sAdsRatio.get(ADS_APPLOVIN);
					}
					if(sAdsRatio.containsKey(ADS_STARTAPP)) {
						ratios[1] = sAdsRatio.get(ADS_STARTAPP);
					}

					// Create a random float
					float r = mRandom.nextFloat();

                    // Randomly present an Admob ad instead of others
                    boolean switcher = (mRandom.nextFloat() < 0.25);   // put a quarter of show I want Admob
                    // Because of the short-circuit, showAdmobAd is only called when switcher is
                    // true.
                    if(switcher && showAdmobAd()) {
                        return;  // just show only one ad
                    }
					
					// Decision according to probability 
					if(r < ratios[0]) {
						if(AppLovinInterstitialAd.isAdReadyToDisplay(mActivity)) {
							AppLovinInterstitialAd.show(mActivity);
						} else {
                            if(showAdmobAd()) {
                                return;
                            }
							StartAppAd.showAd(mActivity);
						}						
					} else {
                        if(showAdmobAd()) {
                            return;
                        }
						StartAppAd.showAd(mActivity);
					}

					
				} catch(Exception e) {
					e.printStackTrace();				
				}
			}
		} );

		
	}
	
	
	@Override
	public void onFailedToReceiveAd(Ad ad) {
		// StartApp AdEventListener callback. It marks StartApp as failed for onBackPressed.
		try {
			Log.d(TAG, "StartApp: onFailedToReceiveAd");
			mFailedToReceiveStartAppAd = true;
		} catch(Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void onReceiveAd(Ad ad) {
		Log.d(TAG, "StartApp: onReceiveAd");
	}
	
	@Override
	public void onAdClosed() {
		super.onAdClosed();
		// An interstitial shows once, so the next one is loaded.
		loadAdmobAd();
		}
	
	
	/**
	 * Load the configuration from the server, depending on the
	 * country of the locale and the amount of plays the user had
	 */
	class LoadAdsInfoTask extends AsyncTask<Object, Integer, Object> {

		String locale;
		
		LoadAdsInfoTask() {
			super();
			
			// The constructor runs on the caller's thread, so the locale is read before
			// doInBackground. If reading it throws, locale stays null and the query carries the
			// text "null".
			try {
				// Grab the locale of the activity
				locale = mActivity.getResources().getConfiguration().locale.getISO3Country();
				if(locale == null) {
					locale = "";
				}				
			} catch(Exception e) {
				e.printStackTrace();				
			}			
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			try {
				
		    	String requestURL =  "http://www.ads-config.example/" + mWebDirName + "/ad_config.php?" +
		    			"locale=" +  locale + 
		    			"&gamesPlayed=" +  mGamesPlayed;
		    	
			    HttpParams httpParameters = new BasicHttpParams();
				// The connection must open within 5 seconds, and each read may wait at most 15
				// seconds.
				int timeoutConnection = 5000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 15000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient client = new DefaultHttpClient(httpParameters);
		    	HttpGet request = new HttpGet(requestURL);
		    	try {
		    	HttpResponse response = client.execute(request);

		    	HttpEntity resEntity = response.getEntity();
		    	
		    	if (resEntity != null) 
		            {
		    		String responseText = EntityUtils.toString(resEntity);

		            Log.v(TAG, "RESPONSE: " + responseText);
		            
		            
		            // Load loaded configuration from json data read
		            try {
		            	// All three values are parsed before any is stored. If a key is missing or
		            	// not a number, getDouble throws and every previous ratio is kept.
		            	JSONObject jobject = new JSONObject(responseText);
		            	
		            	// Read the probability for AppLovin service
		            	float probAppLovin = (float) jobject.getDouble(ADS_APPLOVIN);  
		            	
		            	// Read the probability for StartApp service
		            	float probStartApp = (float) jobject.getDouble(ADS_STARTAPP);  

		            	// Read the probability for appBrain service
		            	float probAppBrain = (float) jobject.getDouble(ADS_APPBRAIN);  
		                
		            	// Add them all to the list of probabilities
		            	sAdsRatio.put(ADS_APPLOVIN, probAppLovin);
		            	sAdsRatio.put(ADS_STARTAPP, probStartApp);
		            	sAdsRatio.put(ADS_APPBRAIN, probAppBrain);		            	
		            	
                    } catch (Exception e) { 
                    	e.printStackTrace();
                    }
			        // Consuming the content releases the connection before the connection manager
			        // is shut down.
			        resEntity.consumeContent();     
		        }
		    	} finally {
		    	client.getConnectionManager().shutdown();
		    	}
			
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// There is no onPostExecute. Results reach the UI only through sAdsRatio.
			return null;
		}
	}

    private void loadAdmobAd() {
		// If onCreate failed before creating the interstitial, this call throws and the exception
		// is swallowed here.
		try {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdmobInterstitial.loadAd(adRequest);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Returns true only when an ad was actually shown. Callers then stop; on false they fall
     * through to the next network.
     */
    private boolean showAdmobAd() {
		try {
			if(mAdmobInterstitial.isLoaded()) {
         		Log.d(TAG, "showAdmobAd: ");                
				mAdmobInterstitial.show();
                return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
        return false;
	}
	
	
	
   private void loadAdsRatioAsynch() {
	   // Execute the asynch task, locale is read in the task's constructor
	   LoadAdsInfoTask loadTask = new LoadAdsInfoTask();
	   loadTask.execute();
   }

	
	
}
