/*
 * Shows news HTML stored in the NewsPrefs preferences inside a WebView and lets the user mark it
 * as read. onCreate sets the layout, then InitControls wraps the stored fragment in a page and
 * wires the button, whose click stores a read flag, returns result 1 and closes the screen.
 */
package com.raltalio.photowipe.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.raltalio.photowipe.R;

public class ViewNewsActivity extends Activity implements Button.OnClickListener {
    public static final String PREFS_NAME = "NewsPrefs";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemOperations.ShowLog("Wipeout", "onCreate ViewNewsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_news);
        InitControls();
    }

    private void InitControls() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With no stored news the default is empty, so the page shows an empty body.
        String newsData = settings.getString("newsData", "");
        String html = "<HTML><HEAD><meta http-equiv='Content-Type' content='text/html; charset=utf-8'><TITLE>News</TITLE></HEAD><BODY>"+ newsData +"</BODY></HTML>";
        WebView wv = (WebView)findViewById(R.id.wv_news);
        wv.setBackgroundColor(Color.TRANSPARENT);
        // Loaded as plain text, not URL-encoded data, so '#', '%' and non-ASCII text stay as stored.
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        Button btnMarkAsRead = (Button)findViewById(R.id.BtnMarkAsRead);
        btnMarkAsRead.setOnClickListener(this);
    }

    public void onClick(View v) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("newsWereMarkedAsRead", true);
        // commit writes synchronously, so the flag is stored before finish hands control back to
        // the caller.
        editor.commit();
        setResult(1);
        finish();
    }
}
