/*
 * Builds a form from the host app's package, the ad code, the event type and the stat type, plus
 * the saved domain, operator and device id, then posts it with postExecute to the statistics
 * endpoint. The listener only logs the server's answer or error code, so the caller gets no result
 * back.
 */
package com.beldabex.library;

import android.content.Context;
import android.util.Log;

import com.beldabex.library.http.HttpNetworkManager;
import com.beldabex.library.utils.LibPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Statistics {
	// 광고 클릭, 설치 통계 전송
	public static void doStatistics(Context context, String code, String type, String stType)
	{
		// The order is domain, operator, device id, and any value never stored comes back as an
		// empty string.
		String[] baseInfo = LibPreferences.getBaseInfo(context);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("package", context.getPackageName()));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("stType", stType));
		params.add(new BasicNameValuePair("domain", baseInfo[0]));
		params.add(new BasicNameValuePair("operator", baseInfo[1]));
		params.add(new BasicNameValuePair("adId", baseInfo[2]));

		HttpNetworkManager.postExecute("https://adserver.example/adlib/statistics/excuteStatistics.ctv", params, new HttpNetworkManager.HttpNetworkListener() {
			public void onError(int errorCode) {
				Log.e("Unity", "statistics error : "+errorCode);
			}
			public void onComplete(String result) {
				Log.e("Unity", "statistics : "+result);
			}
		});
	}
}
