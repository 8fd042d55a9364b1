/*
 * Stand-in for the online leaderboard screen (the service can't be had here; see README): a
 * plain screen that says so.
 */
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LeaderboardsScreenActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Online leaderboard (stand-in: no server)");
		setContentView(text);
	}
}
