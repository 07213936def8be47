/*
 * Runs BecomeAdLibrary under Robolectric against AdServer. Each test copies the example app's JSON
 * into a temp folder and sends the JVM's HTTPS traffic through the server's proxy port. Tests wait
 * for the init status or for the statistics the server recorded, then check stored values, toasts,
 * notifications, started intents and permission requests. waitFor idles the main looper between
 * polls so that callbacks posted to it get a chance to run.
 */
package com.beldabex.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.beldabex.library.http.HttpNetworkManager;
import com.beldabex.library.utils.LibPreferences;
import com.unity3d.player.UnityPlayer;

import adserver.AdServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BecomeAdLibraryTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	Activity activity;
	BecomeAdLibrary library = new BecomeAdLibrary();
	AdServer server;
	File appData;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before any library call so that the library's later calls in the test use this
		// activity.
		UnityPlayer.currentActivity = activity;
		// The list is static and shared by every test in the JVM, so it is emptied here; otherwise
		// counts would carry over from one test to the next.
		AdServer.statistics.clear();
		// the stand-in ad server, with the example app's data in a folder of this test's
		appData = new File(temp.getRoot(), "com.beldabex.library.json");
		Files.copy(new File("stubs/adserver/com.beldabex.library.json").toPath(), appData.toPath());
		// Passing port 0 lets the OS pick a free proxy port, which getPort reads back below.
		server = AdServer.start(0, temp.getRoot());
		// HTTPS calls the library makes go to this proxy, which tunnels them to AdServer rather
		// than out to the network.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void tearDown() throws IOException {
		server.stop();
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times, sleeping 20 ms each time (about 10 s plus looper work), before
		// the final assert fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Asserting again makes a timeout fail here instead of letting the test go on with a false
		// condition.
		assertTrue(done.getAsBoolean());
	}

	public static int closedPort() throws IOException {
		// Binds a free port and closes it on return, which gives a port that is unlikely to accept
		// a connection.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	void startLibrary() throws InterruptedException {
		library.startLibrary("google", "ko");
		// A status of 0 means init has not ended; the tests treat 1 as loaded and 2 as refused or
		// failed.
		waitFor(() -> library.getInitLibrary() != 0);
	}

	// the statistics that reached the ad server, once their calls have ended
	void waitForStatistics(int count) throws InterruptedException {
		// The count alone is not enough: the wait also needs an empty urlCache, taken to mean that
		// every call has ended, so a URL still in flight cannot get a repeat call refused.
		waitFor(() -> AdServer.statistics.size() == count && HttpNetworkManager.getInstance().urlCache.isEmpty());
	}

	void packageAdded(String packageName) throws InterruptedException {
		// Sends the PACKAGE_ADDED broadcast with a package: URI, which is the form the receiver
		// reads the name from.
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
		shadowOf(Looper.getMainLooper()).idle();
		// Idling, waiting and idling again gives work that the receiver starts time to finish and
		// post back before the test asserts.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startLibraryLoadsTheAdConfiguration() throws Exception {
		startLibrary();
		assertEquals(1, library.getInitLibrary());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// A successful load adds a RelativeLayout as the first child of the content view.
		assertTrue(content.getChildAt(0) instanceof RelativeLayout);
	}

	@Test
	public void gettersGiveWhatTheAdServerSent() throws Exception {
		startLibrary();
		assertEquals("AL01:com.example.alert", library.getAlertData());
		// Each list is stored as code:package pairs joined by commas, which is the format
		// LibUtils.putAdInfo writes.
		assertEquals("CP01:com.example.cpm,CP02:com.example.cpm2", library.getCPMData());
		assertEquals("", library.getLiveCPMData());
		assertEquals("AP01:com.example.apps", library.getAppsData());
		assertEquals("offerwall", library.getOfferwall());
		assertEquals("2", library.getOfferwallVersion());
		assertEquals("APP01", library.getAppCode());
		assertEquals(30, library.getCPMTimer());
		assertEquals(60, library.getLiveCPMTimer());
	}

	@Test
	public void refusedOrFailedInitGivesStatusTwo() throws Exception {
		// an app the server doesn't know: the server's desc as a toast
		appData.delete();
		startLibrary();
		assertEquals(2, library.getInitLibrary());
		// When the answer's code is N, the server's desc text is shown as a toast.
		assertEquals("등록되지 않은 앱입니다.", ShadowToast.getTextOfLatestToast());

		// an answer without one of the fields that initAd reads
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/adserver/com.beldabex.library.json").toPath()), StandardCharsets.UTF_8));
		data.remove("apps");
		Files.write(appData.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		// A new instance is needed because the old one still reports 2, which would let waitFor
		// return at once.
		library = new BecomeAdLibrary();
		startLibrary();
		assertEquals(2, library.getInitLibrary());

		// a server that can't be reached
		System.setProperty("https.proxyPort", String.valueOf(closedPort()));
		library = new BecomeAdLibrary();
		startLibrary();
		assertEquals(2, library.getInitLibrary());
	}

	@Test
	public void clickAndInstallReachTheAdServer() throws Exception {
		startLibrary();
		// appInstallReady sends a Click statistic and saves the code, package and stat type that
		// the receiver later matches.
		library.appInstallReady("A1", "com.example.other", "apps");
		waitForStatistics(1);
		// startsWith is used because the rest of the form (operator and adId) is not checked.
		assertTrue(AdServer.statistics.get(0).startsWith("package=com.beldabex.library&code=A1&type=Click&stType=apps&domain=google"));
		packageAdded("com.example.other");
		waitForStatistics(2);
		assertTrue(AdServer.statistics.get(1).startsWith("package=com.beldabex.library&code=A1&type=Install&stType=apps&domain=google"));
	}

	@Test
	public void otherPackageOrEndedLibrarySendsNothing() throws Exception {
		startLibrary();
		library.appInstallReady("A1", "com.example.other", "apps");
		waitForStatistics(1);
		packageAdded("com.example.another");
		assertEquals(1, AdServer.statistics.size());
		// The saved entry survives an install of a package that does not match it.
		assertEquals("com.example.other", LibPreferences.getInstallReadyCode(activity)[1]);

		library.endLibrary();
		// endLibrary clears the saved entry and unregisters the receiver, so a later matching
		// install sends nothing.
		assertEquals("", LibPreferences.getInstallReadyCode(activity)[1]);
		packageAdded("com.example.other");
		assertEquals(1, AdServer.statistics.size());
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void downloadNotificationIsShownUpdatedAndRemovedAtMax() throws Exception {
		startLibrary();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		library.showNotificationWithDownload("다운로드", 30, 100);
		library.showNotificationWithDownload("다운로드", 60, 100);
		// 1010 is the id that the download notification is looked up by.
		Notification notification = shadowOf(nm).getNotification(1010);
		assertEquals(60, notification.extras.getInt(Notification.EXTRA_PROGRESS));
		assertNotNull(notification.getSmallIcon());
		// A progress equal to the maximum removes the notification instead of showing it as full.
		library.showNotificationWithDownload("다운로드", 100, 100);
		assertNull(shadowOf(nm).getNotification(1010));

		library.showNotificationWithDownload("다운로드", 10, 100);
		library.hideNotificationWithDownload();
		assertNull(shadowOf(nm).getNotification(1010));
	}

	@Test
	public void kakaoStoryGetsTheImageOrAToast() throws Exception {
		startLibrary();
		library.sendKakaoStoryImage("shot.png");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.kakao.story", share.getPackage());
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

		// not installed: no activity takes the share
		shadowOf(activity.getApplication()).checkActivities(true);
		library.sendKakaoStoryImage("shot.png");
		assertEquals("카카오스토리가 설치되어 있지 않습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showToastShowsTheText() throws Exception {
		startLibrary();
		library.showToast("안녕하세요");
		assertEquals("안녕하세요", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void dpToPixelUsesTheDensity() throws Exception {
		startLibrary();
		// xhdpi has a density of 2, so 10 dp becomes 20 px.
		assertEquals(20, library.dpToPixel(10));
	}

	@Test
	public void permissionsAreCheckedAndRequested() {
		// This stays false until all three permissions are granted; two of the three still gives
		// false.
		assertFalse(library.checkPermission());
		library.requestPermission();
		assertArrayEquals(library.permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
		assertFalse(library.checkPermission());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(library.checkPermission());
	}
}
