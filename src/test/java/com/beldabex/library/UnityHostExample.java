/*
 * Starts the library the way a host game would, taking the domain and lang from system properties
 * (google and ko by default). It waits for init to end, then prints the status and each value the
 * getters hand over.
 */
package com.beldabex.library;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Plays Unity's part, which can't run here: the game's activity starts the library and reads what it hands over.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws InterruptedException {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		BecomeAdLibrary library = new BecomeAdLibrary();
		library.startLibrary(System.getProperty("domain", "google"), System.getProperty("lang", "ko"));
		// Uses the test's polling, which fails after about 10 s if the status never leaves 0;
		// nothing checks the printed values, so a status of 2 still prints.
		BecomeAdLibraryTest.waitFor(() -> library.getInitLibrary() != 0);
		System.out.println("status : " + library.getInitLibrary());
		System.out.println("alert : " + library.getAlertData());
		System.out.println("cpm : " + library.getCPMData());
		System.out.println("live cpm : " + library.getLiveCPMData());
		System.out.println("apps : " + library.getAppsData());
		System.out.println("offerwall : " + library.getOfferwall() + ", version " + library.getOfferwallVersion());
		System.out.println("app code : " + library.getAppCode());
		System.out.println("timers : cpm " + library.getCPMTimer() + ", live cpm " + library.getLiveCPMTimer());
	}
}
