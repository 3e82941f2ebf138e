package com.garvetec.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Collects server hellos from the multicast listener into a list of devices and opens MainActivity
 * for the one picked.
 */
public class ListActivity extends AppCompatActivity implements MulticastEventHandler {

    ArrayList<Item> clList = new ArrayList<Item>();
    MulticastListener clMCast = null;
    boolean bClShowingDemoButton = false;
    public static String staticSelectedIP = "0.0.0.0";
    public static String staticOwnSNR = "0";
    public static ListActivity current = null;
    Timer timer;

    /**
     * Holds the most recently created instance; ItemAdapter reaches the activity through it.
     */
    public ListActivity() {

        // record the current instance, allowing other code to reference this instance
        current = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("List.onCreate");
        setContentView(R.layout.activity_list);
        getSupportActionBar().hide();

        // get the currently selected IP and own serial number
        Intent intent = getIntent();
        staticSelectedIP = intent.getStringExtra("com.garvetec.control.selected.ip");
        staticOwnSNR = intent.getStringExtra("com.garvetec.control.own.snr");

        ListView devList = (ListView) findViewById (R.id.devicelist);
        devList.setOnItemClickListener(deviceClickedHandler);

        // listen to server hello's on the multicast IP
        // callbacks at gotNewServerHello(...)
        clMCast = new MulticastListener(this, this);
        try {
            // A missing or non-numeric extra throws here. It is swallowed, and the listener then
            // gets no own serial number.
            long mySnr = Integer.parseInt(staticOwnSNR);
            clMCast.setOwnSerialNumber(mySnr);
        } catch (Throwable ex) {}
        clMCast.start();
        clMCast.scan();

        // register a receiver for the broadcasts sent by gotNewServerHello() and gotTimeout()
        // it is unregistered again in onPause()
        ContextCompat.registerReceiver(this, mReceiver, new IntentFilter("com.garvetec.ipfilter.gothello"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // show the (still empty) list
        updateList();

        // display waiting text
        TextView title = (TextView) findViewById (R.id.listTitle);
        title.setText(getString(R.string.searchplw));

        // hide online demo button, and start timer to decide if/when to show it
        showOnlineDemoButton(false);
        // The button is hidden after updateList, which had just shown it for the empty list. That
        // keeps it hidden for the first 5 seconds.
        startButtonTimer();
    }

    void log(String logline) {
        System.out.println("### "+logline);
    }

    @Override
    protected void onStart() {
        super.onStart();
        log("List.onStart");
    }

    // developer use only: add fixed sample records
    public void fakeRecords() {

        addRecord("SC344V2 Snr 100234.61 (IP 192.168.178.38)");
        addRecord("AudioBox P150 Snr 100235.62 (IP 192.168.1.118)");
        addRecord("RP341 Snr 100236.62 (IP 192.168.1.119)");

    }

    private AdapterView.OnItemClickListener deviceClickedHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            System.out.println("calling ListActivity: "+current);
            // handled by the instance whose list was clicked, which need not be the latest one
            ListActivity.this.clicked(position);
        }
    };

    // timeout events from a server, received as MulticastEventHandler;
    // forwarded as a broadcast to this activity's receiver
    @Override
    public void gotTimeout(String snr, String ip) {
        System.out.println("got timeout: "+snr);
        int snrLong = 0;
        try {snrLong = Integer.parseInt(snr);} catch (Throwable ex) {}
        // "10023461" gives "100234.61"; an unparseable snr gives "0.0". The "timeout " prefix
        // routes the record to removeRecord in onReceive. The rest is matched, ignoring case,
        // inside info2, which also starts with "Snr".
        String rec = "timeout SNR "+snrLong/100+"."+snrLong%100+" (IP "+ip+")";
        Intent intent = new Intent("com.garvetec.ipfilter.gothello");
        // Limits the broadcast to this package, matching the not-exported receiver.
        intent.setPackage(getPackageName());
        intent.putExtra("data", rec);
        sendBroadcast(intent);
    }

    // server hello responses, received as MulticastEventHandler;
    // forwarded as a broadcast to this activity's receiver
    @Override
    public void gotNewServerHello(String snr, String ip, String ver, String typ) {
        int snrLong = 0;
        try {snrLong = Integer.parseInt(snr);} catch (Throwable ex) {}
        // Same layout as the sample records, so Item can split it at " snr ".
        String rec = typ+" Snr "+snrLong/100+"."+snrLong%100+" (IP "+ip+")";
        Intent intent = new Intent("com.garvetec.ipfilter.gothello");
        intent.setPackage(getPackageName());
        intent.putExtra("data", rec);
        sendBroadcast(intent);
    }

    // handle new records to an internal list, linked with an array adapter to the UI-list
    void addRecord(String rec) {
        System.out.println("add: "+rec);
        // The first record replaces the searching text with the selection prompt.
        if (clList.size() == 0) {
            clList.add(new Item(rec));
            TextView title = (TextView) findViewById (R.id.listTitle);
            title.setText(getString(R.string.selectyts));
        } else {
            clList.add(new Item(rec));
        }
        updateList();
    }

