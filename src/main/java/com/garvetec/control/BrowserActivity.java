/*
 * Shows the address passed in the launching intent in a WebView, clearing the cache first if
 * asked. The view stays invisible until the first page load finishes, and a 500 ms timer task then
 * makes it visible. delayTimer, singleUseTimer and delayTask carry that state between showBrowser,
 * the WebView client callback and onDestroy. Links using the spotify: scheme, or going to the
 * given App Store address, are handed to other apps. Every other link loads in place, and each
 * resume reloads the current page.
 */
package com.garvetec.control;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class BrowserActivity extends AppCompatActivity {

    /**
     * Owns the timer thread for the show-after-load task; onDestroy cancels it so the task is
     * discarded once the activity goes away.
     */
    Timer delayTimer = null;
    TimerTask delayTask = null;
    /**
     * Same Timer as delayTimer until the first page finishes; it is then set to null, so delayTask
     * is scheduled once, as a TimerTask allows.
     */
    Timer singleUseTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        getSupportActionBar().hide();

        // get the IP to open
        Intent intent = getIntent();
        String ip = intent.getStringExtra("com.garvetec.control.selected.ip");
        String reload = intent.getStringExtra("com.garvetec.control.reload");
        if (ip != null) {
            System.out.println("BrowserActivity got ip: " + ip);
            showBrowser(ip,reload);
        } else {
            System.out.println("BrowserActivity got no ip");
        }
    }

    void log(String string) {
        System.out.println("### "+string);
    }

    void showBrowser(String ipAddress, String reload) {
        System.out.println("### open: "+ipAddress+" ###");
        final WebView browser = (WebView) findViewById(R.id.browser);
        browser.getSettings().setJavaScriptEnabled(true);
        // Enable remote debugging via chrome://inspect if this is a debuggable build
        if ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) )
            WebView.setWebContentsDebuggingEnabled(true);
        // Only the exact value "1" clears the cache; a missing extra or any other value keeps it.
        if (reload != null && reload.equals("1")) {
            System.out.println("### cache is cleared ###");
            browser.clearCache(true);
        }
        browser.loadUrl(ipAddress);
        // by making the page invisible, we give the JS a chance to finish;
        // it is shown 500 ms after the first page load has finished
        browser.setVisibility(View.INVISIBLE);
        delayTimer = new Timer();
        singleUseTimer = delayTimer;
        delayTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebView browser = (WebView) findViewById(R.id.browser);
                        browser.setVisibility(View.VISIBLE);
                    }
                });

            }
        };
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println("### page loaded: " + url + " ### "+singleUseTimer);
                // Later page finishes, such as redirects or the reload in onResume, find
                // singleUseTimer null and schedule nothing.
                if (singleUseTimer != null) {
                    singleUseTimer.schedule(delayTask, 500);
                    singleUseTimer = null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("spotify:")) {

                    // The intent carries only the bare spotify: scheme, not the rest of the
                    // clicked URL; returning true stops the WebView from loading it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("spotify:"));
                    intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.garvetec.control"));
                    startActivity(intent);
                    return true;
                }

                if (url.startsWith("https://itunes.apple.com/en/app/spotify/id324684580")) {

                    // The App Store link is swapped for the Play Store market link of the same
                    // app.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.spotify.music"));
                    intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.garvetec.control"));
                    startActivity(intent);
                    return true;
                }

                // Any other URL, including plain http and https links, is loaded by the WebView
                // itself.
                return false;
            }
        });
    }

    public void onBackButton(View view) {

        // Starts a new MainActivity without finishing this one, so this activity stays below it on
        // the back stack.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }



    @Override
    protected void onPause() {
        log("WebView.onPause");

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (delayTimer != null) delayTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("WebView.onResume");

        // reload the current page
        WebView browser = (WebView) findViewById(R.id.browser);
        // Runs on every resume, including the first one that follows onCreate's loadUrl.
        browser.reload();

    }
}
