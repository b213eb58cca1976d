/*
 * Stand-in for the ZBar scanner library's ZBarScannerActivity: the camera screen that decodes a
 * bar or QR code and returns it to the activity that started it for a result.
 *
 * In:  "SCAN_MODES" int[] of symbologies to decode (the app asks for 64, QR code).
 * Out: RESULT_OK with the decoded text as String extra "SCAN_RESULT"; RESULT_CANCELED when it is
 *      closed without a code.
 *
 * There is no camera here, so nothing is decoded: the screen (layout activity_zbar, through the
 * library's own R) stays open until it is finished. A run hands the starting activity the scan
 * result as the camera would.
 */
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/**
 * Scanner screen with no camera preview to decode from.
 */
public class ZBarScannerActivity extends Activity {

	private static final String TAG = "ZBar.ZBarScannerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zbar);
		Log.i(TAG, "scan modes: " + Arrays.toString(getIntent().getIntArrayExtra("SCAN_MODES")));
	}
}
