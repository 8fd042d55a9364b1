/*
 * Stand-in for the online leaderboard client's score-submit callback (the service can't be had
 * here; see README). Only what GameActivity uses.
 */
package com.scoreloop.client.android.ui;

public interface OnScoreSubmitObserver {
	void onScoreSubmit(int status, Exception error);
}
