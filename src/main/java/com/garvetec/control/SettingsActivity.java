/*
 * Shows settings for the device whose address and serial arrive as intent extras, and returns
 * every choice to MainActivity by starting it with extras: either a selected address with an empty
 * serial, or a command string. Editing the address field reveals the apply row through this
 * activity's TextWatcher callbacks. Restart asks for confirmation, then sends a two-byte UDP
 * datagram from a background task to the address received at creation.
 */
package com.garvetec.control;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SettingsActivity extends AppCompatActivity implements TextWatcher {

    /**
     * Set once in onCreate and read by restartCurrent and its confirm listener, so edits in the
     * address field never change the restart target.
     */
    String clSelectedIP = "";
    /**
     * Sent as the first datagram byte; both constants fit in a byte, so they can go into the byte
     * array without a cast.
     */
    final int MAGIC_CONTROLLER = 103;
    final int CMD_CONTROLLER_REBOOT = 49;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        this.getSupportActionBar().hide();

        TextView devSnr = (TextView) findViewById(R.id.setupSerial);
        EditText devIp = (EditText) findViewById(R.id.setupIP);
        TableRow setupSpacer2 = (TableRow) findViewById(R.id.setupSpacer2);

        TableRow setupSerialRow = (TableRow) findViewById(R.id.setupSerialRow);

        Intent mIntent = getIntent();
        String selip = mIntent.getStringExtra("com.garvetec.control.selected.ip");
        String selsnr = mIntent.getStringExtra("com.garvetec.control.selected.snr");
        clSelectedIP = selip;
        Button remove = (Button) findViewById(R.id.setupRemove);
        Button restart = (Button) findViewById(R.id.setupRestart2);

        System.out.println("### selip in settings: ip="+selip+" snr="+selsnr);

        // An empty address means no device is selected, so remove, restart and the spacer are
        // hidden.
        if (selip.equals("")){
            remove.setVisibility(View.GONE);
            restart.setVisibility(View.GONE);
            devIp.setText("");
            setupSpacer2.setVisibility(View.GONE);
        } else {
            remove.setVisibility(View.VISIBLE);
            // The demo entry keeps remove but hides restart, matching the values restartCurrent
            // refuses.
            if (selip.equals("online demo")){
                restart.setVisibility(View.GONE);
            } else
                restart.setVisibility(View.VISIBLE);

            devIp.setText(selip);
            setupSpacer2.setVisibility(View.VISIBLE);
        }

        // The serial row only appears when a serial was passed in.
        if (selsnr.equals("")){
            setupSerialRow.setVisibility(View.GONE);
            devSnr.setText("");
        } else {
            setupSerialRow.setVisibility(View.VISIBLE);
            devSnr.setText(selsnr);
        }


        // The listener is added after setText, so filling the field here does not reveal the apply
        // row, which starts hidden.
        devIp.addTextChangedListener(this);
        TableRow r = (TableRow) findViewById(R.id.setupApplyRow);
        r.setVisibility(View.GONE);
    }

    public void onBackButton(View v){
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
    }

    /**
     * Removal is done by MainActivity; this screen only passes the command extra.
     */
    public void removeCurrent(View v){
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("com.garvetec.control.command", "removecurrent");
        startActivity(i);
    }

    /**
     * Reads this activity's own private preferences, with an empty string when the key is absent.
     */
    private String getSelectedIP() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        return settings.getString("selected.ip", "");
    }

    private String getSelectedSNR() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        return settings.getString("selected.snr", "");
    }

    /**
     * Fire-and-forget: params[0] is the target address, no reply is read, and any resolve or send
     * error is only printed.
     */
    class RestartASync extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params){
            DatagramSocket s = null;
            try {
                String ip = params[0];
                System.out.println("send restart to: " +ip);
                // reboot command sent as UDP datagram to the controller on port 4002
                byte[] msg = {MAGIC_CONTROLLER, CMD_CONTROLLER_REBOOT};
                DatagramPacket dp = new DatagramPacket(msg, 0, msg.length);
                s = new DatagramSocket();
                // getByName accepts a literal address or a hostname; resolving a hostname may
                // block, which is why this runs in doInBackground.
                dp.setAddress(InetAddress.getByName(ip));
                dp.setPort(4002);
                s.send(dp);

            } catch (Exception e) {
                System.out.println("failed to send restart: " +e);
            } finally {
                // The socket is closed whether the send succeeded or threw.
                if (s != null) s.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Any edit, even one that restores the original text, shows the apply row and hides the info
     * hint.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        TableRow r = (TableRow) findViewById(R.id.setupApplyRow);
        r.setVisibility(View.VISIBLE);
        TextView v = (TextView) findViewById(R.id.enterInfo);
        v.setVisibility(View.INVISIBLE);
    }

    /**
     * The typed text goes back as the selected address with an empty serial, so a manually entered
     * address reaches MainActivity without a serial.
     */
    public void applyip(View v){
        EditText devIp = (EditText) findViewById(R.id.setupIP);

        String selip = devIp.getText().toString();

        System.out.println("sel.ip.apply: " +selip);
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("com.garvetec.control.selected.ip", selip);
        i.putExtra("com.garvetec.control.selected.snr", "");

        // => go back to mainactivity with selected ip
        startActivity(i);
    }

    /**
     * "network info" is passed in the address extra as a marker value rather than an address.
     */
    public void useNetworkInfo(View v){
        System.out.println("### using network info ###");
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("com.garvetec.control.selected.ip", "network info");
        i.putExtra("com.garvetec.control.selected.snr", "");

        // => go back to mainactivity with selected ip
        startActivity(i);
    }

    public void reloadVisu(View v) {
        System.out.println("### reload visu ###");
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("com.garvetec.control.command", "reload");
        startActivity(i);
    }

    /**
     * Uses the address from creation, not the field text; empty, null and the two marker values
     * cannot be restarted and are only logged.
     */
    public void restartCurrent(View v) {
        String selconnip = clSelectedIP;
        if (selconnip == null ||
                selconnip.equals("") ||
                selconnip.equals("network info") ||
                selconnip.equals("online demo")){
            System.out.println("cannot send restart to: " + selconnip);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setMessage("Restart the garvetec device?");
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.out.println("no");
                }
            });
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.out.println("yes");
                    RestartASync rs = new RestartASync();
                    rs.execute(clSelectedIP);
                    Button b = (Button) findViewById(R.id.setupRestart2);
                    // Hiding the button after the send is started prevents a second reboot
                    // datagram from this screen.
                    b.setVisibility(View.GONE);
                }
            });

            alert.show();

        }
    }
}
