/*
 * Shows the QuickSdk splash on white, then starts chinarailway and finishes itself so Back does
 * not return to it.
 */
package com.sydelia;

import android.content.Intent;
import android.graphics.Color;

import com.quicksdk.QuickSdkSplashActivity;

public class SplashActivity extends QuickSdkSplashActivity {

	@Override
	public int getBackgroundColor() {
		// 返回背景颜色
		return Color.WHITE;
	}

	@Override
	public void onSplashStop() {
		startActivity(new Intent(this, chinarailway.class));
		finish();
	}
}
