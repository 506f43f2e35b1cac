/*
 * Shows the about page by reading the raw HTML resource, decoding its bytes as windows-1255 and
 * loading the resulting string into the layout's WebView. If reading throws IOException, the error
 * is printed and the WebView gets an empty string.
 */
package com.pelromex.startouch.app.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.R;

import java.io.IOException;
import java.io.InputStream;

public class AboutUsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        WebView webView = findView(R.id.webView, WebView.class);
        // Stays empty if reading fails, so an empty page is loaded.
        String html = "";
        try {
            InputStream rawResource = getResources().openRawResource(R.raw.about_us);
            byte[] buffer = new byte[rawResource.available()];
            rawResource.read(buffer);
            html = new String(buffer, "windows-1255");
            rawResource.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
