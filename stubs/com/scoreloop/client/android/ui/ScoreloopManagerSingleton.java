/*
 * Stand-in for the online leaderboard client (the service can't be had here; see README). It
 * reaches no server: a submitted score is kept in a list and goes to the registered score-submit
 * observer. Only the members GameActivity calls, and that list.
 */
package com.scoreloop.client.android.ui;

import java.util.ArrayList;
import java.util.List;

public class ScoreloopManagerSingleton {
	/**
	 * The status the stand-in reports for a submitted score.
	 */
	public static final int STATUS_SUBMITTED = 1;

	private static final ScoreloopManagerSingleton manager = new ScoreloopManagerSingleton();

	private final ArrayList<Double> submittedScores = new ArrayList<Double>();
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

	/**
	 * The scores submitted so far, in order.
	 */
	public List<Double> getSubmittedScores() {
		return submittedScores;
	}

	public void onGamePlayEnded(Double score, Integer mode) {
		submittedScores.add(score);
		if (scoreSubmitObserver != null)
			scoreSubmitObserver.onScoreSubmit(STATUS_SUBMITTED, null);
	}
}
