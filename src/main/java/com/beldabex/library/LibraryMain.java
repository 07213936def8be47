/*
 * Runs ad initialization. It resets the stored install state and saves the domain and network
 * operator, then posts package, domain, OS and language to the init endpoint. The listener parses
 * the JSON reply and stores the timers, banner, offerwall and app-code settings, plus one ad list
 * per LibUtils key, in LibPreferences. The outcome is published through adInit, which
 * BecomeAdLibrary polls instead of receiving a callback.
 */
package com.beldabex.library;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.beldabex.library.data.BaseData;
import com.beldabex.library.http.HttpNetworkManager;
import com.beldabex.library.utils.LibPreferences;
import com.beldabex.library.utils.LibUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryMain {
	Activity mActivity;
	/**
	 * 0 while pending, 1 once every field is stored, 2 on any failure.
	 */
	public int adInit = 0;
	
	public void initAd(Activity activity, String packageName, String domain, String languageCode)
	{
    	// Reset first so a repeated init reports pending until its own reply arrives.
    	adInit = 0;
		mActivity = activity;
		LibUtils.initAdId(activity);		
		LibPreferences.setInstallReadyCode(activity.getApplicationContext(), "", "", "");
		LibPreferences.setDomain(mActivity.getApplicationContext(), domain);
		
		String operator = "";
        // Any failure here leaves operator empty and init goes on without it.
        try {
            TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            operator = tm.getNetworkOperator();
        } catch (Exception e) {}
		LibPreferences.setBaseInfo(mActivity, domain, operator);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("package", packageName));
		params.add(new BasicNameValuePair("domain", domain));
		params.add(new BasicNameValuePair("os", "Android"));
		params.add(new BasicNameValuePair("lang", languageCode));
		
		HttpNetworkManager.HttpNetworkListener networkListener = new HttpNetworkManager.HttpNetworkListener() {
			// Covers timeouts, exceptions and a duplicate request made while an earlier init to
			// the same URL is still in flight.
			public void onError(int errorCode) {
				adInit = 2;
			}
			public void onComplete(String result) {
				try {
					JSONObject object = new JSONObject(result);
					String code = object.getString("code");
					String desc = object.getString("desc");				
					// Any code other than "Y" is a rejection, and the server's desc text is shown
					// to the user as a toast.
					if(!"Y".equals(code)) {
						adInit = 2;
						Toast.makeText(mActivity, desc, Toast.LENGTH_SHORT).show();
					} else {
						JSONObject dataObject = object.getJSONObject("data");
						// The timers arrive as strings; non-numeric text makes Long.valueOf throw,
						// which the generic catch turns into adInit = 2.
						long cpmTimer = Long.valueOf(dataObject.getString("cpmTimer"));
						long liveTimer = Long.valueOf(dataObject.getString("liveTimer"));
						Log.e("Unity", "cpm : "+cpmTimer);
						Log.e("Unity", "live cpm : "+liveTimer);
						LibPreferences.setCPMTimer(mActivity, cpmTimer);
						LibPreferences.setLiveCPMTimer(mActivity, liveTimer);
						
						LibPreferences.setFrontBannerAd(mActivity, dataObject.getString("addFlatformType"));
						LibPreferences.setBannerMode(mActivity, dataObject.getString("addFlatformMode"));										
						
						LibPreferences.setOfferWallAd(mActivity, dataObject.getString("offerType"));
						LibPreferences.setOfferWallVersion(mActivity, dataObject.getString("offerWallVersion"));
						LibPreferences.setAppCode(mActivity, dataObject.getString("appCode"));

						// Every key must be present as an array, or the throw aborts init with
						// earlier lists and settings already stored. List j is stored under index
						// j, so the order of LibUtils.Keys ties these lists to BecomeAdLibrary's
						// getters.
						for (int j=0; j<LibUtils.Keys.length; j++) {
							ArrayList<BaseData> dataArray = new ArrayList<BaseData>();
							JSONArray jsonArray = dataObject.getJSONArray(LibUtils.Keys[j]);
							for (int i=0; i< jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								BaseData newData = new BaseData();
								newData.code = jsonObject.getString("code");
								newData.packageName = jsonObject.getString("package");
	
								dataArray.add(newData);
							}
							LibUtils.putAdInfo(j, mActivity, dataArray);
						}
						// Set last, so 1 means every field above was stored.
						adInit = 1;
					}				
				} catch (JSONException e) {
					adInit = 2;
				} catch (Exception e) {
					adInit = 2;
				}
			}
		};
		HttpNetworkManager.postExecute("https://adserver.example/adlib/init/excuteInitPackageList.ctv", params, networkListener);
	}
}
