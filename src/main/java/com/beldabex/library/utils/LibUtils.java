package com.beldabex.library.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.beldabex.library.data.BaseData;

import java.util.ArrayList;

public class LibUtils {
	// 서버 응답 data 안의 광고 목록 이름 : alert, CPM, live CPM, apps
	public static final String[] Keys = {"alert", "cpm", "liveCpm", "apps"};

	// 통계에 쓰는 기기 id 저장
	public static void initAdId(Activity activity)
	{
		String adId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		LibPreferences.setAdId(activity, adId);
	}

	// 광고 목록을 "code:package,code:package" 형태로 저장
	public static void putAdInfo(int index, Context context, ArrayList<BaseData> dataArray)
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<dataArray.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(dataArray.get(i).code).append(":").append(dataArray.get(i).packageName);
		}
		LibPreferences.setAdInfo(context, Keys[index], sb.toString());
	}
}
