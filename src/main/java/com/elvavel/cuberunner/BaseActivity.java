package com.elvavel.cuberunner;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The base of the game's screen. Its ad areas show a plain stand-in banner: no ad network is
 * reached.
 */
public class BaseActivity extends Activity {

	/**
	 * Puts the stand-in banner into an ad area, once per area.
	 */
	public void loadAd(LinearLayout adLayout) {
		if (adLayout.getChildCount() == 0) {
			TextView banner = new TextView(this);
			banner.setText("Ad");
			banner.setGravity(Gravity.CENTER);
			banner.setTextColor(Color.BLACK);
			banner.setBackgroundColor(Color.LTGRAY);
			adLayout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
}
