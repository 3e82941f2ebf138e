/*
 * Checks the main, settings, browser and list-item behaviour that needs no controller process,
 * driving each screen through Phone and reading its views. Preferences written by store() decide
 * what the main and settings screens show. Clicks are followed with next() and open(), so each
 * step runs in the screen the app actually starts. settings() is shared with ControllerTest, and
 * tearDown closes every screen opened.
 */
package com.garvetec.control;

import static com.garvetec.control.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1, 2, 6, 7, 8 and 11 of shared/JOBS.md, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@After
	public void tearDown() throws Exception {
		close();
	}

	/**
	 * Makes the ConnectivityManager shadow report a connected active network of the given type,
	 * which the main screen reads for its Wi-Fi alert.
	 */
	static void activeNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void firstLaunchShowsNoSystemAndChecksWifi() throws Exception {
		activeNetwork(ConnectivityManager.TYPE_MOBILE);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.garvetec.control");
		MainActivity main = open(launch);

		// The first launch stores a generated serial of its own: a 9, six digits, then 55.
		assertTrue(stored().getString("own.snr", "").matches("9\\d{6}55"));
		assertEquals("No system selected", text(main, R.id.maininfo1));
		assertEquals("Please touch \"Devices\" to select your system.", text(main, R.id.maininfo2));
		assertEquals("\nFor more information visit\nservice.acme.example", text(main, R.id.maininfo3));
		assertEquals(View.GONE, main.findViewById(R.id.controlsystem).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.buttonright).getVisibility());
		assertEquals("Acme App V1.2.0", text(main, R.id.maininfov));
		// The alert is set after launch, so it is polled. Switching the active network to Wi-Fi
		// below must clear it within three seconds.
		until(() -> text(main, R.id.mainalert).equals("Wi-Fi is disabled"), 3000);

		activeNetwork(ConnectivityManager.TYPE_WIFI);
		until(() -> text(main, R.id.mainalert).isEmpty(), 3000);
	}

	@Test
	public void backFromBrowserShowsStoredSystem() throws Exception {
		store("127.0.0.1", "100234.61");
		BrowserActivity browser = open(to(BrowserActivity.class));
		browser.findViewById(R.id.browserback).performClick();
		MainActivity main = open(next(browser));

		assertEquals("Infos about your system:", text(main, R.id.maininfo1));
		assertEquals("The SNR is 100234.61", text(main, R.id.maininfo2));
		assertEquals("The IP is 127.0.0.1", text(main, R.id.maininfo3));
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonright).getVisibility());
		// The control button restarts the main screen with the stored address and serial as
		// extras, the same form silentSystemIsReportedNotFound uses.
		main.findViewById(R.id.controlsystem).performClick();
		Intent control = next(main);
		assertEquals(MainActivity.class.getName(), control.getComponent().getClassName());
		assertEquals("127.0.0.1", control.getStringExtra("com.garvetec.control.selected.ip"));
		assertEquals("100234.61", control.getStringExtra("com.garvetec.control.selected.snr"));

		// With "online demo" stored in place of an address, the main screen describes the demo
		// instead.
		store("online demo", "1001274.50");
		MainActivity demo = open(to(MainActivity.class));
		assertEquals("You are using the online demo", text(demo, R.id.maininfo2));
		assertEquals("from service.acme.example.", text(demo, R.id.maininfo3));
	}

	/**
	 * Stores the selection, opens the main screen and follows its settings button to the screen it
	 * starts; ControllerTest uses it too.
	 */
	static SettingsActivity settings(String ip, String snr) throws Exception {
		store(ip, snr);
		MainActivity main = open(to(MainActivity.class));
		main.findViewById(R.id.buttonsettings).performClick();
		return open(next(main));
	}

	@Test
	public void networkInfoOpensHelpPageWithoutStoringIt() throws Exception {
		SettingsActivity settings = settings("127.0.0.1", "100234.61");
		settings.findViewById(R.id.setupNetworkInfo).performClick();
		MainActivity main = open(next(settings));
		Intent help = next(main);

		assertEquals(BrowserActivity.class.getName(), help.getComponent().getClassName());
		// The help page travels in the address extra but is never stored, so the saved selection
		// keeps 127.0.0.1.
		assertEquals("file:///android_asset/help.html", help.getStringExtra("com.garvetec.control.selected.ip"));
		assertEquals("127.0.0.1", stored().getString("selected.ip", null));
		BrowserActivity browser = open(help);
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) browser.findViewById(R.id.browser)).getLastLoadedUrl());
	}

	@Test
	public void settingsShowsStoredSystemAndAppliesTypedIp() throws Exception {
		SettingsActivity settings = settings("127.0.0.1", "100234.61");
		EditText ip = settings.findViewById(R.id.setupIP);
		assertEquals("127.0.0.1", ip.getText().toString());
		assertEquals("100234.61", text(settings, R.id.setupSerial));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.setupSerialRow).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.setupApplyRow).getVisibility());

		// Typing an address that differs from the stored one shows the apply row and hides the
		// hint. Applying sends the new address with an empty serial, which opening the intent then
		// stores.
		ip.setText("127.0.0.2");
		assertEquals(View.VISIBLE, settings.findViewById(R.id.setupApplyRow).getVisibility());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.enterInfo).getVisibility());
		settings.findViewById(R.id.setupApply).performClick();
		Intent apply = next(settings);
		assertEquals("127.0.0.2", apply.getStringExtra("com.garvetec.control.selected.ip"));
		assertEquals("", apply.getStringExtra("com.garvetec.control.selected.snr"));
		open(apply);
		assertEquals("127.0.0.2", stored().getString("selected.ip", null));
		assertEquals("", stored().getString("selected.snr", null));
	}

	@Test
	public void settingsRowsFollowTheSelection() throws Exception {
		// Visibility follows the stored address. With nothing stored, remove, restart, spacer and
		// serial rows are hidden. The demo offers remove but no restart. A device address without
		// a serial offers restart and hides the serial row.
		SettingsActivity none = settings("", "");
		assertEquals(View.GONE, none.findViewById(R.id.setupRemove).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.setupRestart2).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.setupSpacer2).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.setupSerialRow).getVisibility());

		SettingsActivity demo = settings("online demo", "1001274.50");
		assertEquals(View.VISIBLE, demo.findViewById(R.id.setupRemove).getVisibility());
		assertEquals(View.GONE, demo.findViewById(R.id.setupRestart2).getVisibility());

		SettingsActivity device = settings("127.0.0.1", "");
		assertEquals(View.VISIBLE, device.findViewById(R.id.setupRestart2).getVisibility());
		assertEquals(View.GONE, device.findViewById(R.id.setupSerialRow).getVisibility());
	}

	@Test
	public void restartIsRefusedForNonAddresses() throws Exception {
		for (String ip : new String[] {"", "network info", "online demo"}) {
			Intent intent = to(SettingsActivity.class)
					.putExtra("com.garvetec.control.selected.ip", ip)
					.putExtra("com.garvetec.control.selected.snr", "");
			SettingsActivity settings = open(intent);
			// Called with a null view for each non-address; no confirmation dialog may be built,
			// and the address names the failing case.
			settings.restartCurrent(null);
			assertNull(ip, ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void removeClearsTheSelection() throws Exception {
		SettingsActivity settings = settings("127.0.0.1", "100234.61");
		settings.findViewById(R.id.setupRemove).performClick();
		MainActivity main = open(next(settings));

		assertEquals("", stored().getString("selected.ip", null));
		assertEquals("No system selected", text(main, R.id.maininfo1));
	}

	@Test
	public void browserShowsPageAfterLoadAndRoutesLinks() throws Exception {
		BrowserActivity browser = open(to(BrowserActivity.class).putExtra("com.garvetec.control.selected.ip", "http://127.0.0.1"));
		WebView web = browser.findViewById(R.id.browser);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://127.0.0.1", shadow.getLastLoadedUrl());
		// Setup loads the URL and reloads it once. The WebView stays invisible until the client
		// reports the page finished.
		assertEquals(1, shadow.getReloadInvocations());
		assertEquals(View.INVISIBLE, web.getVisibility());
		shadow.getWebViewClient().onPageFinished(web, "http://127.0.0.1/");
		until(() -> web.getVisibility() == View.VISIBLE, 3000);

		// The client takes over links it routes elsewhere. A custom-scheme link starts an activity
		// for its bare scheme, and an app-store web link starts a market details intent.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "spotify:track:1"));
		assertEquals(Uri.parse("spotify:"), shadowOf(browser).getNextStartedActivity().getData());
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://itunes.apple.com/en/app/spotify/id324684580?mt=8"));
		assertEquals(Uri.parse("market://details?id=com.spotify.music"), shadowOf(browser).getNextStartedActivity().getData());
		// An ordinary page on the device stays in the WebView and starts nothing.
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/page"));
		assertNull(shadowOf(browser).getNextStartedActivity());

		browser.findViewById(R.id.browserback).performClick();
		assertEquals(MainActivity.class.getName(), next(browser).getComponent().getClassName());
	}

	@Test
	public void itemSplitsRecordAtSnr() {
		Item item = new Item("AudioBox P150 Snr 100235.62 (IP 127.0.0.1)");
		assertEquals("AudioBox P150", item.getInfo1());
		assertEquals("Snr 100235.62 (IP 127.0.0.1)", item.getInfo2());
		assertEquals("127.0.0.1", item.getIP(item.getInfo2()));
		// The address is read after "(IP " even when the closing bracket is missing.
		assertEquals("127.0.0.1", item.getIP("Snr 1 (IP 127.0.0.1"));
	}
}
