/*
 * Keeps the library's settings in one private SharedPreferences file: the ad awaiting install, the
 * base info for statistics, the CPM timers, the offerwall and app codes, and ad lists under
 * caller-chosen keys. Each write goes through commit, which stores synchronously, so a value can
 * be read as soon as its setter returns. Unset strings read as empty and unset timers read as 0.
 */
package com.beldabex.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LibPreferences {
	static final String PREF_NAME = "BecomeAdLibrary";

	static SharedPreferences getPref(Context context)
	{
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	static void putString(Context context, String key, String value)
	{
		getPref(context).edit().putString(key, value).commit();
	}

	static String getString(Context context, String key)
	{
		// The empty default lets callers such as the install receiver call equals on a value
		// without a null check.
		return getPref(context).getString(key, "");
	}

	// 설치 확인을 기다리는 광고 : code, package, stType
	public static void setInstallReadyCode(Context context, String code, String packageName, String stType)
	{
		// One editor and one commit write all three keys together, so a reader sees all three from
		// the same call.
		getPref(context).edit().putString("installCode", code).putString("installPackage", packageName)
			.putString("installStType", stType).commit();
	}

	public static String[] getInstallReadyCode(Context context)
	{
		// Before any setter runs, or after the receiver clears the entry, all three values are
		// empty strings.
		return new String[] {getString(context, "installCode"), getString(context, "installPackage"), getString(context, "installStType")};
	}

	public static void setDomain(Context context, String domain)
	{
		putString(context, "domain", domain);
	}

	/**
	 * The device id is not set here; LibUtils.initAdId stores it separately, and until then
	 * getBaseInfo gives an empty id.
	 */
	public static void setBaseInfo(Context context, String domain, String operator)
	{
		setDomain(context, domain);
		putString(context, "operator", operator);
	}

	// 통계에 보내는 값 : domain, operator, 기기 id
	public static String[] getBaseInfo(Context context)
	{
		return new String[] {getString(context, "domain"), getString(context, "operator"), getString(context, "adId")};
	}

	public static void setAdId(Context context, String adId)
	{
		putString(context, "adId", adId);
	}

	public static void setCPMTimer(Context context, long timer)
	{
		getPref(context).edit().putLong("cpmTimer", timer).commit();
	}

	public static long getCPMTimer(Context context)
	{
		return getPref(context).getLong("cpmTimer", 0);
	}

	public static void setLiveCPMTimer(Context context, long timer)
	{
		getPref(context).edit().putLong("liveTimer", timer).commit();
	}

	public static long getLiveCPMTimer(Context context)
	{
		return getPref(context).getLong("liveTimer", 0);
	}

	public static void setFrontBannerAd(Context context, String type)
	{
		putString(context, "addFlatformType", type);
	}

	public static void setBannerMode(Context context, String mode)
	{
		putString(context, "addFlatformMode", mode);
	}

	public static void setOfferWallAd(Context context, String offerType)
	{
		putString(context, "offerType", offerType);
	}

	public static String getOfferWallAd(Context context)
	{
		return getString(context, "offerType");
	}

	public static void setOfferWallVersion(Context context, String version)
	{
		putString(context, "offerWallVersion", version);
	}

	public static String getOfferWallVersion(Context context)
	{
		return getString(context, "offerWallVersion");
	}

	public static void setAppCode(Context context, String appCode)
	{
		putString(context, "appCode", appCode);
	}

	public static String getAppCode(Context context)
	{
		return getString(context, "appCode");
	}

	/**
	 * The key is chosen by the caller (LibUtils passes one of its Keys names), so these entries
	 * share the file with the fixed keys above and must not reuse their names.
	 */
	public static void setAdInfo(Context context, String key, String info)
	{
		putString(context, key, info);
	}

	// 첫 항목이 Unity에 넘기는 목록
	public static String[] getAdInfo(Context context, String key)
	{
		// The result is a one-element array; a key that was never set gives an array holding one
		// empty string.
		return new String[] {getString(context, key)};
	}
}
