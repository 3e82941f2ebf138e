/*
 * Drives the app's list, main, settings and browser screens under Robolectric against controller
 * processes started by Phone.controller, which answer hello requests on UDP port 4002, print
 * reboot datagrams and serve HTTP. Discovery and timers run off the main thread, so each test
 * polls with until(), which idles the main looper between checks. deviceList, rows and opened are
 * the shared steps: reach the device list, read it as text, and check that the main screen went on
 * to the browser.
 */
package com.garvetec.control;

import static com.garvetec.control.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 1 and 12 with a stored system, and 3, 4, 5, 9 and 10 of shared/JOBS.md, against the
 * controller stand-in in stubs/, inside the test JVM's network namespace.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

	/**
	 * Ends the test's processes and screens, so the next test can bind port 4002 and finds no
	 * discovery still running.
	 */
	@After
	public void tearDown() throws Exception {
		close();
	}

	static ListActivity deviceList() throws Exception {
		MainActivity main = open(to(MainActivity.class));
		main.findViewById(R.id.buttonleft).performClick();
		return open(next(main));
	}

	static List<String> rows(ListActivity list) {
		ListView view = list.findViewById(R.id.devicelist);
		ListAdapter adapter = view.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, view);
			rows.add(((TextView) row.findViewById(R.id.recinfo1)).getText() + " " + ((TextView) row.findViewById(R.id.recinfo2)).getText());
		}
		return rows;
	}

	static String opened(MainActivity main) throws Exception {
		Intent browser = next(main);
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		return browser.getStringExtra("com.garvetec.control.selected.ip");
	}

	@Test
	public void searchListsEachControllerOnceUntilItFallsSilent() throws Exception {
		store("127.0.0.1", "100234.61");
		ListActivity list = deviceList();
		assertEquals("Searching, please wait…", text(list, R.id.listTitle));
		// Serial 10023425 with product 61 is expected as "Snr 100234.61". The second process has
		// no product, so 10030025 keeps its last two digits as 100300.25. Only the first, at the
		// stored address, is marked " - active".
		controller("snr=10023425", "product=61", "version=120");
		controller("snr=10030025", "name=Kitchen", "ip=127.0.0.2");
		Process kitchen = controllers.get(1);

		until(() -> rows(list).size() == 2, 8000);
		assertEquals("Select your system", text(list, R.id.listTitle));
		assertTrue(rows(list).contains("SC344v2 - active Snr 100234.61 (IP 127.0.0.1)"));
		assertTrue(rows(list).contains("Kitchen Snr 100300.25 (IP 127.0.0.2)"));
		// Rows must not grow while more hellos may arrive: each serial is listed once.
		Thread.sleep(2500);
		assertEquals(2, rows(list).size());

		// Once the Kitchen process is gone, its row must drop within 15 seconds while the other
		// row stays.
		kitchen.destroy();
		until(() -> rows(list).equals(List.of("SC344v2 - active Snr 100234.61 (IP 127.0.0.1)")), 15000);
	}

	@Test
	public void listReceivesHellosOnceAfterPauseAndResumeAndLetsGoOnStop() throws Exception {
		ListActivity list = deviceList();
		// The list is paused and resumed first, and a hello passed to it afterwards must give
		// exactly one row.
		screens.get(screens.size() - 1).pause().resume();
		list.gotNewServerHello("10023461", "127.0.0.9", "120", "SC344v2");
		until(() -> !rows(list).isEmpty(), 3000);
		assertEquals(List.of("SC344v2 Snr 100234.61 (IP 127.0.0.9)"), rows(list));

		screens.get(screens.size() - 1).pause().stop();
		until(() -> !list.clMCast.isAlive(), 3000);
		// Binding port 4002 anew throws if a socket still holds it without address reuse, so this
		// checks that the listener let go.
		new DatagramSocket(4002).close();
		assertEquals(0, shadowOf((WifiManager) list.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
	}

	@Test
	public void demoButtonShowsAfterFiveSecondsWithoutControllers() throws Exception {
		ListActivity list = deviceList();
		assertEquals(View.GONE, list.findViewById(R.id.usedemo).getVisibility());
		// The demo button is still hidden four seconds in and must be visible within three more.
		// With no controller answering, it and the empty-list hint appear at about five seconds.
		Thread.sleep(4000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, list.findViewById(R.id.usedemo).getVisibility());
		until(() -> list.findViewById(R.id.usedemo).getVisibility() == View.VISIBLE, 3000);
		assertEquals(View.VISIBLE, list.findViewById(R.id.emptyInfo).getVisibility());
	}

	@Test
	public void pickedControllerIsStoredAndOpened() throws Exception {
		ListActivity list = deviceList();
		// A second list is opened and stopped, and the first must still find the controller, so
		// stopping one list does not end another's discovery.
		deviceList();
		screens.get(screens.size() - 1).pause().stop();
		controller("snr=10023425", "product=61", "http=80");
		until(() -> rows(list).size() == 1, 8000);
		shadowOf((ListView) list.findViewById(R.id.devicelist)).performItemClick(0);
		MainActivity main = open(next(list));

		assertEquals("http://127.0.0.1", opened(main));
		assertEquals("127.0.0.1", stored().getString("selected.ip", null));
		assertEquals("100234.61", stored().getString("selected.snr", null));
	}

	@Test
	public void silentSystemIsReportedNotFound() throws Exception {
		// The selection comes only as intent extras and no controller runs, so the not-found text
		// must appear within 15 seconds.
		MainActivity main = open(to(MainActivity.class)
				.putExtra("com.garvetec.control.selected.ip", "127.0.0.1")
				.putExtra("com.garvetec.control.selected.snr", "100234.61"));
		until(() -> text(main, R.id.maininfo2).equals("Your system was not found\nSNR 100234.61 IP 127.0.0.1"), 15000);
	}

	@Test
	public void onlineDemoOpensDemoServer() throws Exception {
		controller("snr=10023425", "http=1080");
		ListActivity list = deviceList();
		list.findViewById(R.id.usedemo).performClick();
		MainActivity main = open(next(list));

		assertEquals("http://service.acme.example:1080", opened(main));
		assertEquals("online demo", stored().getString("selected.ip", null));
	}

	@Test
	public void launchAndLinkOpenStoredSystem() throws Exception {
		controller("snr=10023425", "http=80");
		store("127.0.0.1", "100234.61");
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.garvetec.control");
		assertEquals("http://127.0.0.1", opened(open(launch)));

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("garvetec://control"));
		// Phone.open needs a component, so the link is resolved against the manifest as Android
		// would do.
		link.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());
		assertEquals("http://127.0.0.1", opened(open(link)));
	}

	@Test
	public void reloadOpensStoredSystemWithCacheCleared() throws Exception {
		controller("snr=10023425", "http=80");
		SettingsActivity settings = ScreensTest.settings("127.0.0.1", "100234.61");
		settings.findViewById(R.id.setupReload).performClick();
		MainActivity main = open(next(settings));
		Intent browser = next(main);
		assertEquals("http://127.0.0.1", browser.getStringExtra("com.garvetec.control.selected.ip"));

		WebView web = open(browser).findViewById(R.id.browser);
		assertTrue(shadowOf(web).wasClearCacheCalled());
	}

	@Test
	public void restartSendsRebootDatagram() throws Exception {
		BufferedReader controller = controller("snr=10023425");
		SettingsActivity settings = ScreensTest.settings("127.0.0.1", "100234.61");
		settings.findViewById(R.id.setupRestart2).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// ready() may throw once the stream closes; that counts as not ready, and until() keeps
		// polling to its timeout.
		until(() -> { try { return controller.ready(); } catch (Exception e) { return false; } }, 5000);

		// The process echoes the datagram's first two bytes, the magic 103 and the reboot command
		// 49, and the sender's address. After a restart, the restart row is hidden.
		assertEquals("reboot 103,49 from 127.0.0.1", controller.readLine());
		assertEquals(View.GONE, settings.findViewById(R.id.setupRestart2).getVisibility());
	}

	@Test
	public void forwardedHellosAreReadAndOtherSerialTypesIgnored() throws Exception {
		controller("snr=10023455", "product=61");
		ListActivity list = deviceList();
		byte[] forwarded = {'S', 'F', 'K', 0, 'F', 'W', '4', 6, 127, 0, 0, 9, 0, 0,
				103, 40, 0, 0, 0, (byte) 0x98, (byte) 0xF2, 0x01, 3, 0, 1, 1, 0, 0, 0, 0, 61};
		try (DatagramSocket socket = new DatagramSocket()) {
			// sent again until the listener, started with the screen, has read it
			for (int i = 0; i < 10 && rows(list).isEmpty(); i++) {
				socket.send(new DatagramPacket(forwarded, forwarded.length, InetAddress.getByName("224.0.0.100"), 4002));
				Thread.sleep(500);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("SC344v2 Snr 100234.61 (IP 127.0.0.9)"), rows(list));
	}
}