    // get rid of the record for a timed out device
    void removeRecord(String timeout) {
        System.out.println("timeout for: '"+timeout+"'");
        if (clList == null) return;
        timeout = timeout.toLowerCase();
        // Only the first match is removed. Breaking right after removal also avoids the index
        // shift.
        for (int i = 0, imax = clList.size(); i < imax; i++) {
            if (clList.get(i).getInfo2().toLowerCase().contains(timeout)) {
                System.out.println("timeout for index "+i);
                removeRecord(i);
                break;
            }
        }
    }

    void removeRecord(int i) {
        if (clList == null) return;
        clList.remove(i);
        updateList();
    }

    // bind the internal list to the UI-list through a new array adapter
    void updateList() {
        ItemAdapter adapter = new ItemAdapter(this, R.layout.list_item, clList);
        ((ListView) findViewById(R.id.devicelist)).setAdapter(adapter);
        checkShowOnlineDemoButton();
    }

    public void clicked(int i) {
        System.out.println("clicked: "+i);
        Item item = clList.get(i);
        if (item == null) return;
        String rec = item.getInfo2();
        String ip = getIP(rec);
        System.out.println("ip: "+ip);
        String snr = rec.substring(rec.toLowerCase().indexOf("snr ")+4,
                                   rec.toLowerCase().indexOf(" (ip "));

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.garvetec.control.selected.ip", ip);
        intent.putExtra("com.garvetec.control.selected.snr", snr);
        startActivity(intent);
    }

    // tracks whether mReceiver is registered, so it is unregistered only once
    boolean mRegistered = true;

    /**
     * Called from both onPause and onDestroy. The flag keeps unregisterReceiver from running
     * twice, which would throw IllegalArgumentException.
     */
    void pause() {
        if (mRegistered) {
            mRegistered = false;
            unregisterReceiver(mReceiver);
        }
        clMCast.dopause();
    }

    void resume() {
        // this receiver fires everytime we see a broadcast from the multicast listener
        // register again after a pause; onCreate's registration still stands before the first resume
        if (!mRegistered) {
            ContextCompat.registerReceiver(this, mReceiver, new IntentFilter("com.garvetec.ipfilter.gothello"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            mRegistered = true;
        }
        clMCast.doresume();
    }


    @Override
    protected void onPause() {
        log("List.onPause");
        pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        log("List.onStop");
        // Stops the listener; onStart does not restart it.
        clMCast.dostop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        log("List.onDestroy");
        pause();
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("List.onResume");
        resume();
    }

    public void onBackButton(View view) {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    // this mechanism picks up server hello records and adds them to the list
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rec = intent.getStringExtra("data");
            if (rec != null) {
                // substring(8) drops exactly the "timeout " prefix.
                if (rec.startsWith("timeout ")) {
                    removeRecord(rec.substring(8));
                } else addRecord(rec);
            }
        }
    };

    /**
     * If " (ip " is missing, posStart is -1 and the result starts at index 4 of the record.
     */
    String getIP(String info2) {
        int posStart = info2.toLowerCase().indexOf(" (ip ");
        String ipList = info2.substring(posStart+5);
        int posEnd = ipList.indexOf(")");
        if (posEnd < 0) posEnd = ipList.length();
        return ipList.substring(0,posEnd);
    }

    void showOnlineDemoButton(boolean state) {
        Button button = (Button) findViewById(R.id.usedemo);
        TextView info = (TextView) findViewById(R.id.emptyInfo);
        if (state) {
            button.setVisibility(View.VISIBLE);
            info.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
            info.setVisibility(View.GONE);
        }
        bClShowingDemoButton = state;
    }

    /**
     * Changes visibility only when the list's emptiness differs from the current state.
     */
    void checkShowOnlineDemoButton() {
        if (clList.size() < 1) {
            if (bClShowingDemoButton) return;
            showOnlineDemoButton(true);
        } else {
            if (!bClShowingDemoButton) return;
            showOnlineDemoButton(false);
        }
    }

    public void startButtonTimer() {

        timer = new Timer();

        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                // The timer runs on its own thread, so the UI update is posted to the UI thread
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        System.out.println("button.timer.tick");
                        checkShowOnlineDemoButton();
                    }
                });
            }
        };

        // One-shot check 5000 ms after onCreate, covering the case where no hello has changed the
        // list by then.
        timer.schedule(timerTask, 5000);
    }

    public void useOnlineDemoSystem(View view) {

        System.out.println("### using online demo ###");

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.garvetec.control.selected.ip","online demo");
        intent.putExtra("com.garvetec.control.selected.snr","1001274.50");
        startActivity(intent);
    }

    public void useNetworkInfo(View view) {

        System.out.println("### using network info ###");

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.garvetec.control.selected.ip","network info");
        intent.putExtra("com.garvetec.control.selected.snr","");
        startActivity(intent);
    }
}
