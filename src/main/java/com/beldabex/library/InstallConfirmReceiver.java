/*
 * On a package broadcast, compares the package name with the one saved as awaiting install and, on
 * a match, posts an Install statistic with the saved code and stat type.
 */
package com.beldabex.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldabex.library.utils.LibPreferences;

public class InstallConfirmReceiver extends BroadcastReceiver {
	// 클릭한 광고의 앱이 설치되면 설치 통계 전송
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String[] ready = LibPreferences.getInstallReadyCode(context);
		if (ready[1].equals(intent.getData().getSchemeSpecificPart())) {
			Statistics.doStatistics(context, ready[0], "Install", ready[2]);
			// Blanking all three saved values keeps a later broadcast for the same package from
			// counting a second time.
			LibPreferences.setInstallReadyCode(context, "", "", "");
		}
	}
}
