/*
 * Stand-in for the online leaderboard client's challenge callback (the service can't be had
 * here; see README): the service calls it to start a game in the given mode.
 */
package com.scoreloop.client.android.ui;

public interface OnStartGamePlayRequestObserver {
	void onStartGamePlayRequest(Integer mode);
}
