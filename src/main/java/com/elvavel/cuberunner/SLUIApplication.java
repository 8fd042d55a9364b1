package com.elvavel.cuberunner;

import android.app.Application;

/**
 * The application. It keeps the status and the level mode of the current game-play session,
 * which the leaderboard submission reads.
 */
public class SLUIApplication extends Application {

	public enum GamePlaySessionStatus {
		NONE, NORMAL, CHALLENGE
	}

	private static GamePlaySessionStatus gamePlaySessionStatus = GamePlaySessionStatus.NONE;

	private static int gamePlaySessionMode;

	public static GamePlaySessionStatus getGamePlaySessionStatus() {
		return gamePlaySessionStatus;
	}

	public static void setGamePlaySessionStatus(GamePlaySessionStatus status) {
		gamePlaySessionStatus = status;
	}

	public static int getGamePlaySessionMode() {
		return gamePlaySessionMode;
	}

	public static void setGamePlaySessionMode(int mode) {
		gamePlaySessionMode = mode;
	}
}
