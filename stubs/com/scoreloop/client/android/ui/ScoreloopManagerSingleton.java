/*
 * Stand-in for the online leaderboard client (the service can't be had here; see README). It
 * reaches no server: a submitted score only goes to the registered score-submit observer. Only
 * the members GameActivity calls.
 */
package com.scoreloop.client.android.ui;

public class ScoreloopManagerSingleton {
	/**
	 * The status the stand-in reports for a submitted score.
	 */
	public static final int STATUS_SUBMITTED = 1;

	private static final ScoreloopManagerSingleton manager = new ScoreloopManagerSingleton();

	private OnScoreSubmitObserver scoreSubmitObserver;
	private OnStartGamePlayRequestObserver startGamePlayRequestObserver;

	public static ScoreloopManagerSingleton get() {
		return manager;
	}

	public void setOnScoreSubmitObserver(OnScoreSubmitObserver observer) {
		scoreSubmitObserver = observer;
	}

	public void setOnStartGamePlayRequestObserver(OnStartGamePlayRequestObserver observer) {
		startGamePlayRequestObserver = observer;
	}

	/**
	 * No session to welcome back to: shows nothing.
	 */
	public void showWelcomeBackToast(long delayMillis) {
	}

	public void onGamePlayEnded(Double score, Integer mode) {
		if (scoreSubmitObserver != null)
			scoreSubmitObserver.onScoreSubmit(STATUS_SUBMITTED, null);
	}
}
