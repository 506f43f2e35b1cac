package com.pelromex.startouch.app.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * 法律条款
 */
public class LegalTermsActivity extends BaseActivity {

    /**
     * Shows the legal terms from the bundled raw resource in a WebView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_terms);
        WebView webView = findView(R.id.webView, WebView.class);
        String html = "";

        try {
            InputStream is = getResources().openRawResource(R.raw.legal_terms);
            // available() is used as the whole resource length, and a single read() fills the
            // buffer from it.
            int length = is.available();

            byte[] buffer = new byte[length];
            is.read(buffer);
            // The bytes are decoded as windows-1255. The resulting Java string, not the raw bytes,
            // is what loadDataWithBaseURL receives, so '%' and '#' in it stay text.
            html = new String(buffer, "windows-1255");
            is.close();
        } catch (IOException ex) {
            ex.printStackTrace();

        }
        // If reading failed, html is still the empty string, so the page loads blank and nothing
        // is thrown.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
