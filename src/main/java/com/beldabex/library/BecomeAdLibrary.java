/*
 * Bridges a Unity-hosted activity to the ad library. startLibrary must run first: it captures the
 * current Unity activity as the context that most other methods use. On the UI thread it then adds
 * a full-screen layout, registers a receiver for package installs and starts ad initialization.
 * Callers then poll getInitLibrary for the init status and read the stored ad lists, offerwall
 * data, app code and timers back out of LibPreferences. Other methods drive a download-progress
 * notification, an image share intent, toasts and runtime permission checks, and posts UI work to
 * the activity's UI thread.
 */
package com.beldabex.library;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.beldabex.library.utils.LibPreferences;
import com.beldabex.library.utils.LibUtils;
import com.unity3d.player.UnityPlayer;

public class BecomeAdLibrary {
	Context mContext;
	LibraryMain mBecomeLibrary;
	/**
	 * Created up front so the same instance registered in startLibrary is the one unregistered in
	 * endLibrary.
	 */
	InstallConfirmReceiver mPackageReceiver = new InstallConfirmReceiver();
	RelativeLayout mMainLayout = null;
	enum BANNER {Main, InGame, Hide}
	BANNER mBannerState = BANNER.Hide;
	/**
	 * Shared between the show and hide methods; null means no download notification is active, and
	 * the next show builds a fresh builder.
	 */
	NotificationCompat.Builder mNotificationBuilder = null;
	
	/**
	 * Posts or updates one ongoing notification under the fixed id 1010, building it once and
	 * reusing it across calls; a call with (title, 100, 100) draws a full bar, then cancels the
	 * notification and drops the builder at once.
	 */
	public void showNotificationWithDownload(String title, int progress, int max)
	{
		if (mNotificationBuilder == null) {
			mNotificationBuilder = new NotificationCompat.Builder(mContext.getApplicationContext());
			mNotificationBuilder.setAutoCancel(false);
			// Looks the small icon up by name at runtime, so the host app is expected to ship a
			// drawable named app_icon.
			int resId = mContext.getApplicationContext().getResources().getIdentifier("app_icon", "drawable", mContext.getPackageName());
			mNotificationBuilder.setSmallIcon(resId);
		} 

        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationBuilder.setContentTitle(title);
        // The body text is a fixed Korean message; only the title changes between calls.
        mNotificationBuilder.setContentText("게임에 필요한 리소스를 다운로드 중입니다...");
        // setProgress takes max before progress; false keeps the bar determinate.
        mNotificationBuilder.setProgress(max, progress, false);
        nm.notify(1010, mNotificationBuilder.build());

		// The >= test also ends the notification when progress overshoots max.
		if (progress >= max) {
			nm.cancel(1010);
			mNotificationBuilder = null;
		}
	}
	
