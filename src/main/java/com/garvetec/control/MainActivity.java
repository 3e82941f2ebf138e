/*
 * Start screen that either forwards to a browser activity for a stored or passed-in system address
 * or shows what is stored and polls Wi-Fi state. onCreate reads intent extras and activity-private
 * preferences, then calls showBrowser, which probes the address on a background thread and hands
 * over to showBrowserNow or showConnectFailure on the UI thread. tClStartingBrowser is nonzero
 * only while such a probe is pending, and the delayed "opening" message, showStoredInfos and both
 * outcome methods all check or reset it. When no browser is started, a repeating timer started in
 * onCreate and onResume and cancelled in onPause, onStop and onDestroy refreshes the Wi-Fi warning
 * every two seconds.
 */
package com.garvetec.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
{
	/**
	 * Appended as the last two decimal digits of the generated own SNR in provideOwnSerialNumber.
	 */
	final int ADAPTERTYPE_SNR_ANDROID = 55;    // last two digits of the app's own SNR

	Timer   clTimer                = null;
	TextView info1                  = null;
	TextView info2                  = null;
	TextView info3                  = null;
	TextView info4                  = null;
	TextView infov                  = null;

	Button controlButton  = null;
	Button controlRight           = null;
	/**
	 * Holds the start time of showBrowser while its probe runs, and 0 otherwise; the delayed
	 * "opening" text only shows while it is nonzero.
	 */
	long   tClStartingBrowser = 0;
	/**
	 * Set in onCreate for a "reload" command and forwarded by showBrowserNow as "1" or "0".
	 */
	boolean bClReload = false;

	/**
	 * Both fields are read later by the timer callback and the background thread, after
	 * showBrowser's local ip has been rewritten.
	 */
	String clShowIPParmRaw; // ip as given as parm
	String clShowIPParmTrans; // ip with prefix

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		this.getSupportActionBar().hide();

		// Runs first so that own.snr exists before showDeviceList passes it on.
		provideOwnSerialNumber();

		tClStartingBrowser = 0;
		info1        = findViewById(R.id.maininfo1  );
		info2        = findViewById(R.id.maininfo2  );
		info3        = findViewById(R.id.maininfo3  );
		info4        = findViewById(R.id.maininfo4  );
		infov        = findViewById(R.id.maininfov  );
		controlButton= findViewById(R.id.controlsystem        );
		controlRight = findViewById(R.id.buttonright);

		// called from intent, ex.: with btn
		Intent oIntent = getIntent();

		String  sData       = "" + oIntent.getData();
		System.out.println("main: intent data : "+sData);

		String  clInfo      = ""+oIntent;
		String  selip       = oIntent.getStringExtra("com.garvetec.control.selected.ip");
		String  selsnr      = oIntent.getStringExtra("com.garvetec.control.selected.snr");
		String  parmcmd     = oIntent.getStringExtra("com.garvetec.control.command");
		System.out.println("parm.selip="+selip+" parm.cmd="+parmcmd);

		// Clears the stored selection before anything below reads it, so a launcher start then
		// finds an empty IP and shows the "no system selected" texts.
		if(parmcmd != null && parmcmd.equals("removecurrent"))
		{
			System.out.println("removing current selection");
			saveSelectedIP("", "");
		}

		boolean bDoneShowBrowser = false;
		bClReload = false;
		if(parmcmd != null && parmcmd.equals("reload"))
		{
			System.out.println("main: reload visu");
			bClReload = true; // need to show server site
		}

		if(selip != null)
		{
			System.out.println("### main set ip: "+selip+" snr: "+selsnr+" ###");
			// The help page pseudo-address is shown but never stored as the selected system.
			if(!selip.equals("network info"))
				saveSelectedIP(selip, selsnr);

			showBrowser(selip);
			bDoneShowBrowser = true;
		}
		else
		{
			// called empty

			// upon intent with parms intent is electedip, ...
			// upon plain start on smartphone intent is "android.intent.action.MAIN" "....LAUNCHER"

			if(clInfo.contains("android.intent.category.LAUNCHER")
				||
				bClReload
				||
				sData.equals("garvetec://control")
				)
			{
				selip =  this.getSelectedIP();

				System.out.println("### startup: have selected ip: '" + selip + "'");
				if (selip != null && !selip.equals("")) {
					showBrowser(selip);
					bDoneShowBrowser = true;
				}
			}
			else
			{
				System.out.println("main intent is: "+oIntent+"sdata="+sData);
			}
		}

		// Only the info screen needs the labels and the Wi-Fi polling; startTimer is also called
		// by onResume, and its null guard keeps this to a single timer.
		if(bDoneShowBrowser == false)
		{
			showStoredInfos();
			infov.setText("Acme App V"+"1.2.0");
			startTimer();
		}
	}


	public void showDeviceList(View v)
	{
		Intent oIntent = new Intent(this, ListActivity.class);
		oIntent.putExtra("com.garvetec.control.selected.ip" , this.getSelectedIP());
		oIntent.putExtra("com.garvetec.control.own.snr" , this.getOwnSNR());
		startActivity(oIntent);
	}

	public void showSettings(View v)
	{
		Intent oIntent = new Intent(this, SettingsActivity.class);
		oIntent.putExtra("com.garvetec.control.selected.ip" , this.getSelectedIP());
		oIntent.putExtra("com.garvetec.control.selected.snr", this.getSelectedSNR());
		startActivity(oIntent);
	}

	// loads the given url line by line
	// returns null on error (either timeout or other reasons that probably lead to timeout like host unknown
	public List<String> loadFromWeb(String ip)
	{
		List<String> mylist = new ArrayList<String>();

		System.out.println("show.browser.2 "+ip);
		try
		{
			URL url = new URL(ip);
			URLConnection connection = url.openConnection();
			// Connecting and each read are limited to 10 seconds.
			connection.setConnectTimeout(10*1000);
			connection.setReadTimeout(10*1000);

			final InputStream inputStream = connection.getInputStream();
			final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null)
			{
				mylist.add(line);
			}
			inputStream.close();

			System.out.println("loaded " + mylist.size() + " lines.");
		}
		catch (Exception e)
		{
			System.out.println("error: " + e);
			// Any failure, including a bad URL or unknown host, yields null instead of a partial
			// list.
			return null;
		}
		return mylist;
	}

	public void showBrowser(String ip)
	{
		tClStartingBrowser = System.currentTimeMillis();

		clShowIPParmRaw = ip;

		System.out.println("show.browser.0 "+ip);

		if(ip.equals("online demo"))
			ip = "service.acme.example"+":"+"1080";

		if(ip.equals("network info"))
		{
			ip = "file:///android_asset/help.html";
		}

		if(!ip.startsWith("file:"))
			ip = "http://" + ip;

		System.out.println("show.browser.1 "+ip);

		clShowIPParmTrans = ip;

		// Local assets need no reachability probe, so the browser opens at once.
		if(clShowIPParmTrans.startsWith("file://"))
			showBrowserNow(clShowIPParmTrans);
		else
		{
			Timer msgTimer = new Timer();
			msgTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// showBrowserNow and showConnectFailure reset the start time to 0, so
							// if the probe finishes within the 2000 ms delay this text is skipped
							// and cannot overwrite the result.
							if(tClStartingBrowser > 0)
							{
								info1.setText("");
								info2.setText(getString(R.string.opening)+": "+clShowIPParmRaw);
								info3.setText(getString(R.string.pleasewait));
								info4.setText("");
							}
						}
					});
				}
			},2000); // display opening after nn ms to do not delay short waits


			new Thread(new Runnable()
			{
				public void run()
				{
					// The probe runs off the UI thread; the views may only be changed from the
					// runOnUiThread callback below.
					List<String> mylist = loadFromWeb(clShowIPParmTrans);

					if (mylist != null)
						System.out.println("show.browser.3 ok");
					else
						System.out.println("show.browser.3 failed");

					// be async on mainthread
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							if(mylist == null)
								showConnectFailure(clShowIPParmRaw);
							else
								showBrowserNow(clShowIPParmTrans);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * With no stored SNR the text reads "it" in place of "SNR <number>" before the IP.
	 */
	void showConnectFailure(String ip)
	{
		final String SELSNR = getSelectedSNR();
		String ssnr = "it";
		if(!SELSNR.equals(""))
			ssnr = "SNR "+SELSNR;

		info1.setText("");
		info2.setText(getString(R.string.sysnotfound)
			+"\n"+ssnr+" IP "+ip);
		info3.setText(R.string.switchedon);
		info4.setText(getString(R.string.formoreinfosvisit)+"\n"+"service.acme.example");

		// Ends the pending state so the delayed "opening" text does not replace this failure
		// message.
		tClStartingBrowser = 0;
	}

	void showBrowserNow(String ip)
	{
		Intent oIntent = new Intent(this, BrowserActivity.class);
		oIntent.putExtra("com.garvetec.control.selected.ip", ip);
		oIntent.putExtra("com.garvetec.control.reload", bClReload ? "1":"0");

		startActivity(oIntent);

		tClStartingBrowser = 0;
	}


	@Override
	protected void onPause()
	{
		System.out.println("MAIN.onPause");

		super.onPause();

		stopTimer();
	}

	@Override
	protected void onStop() // not guaranteed to get this call but mostly
	{
		System.out.println("MAIN.onStop");

		super.onStop();

		stopTimer();
	}

	@Override
	protected void onDestroy()
	{
		System.out.println("MAIN.onDestroy");

		super.onDestroy();

		stopTimer();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		System.out.println("MAIN.resume");

		startTimer();
	}

	/**
	 * Does nothing if a timer already exists; the first run is immediate and then every 2000 ms,
	 * with the view work posted to the UI thread because TimerTask runs on the timer's own thread.
	 */
	void startTimer()
	{
		if(clTimer      != null)
			return;

		clTimer = new Timer();

		TimerTask timertask = new TimerTask()
		{
			@Override public void run()
			{
				runOnUiThread(new Runnable() { public void run() {
					checkShowHaveWifi();
				}});
			}
		};
		clTimer.scheduleAtFixedRate(timertask, 0,2000);
	}

	void stopTimer()
	{
		if(clTimer != null)
			clTimer.cancel();
		// Resetting to null lets the next startTimer create a new timer, since a cancelled Timer
		// cannot be scheduled again.
		clTimer = null;
	}

	/**
	 * All values live in this activity's own preferences file, so other activities do not see
	 * these keys through getPreferences; commit writes synchronously.
	 */
	private void saveSelectedIP(String sSelectedIP, String sSelectedSNR)
	{
		SharedPreferences oPref = this.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor oEdit = oPref.edit();
		oEdit.putString("selected.ip" , sSelectedIP);
		oEdit.putString("selected.snr", sSelectedSNR);
		oEdit.commit();
	}

	private String getSelectedIP()
	{
		SharedPreferences oPref = this.getPreferences(Context.MODE_PRIVATE);
		return oPref.getString("selected.ip", "");
	}

	private String getSelectedSNR()
	{
		SharedPreferences oPref = this.getPreferences(Context.MODE_PRIVATE);
		return oPref.getString("selected.snr", "");
	}

	private String getOwnSNR()
	{
		SharedPreferences oPref = this.getPreferences(Context.MODE_PRIVATE);
		return oPref.getString("own.snr", "");
	}

	private void provideOwnSerialNumber()
	{
		SharedPreferences oPref = this.getPreferences(Context.MODE_PRIVATE);

		String OWN_SNR    = oPref.getString("own.snr", "");
		String SELECTED_IP= oPref.getString("selected.ip", "");
		String SELECTED_SNR    = oPref.getString("selected.snr", "");

		// generate a random SNR once, ending with the adapter type

		if(OWN_SNR =="") {
			long rnd = 9000000L+new Random().nextInt(10000);
			long snr = rnd*100 + ADAPTERTYPE_SNR_ANDROID;

			System.out.println("### new app snr: "+snr+" ###");

			SharedPreferences.Editor oEdit = oPref.edit();
			oEdit.putString("own.snr", ""+snr);
			oEdit.commit();
		}
		else
		{
			System.out.println("### use app snr: "+OWN_SNR+" ###");
			System.out.println("### use sys ip : "+SELECTED_IP+" ###");
			System.out.println("### use sys snr: "+SELECTED_SNR+" ###");
		}
	}

	public void onControlSystem(View view)
	{
		String SELECTED_IP    = this.getSelectedIP();
		String SELECTED_SNR   = this.getSelectedSNR();

		System.out.println("control selected ip: "+SELECTED_IP);

		// Restarts this activity with the stored selection as extras, so onCreate takes its selip
		// branch and opens the browser; with nothing stored the tap does nothing.
		if(SELECTED_IP.length() > 0)
		{
			Intent oIntent = new Intent(this, MainActivity.class);
			oIntent.putExtra("com.garvetec.control.selected.ip" , SELECTED_IP);
			oIntent.putExtra("com.garvetec.control.selected.snr", SELECTED_SNR);
			startActivity(oIntent);
		}
	}

	// return zero/one
	int haveWifi()
	{
		// Returns 1 only when the active network exists and is of Wi-Fi type; no active network
		// gives 0.
		boolean bConnected = false;
		final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
		{
			bConnected = true;
			// WiFi is ON; Connected to WiFi network
		}

		if(bConnected)
			return 1;

		return 0;
	}

	void showStoredInfos()
	{
		String  SELECTED_IP    = this.getSelectedIP();
		// Without a selection the control buttons are hidden; with one, the texts are refreshed
		// only while no browser start is pending, so the "opening" and failure texts are left in
		// place.
		if(SELECTED_IP.equals(""))
		{
			controlButton.setVisibility(View.GONE);
			controlRight.setVisibility(View.GONE);

			info1.setText(getString(R.string.nosysselected));
			info2.setText(R.string.pleasetouchsyts);
			info4.setText("");
			info3.setText("\n"+getString(R.string.formoreinfosvisit)+"\n"+"service.acme.example");
		}
		else if(tClStartingBrowser == 0)
		{
			controlButton.setVisibility(View.VISIBLE);
			controlRight.setVisibility(View.VISIBLE);

			info1.setText(getString(R.string.infosaboutyourts)+":");
			if(SELECTED_IP.equals("online demo"))
			{
				info2.setText(getString(R.string.youareusingdemo));
				info3.setText(getString(R.string.from)+" service.acme.example.");
			}
			else
			{
				String SELSNR   = this.getSelectedSNR();
				if(!SELSNR.equals(""))
					info2.setText(getString(R.string.thesnris)+" "+SELSNR);
				else
					info2.setText("");

				info3.setText(getString(R.string.theipis)+" "+SELECTED_IP);
			}
			info4.setText(getString(R.string.formoreinfosonprod)+" www.acme.example");
		}
	}

	void checkShowHaveWifi()
	{
		TextView alert = findViewById(R.id.mainalert);

		// The layout may lack the alert view, in which case each timer tick returns without
		// change.
		if(alert == null)
			return;

		if(haveWifi() == 1)
		{
			alert.setText("");
		}
		else
		{
			alert.setText(getString(R.string.wifiisdisabled));
		}
	}

}
