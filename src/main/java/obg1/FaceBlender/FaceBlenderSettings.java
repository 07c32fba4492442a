/*
 * Detects the first launch of each installed version by comparing the app's versionCode with the
 * one stored in default shared preferences. The constructor reads the current versionCode, and
 * isFirstRun compares it with the saved value and then records it.
 */
package obg1.FaceBlender;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class FaceBlenderSettings {
    
	private SharedPreferences m_Settings = null;
	private SharedPreferences.Editor m_SettingsEditor = null;
	private int m_VersionCode = 0;
	
	public FaceBlenderSettings(Activity context)
	{		
		m_Settings = PreferenceManager.getDefaultSharedPreferences(context.getBaseContext());		
		m_SettingsEditor = m_Settings.edit();
		
		// get current version code
		PackageManager pm = context.getPackageManager(); 
		try {			
			PackageInfo pi = pm.getPackageInfo(R.class.getPackage().getName(), 0);
			// If the lookup throws NameNotFoundException, the code stays 0.
			m_VersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}		
	}
	
	public int getVersionCode()
	{
		return m_VersionCode;
	}
	
	/**
	 * The current code is written on every call, so only the first call after an update returns
	 * true. Example: saved 3, current 4 gives true, and a second call then gives false. A fresh
	 * install with a failed version lookup compares 0 with 0 and gives false.
	 */
	public boolean isFirstRun()
	{
		// get app version from previous run
		int savedVersion = m_Settings.getInt("versionCode", 0);
		// save current version and return true if it differs from the saved version
		m_SettingsEditor.putInt("versionCode",m_VersionCode);
		saveSettings();
		return savedVersion != m_VersionCode;
	}
	
	private void saveSettings()
	{		
		m_SettingsEditor.commit();
	   
	}
	
	
}