	/**
	 * Cancels the same id 1010 early; does nothing when no builder exists, i.e. nothing was shown
	 * since the last finish or hide.
	 */
	public void hideNotificationWithDownload()
	{
		if (mNotificationBuilder != null) {
			NotificationManager notificationManager 
				= (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(1010);
			mNotificationBuilder = null;
		}
	}
	
	public void startLibrary(final String domain, final String languageCode)
	{
		mContext = UnityPlayer.currentActivity;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				// The empty layout is laid over the Unity view as a full-screen container.
				mMainLayout = new RelativeLayout(mContext);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, 
						RelativeLayout.LayoutParams.MATCH_PARENT);
				
				mMainLayout.setLayoutParams(params);
				UnityPlayer.currentActivity.addContentView(mMainLayout, params);
				IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
				// ACTION_PACKAGE_ADDED broadcasts carry package: URIs, so without this data scheme
				// the filter would match none of them.
				filter.addDataScheme("package");
				mContext.registerReceiver(mPackageReceiver, filter);
				// mBecomeLibrary is set only inside this posted runnable, so getInitLibrary
				// returns 0 until the UI thread has run it.
				mBecomeLibrary = new LibraryMain();
				mBecomeLibrary.initAd(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName(), domain, languageCode);				
			}
		});
	}

	public void endLibrary()
	{
		mContext.unregisterReceiver(mPackageReceiver);
		// Resets the install-ready record to empty strings, the same reset initAd performs when it
		// starts.
		LibPreferences.setInstallReadyCode(mContext, "", "", "");
	}
	
	/**
	 * 0 while init has not started or is pending, 1 after a successful parse, 2 after a network,
	 * server or parse failure, as LibraryMain sets adInit.
	 */
	public int getInitLibrary()
	{
		if (mBecomeLibrary == null) {
			return 0;
		}
		else {
			return mBecomeLibrary.adInit;
		}
	}
	
	public String getAlertData()
	{
		// Keys[0] to Keys[3] match the four ad lists LibraryMain stores through putAdInfo by
		// index; each getter returns element 0 of what getAdInfo returns.
		return LibPreferences.getAdInfo(mContext, LibUtils.Keys[0])[0];
	}
	
	public String getCPMData()
	{
		return LibPreferences.getAdInfo(mContext, LibUtils.Keys[1])[0];
	}
	
	public String getLiveCPMData()
	{
		return LibPreferences.getAdInfo(mContext, LibUtils.Keys[2])[0];
	}
	
	public String getAppsData()
	{
		return LibPreferences.getAdInfo(mContext, LibUtils.Keys[3])[0];
	}
	
	public String getOfferwall()
	{
		return LibPreferences.getOfferWallAd(mContext);
	}
	
	public String getOfferwallVersion()
	{
		return LibPreferences.getOfferWallVersion(mContext);
	}
	
	public String getAppCode()
	{
		return LibPreferences.getAppCode(mContext);
	}
	
	public long getCPMTimer()
	{
		return LibPreferences.getCPMTimer(mContext);
	}
	
	public long getLiveCPMTimer()
	{
		return LibPreferences.getLiveCPMTimer(mContext);
	}
	
	/**
	 * Stores which app was clicked (code, package, type), then reports a Click statistic, both on
	 * the UI thread in that order.
	 */
	public void appInstallReady(final String code, final String packageName, final String stType)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				LibPreferences.setInstallReadyCode(mContext, code, packageName, stType);
				Statistics.doStatistics(mContext, code, "Click", stType);
			}
		});
	}
	
	public int dpToPixel(int dp) {
    	Resources r = mContext.getResources();
    	// applyDimension multiplies dp by the display density and the cast truncates: 10 dp at
    	// density 1.5 gives 15, while 3 dp gives 4.5, which becomes 4.
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}
	
	public void sendKakaoStoryImage(final String filePath)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
			try {
		        // The timestamped name is used only as the media row's title.
		        String fileName = System.currentTimeMillis() + ".png";
		        // filePath is taken relative to the camera folder; that path becomes the row's
		        // DATA column.
		        String path = "sdcard/DCIM/Camera/" + filePath;

		        ContentValues values = new ContentValues();
		        values.put(MediaStore.Images.Media.TITLE, fileName);
		        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		        values.put(MediaStore.MediaColumns.DATA, path);
		        
		        ContentResolver contentResolver = mContext.getContentResolver();

		        Uri theContentUri = contentResolver.insert(
		                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		        Intent share = new Intent(Intent.ACTION_SEND);
		        share.setType("image/*");
		        share.putExtra(Intent.EXTRA_STREAM , theContentUri);
		        // Limiting the intent to one package makes startActivity throw when that app is
		        // absent, which lands in the catch and shows the not-installed toast.
		        share.setPackage("com.kakao.story");
		        UnityPlayer.currentActivity.startActivity(share);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, "카카오스토리가 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
			}
			}
		});
	}	
	
	public void showToast(final String toastMent)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				Toast.makeText(mContext, toastMent, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
	
	/**
	 * Checked together by checkPermission and requested together by requestPermission.
	 */
	String[] permissions = {
	        Manifest.permission.GET_ACCOUNTS,
	        Manifest.permission.READ_PHONE_STATE,
	        Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * True only when all three permissions are granted; the loop stops at the first one that is
	 * not.
	 */
	public boolean checkPermission() {
	    boolean isChecked = true;
	    for (int i = 0; i < permissions.length; i++) {
	        int result = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permissions[i]);
	        if (result != PackageManager.PERMISSION_GRANTED) {
	            isChecked = false;
	            break;
	        }
	    }
	    return isChecked;
	}

	public void requestPermission() {
	    // Results arrive in the activity's onRequestPermissionsResult, not through this method.
	    ActivityCompat.requestPermissions(
	    		UnityPlayer.currentActivity,
	            permissions,
	            0);  // Any number
	}
}
