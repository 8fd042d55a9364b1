/*
 * Stand-in for the online leaderboard's post-score screen (the service can't be had here; see
 * README): the same plain screen as the leaderboard stand-in.
 */
package com.scoreloop.client.android.ui;

public class PostScoreOverlayActivity extends LeaderboardsScreenActivity {
}
