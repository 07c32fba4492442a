/*
 * Lets AdMob mediation fill a banner slot with an AppLovin banner. requestBannerAd builds the
 * AppLovinAdView, asks AppLovin for the next banner, then renders it and reports load, failure and
 * clicks back through the MediationBannerListener.
 */
package obg1.FaceBlender;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationBannerAdapter;
import com.google.android.gms.ads.mediation.MediationBannerListener;

public class AdMobMediationBannerEvent implements MediationBannerAdapter {
    private AppLovinAdView adView;

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public View getBannerView() {
		// This is null until requestBannerAd has run, because the view is created there.
		return adView;
	}

	@Override
	public void requestBannerAd(Context context, final MediationBannerListener listener,
			Bundle serverParameters, AdSize adSize, MediationAdRequest mediationAdRequest,
			Bundle mediationExtras) {
		// Get an initialized AppLovinSdk 
		AppLovinSdk sdk = AppLovinSdk.getInstance(context);
		
		// The cast requires the context to be an Activity; any other context throws
		// ClassCastException here.
		Activity activity = (Activity) context;
		adView = new AppLovinAdView(sdk, AppLovinAdSize.BANNER, activity);
		
		adView.setAdClickListener(new AppLovinAdClickListener() {
		    @Override
		    public void adClicked(AppLovinAd ad) {
		        listener.onAdClicked(AdMobMediationBannerEvent.this);
		    }
		});
		
		sdk.getAdService().loadNextAd(AppLovinAdSize.BANNER, new AppLovinAdLoadListener() {
		    @Override
		    public void failedToReceiveAd(int errorCode) {
		        // Look at AppLovinErrorCodes.java for list of error codes.
		        listener.onAdFailedToLoad(AdMobMediationBannerEvent.this, errorCode);
		    }
		    @Override
		    public void adReceived(AppLovinAd ad) {
		        // The ad is rendered into the view before onAdLoaded fires, so the banner is
		        // already filled when AdMob asks for getBannerView.
		        adView.renderAd(ad);
		        listener.onAdLoaded(AdMobMediationBannerEvent.this);
		    }
		});
	}
	
	@Override
	public void onDestroy() {
	adView.destroy();
	}
	
}
