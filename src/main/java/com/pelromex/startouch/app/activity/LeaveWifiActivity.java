/*
 * Shows a leave-Wi-Fi dialog over the system wallpaper when the activity is started with a
 * "newssid" extra, passing the new and old network names. The activity closes itself when that
 * dialog is dismissed.
 */
package com.pelromex.startouch.app.activity;

import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.R;

public class LeaveWifiActivity extends BaseActivity implements DialogInterface.OnDismissListener {

	@Override
	protected DialogInterface.OnDismissListener getDismissListener() {
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leave_wifi);
		
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		Drawable wallpaperDrawable = wallpaperManager.getDrawable();
		
		this.getWindow().setBackgroundDrawable(wallpaperDrawable);

		Intent intent = getIntent();
		
		// Without "newssid" no dialog is shown. "oldssid" may be null.
		if (intent != null && intent.getStringExtra("newssid") != null) {
			showLeaveWifiDialog(intent.getStringExtra("newssid"), intent.getStringExtra("oldssid"));
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
}
