package com.elvavel.cuberunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvavel.cuberunner.SLUIApplication.GamePlaySessionStatus;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import net.sf.bellevel.common.Color;
import net.sf.bellevel.common.Float3;
import net.sf.bellevel.gl.StandInGL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The game's jobs 1-11 (shared/PROJECT.md), played through GameActivity as a player would. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private static final Uri EASY = HightScoreProvider.CONTENT_URI_EASY;
	private static final Uri MEDIUM = HightScoreProvider.CONTENT_URI_MEDIUM;
	private static final Uri HARD = HightScoreProvider.CONTENT_URI_HARD;

	private final Context app = RuntimeEnvironment.getApplication();
	private final StandInGL gl = new StandInGL();
	private final List<MediaPlayer> players = new ArrayList<>();
	private ActivityController<GameActivity> ctl;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		// The stand-in client is a static singleton: no observer carries over from another test.
		ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(null);
	}

	@After
	public void tearDown() {
		if (ctl != null)
			ctl.pause().stop().destroy(); // stops the activity's timers
	}

	// ---- helpers

	private GameActivity launch() {
		ctl = Robolectric.buildActivity(GameActivity.class).setup();
		idle(1100); // the title fly-in
		return ctl.get();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void frames(GameActivity a, int ms) {
		for (int t = 0; t < ms; t += 20) {
			idle(20);
			a.mSequenceView.onDrawFrame(gl.gl);
		}
	}

	/** Polls the real-time timers' messages until cond holds. */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper task by task (animations step one frame per task) until cond holds. */
	private static boolean stepUntil(BooleanSupplier cond) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 50 && !cond.getAsBoolean() && !looper.isIdle(); i++)
			looper.runOneTask();
		return cond.getAsBoolean();
	}

	private static void click(GameActivity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	private static String text(GameActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int vis(GameActivity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private void startGame(GameActivity a) {
		click(a, R.id.btn_start_game);
		a.mMenuRemainderTime = 0; // skips the real countdown (job 2 waits for it)
		click(a, R.id.relativeLayout_loading);
		frames(a, 20);
	}

	private static float dartX(GameActivity a) {
		return a.mBodyTriangleVelocity.getBodyPosition(0, new Float3()).x;
	}

	/** Puts a box on the dart; the hit is found in one frame and played in the next. */
	private void crash(GameActivity a) {
		a.mBodyBoxs.setBodyPosition(0, new Float3(dartX(a), 0, 0));
		frames(a, 40);
	}

	private void crashToGameOver(GameActivity a) {
		crash(a);
		frames(a, 2800); // the particle burst, then the panel through the handler
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_gameover));
	}

	private void playUntilScored(GameActivity a) throws InterruptedException {
		waitFor(() -> a.mGameScore >= 1);
	}

	private void send(GameActivity a, int code) {
		Message m = Message.obtain();
		m.obj = Integer.valueOf(code);
		a.mHandler.sendMessage(m);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(GameSettings.PREFERENCE_NAME, 0);
	}

	/** Stores name/score pairs into rows 1, 2, ... of a level's table. */
	private void putScores(Uri table, Object... nameScore) {
		for (int i = 0; i < nameScore.length; i += 2) {
			ContentValues v = new ContentValues();
			v.put(HightScoreProvider.HiScore.PLAYER_NAME, (String) nameScore[i]);
			v.put(HightScoreProvider.HiScore.PLAYER_SCORE, (Integer) nameScore[i + 1]);
			app.getContentResolver().update(table, v, "_id=" + (i / 2 + 1), null);
		}
	}

	/** A level's rows as "name:score", highest first. */
	static List<String> rows(Uri table) {
		List<String> out = new ArrayList<>();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, new String[] { "player_name", "player_score" }, null,
				null, HightScoreProvider.HiScore.DESC_SORT_ORDER)) {
			while (c.moveToNext())
				out.add(c.getString(0) + ":" + c.getInt(1));
		}
		return out;
	}

	/** The hi-score list as the player sees it: "rank name score" per row. */
	private static List<String> shownList(GameActivity a) {
		ListView list = a.findViewById(R.id.list_hightscore);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.add(((TextView) row.findViewById(R.id.txt_database_id)).getText() + " "
					+ ((TextView) row.findViewById(R.id.txt_database_name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.txt_database_score)).getText());
		}
		return out;
	}

	/** Whether the newest player of a sound resource is playing. */
	private boolean playing(int resId) {
		for (int i = players.size() - 1; i >= 0; i--)
			if (shadowOf(players.get(i)).getSourceResId() == resId)
				return shadowOf(players.get(i)).getState() == ShadowMediaPlayer.State.STARTED;
		return false;
	}

	private static void back(GameActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static int glCalls(StandInGL gl, String name, int arg0) {
		int n = 0;
		for (Object[] args : gl.calls(name))
			if (((Integer) args[0]) == arg0)
				n++;
		return n;
	}

	// ---- jobs

	/** Job 1: title fly-in, record and level of the stored level, menu music, ad area, launch count. */
	@Test
	public void launchShowsMainMenu() {
		prefs().edit().putInt("level_mode", 2).putInt("game_start_times_count", 9).commit();
		putScores(HARD, "Ann", 40, "Ben", 75, "Cy", 12);
		putScores(MEDIUM, "Dee", 99);
		ctl = Robolectric.buildActivity(GameActivity.class).create();
		GameActivity a = ctl.get();
		assertTrue("buttons not hidden while the title flies in",
				stepUntil(() -> vis(a, R.id.layout_button) == View.INVISIBLE));
		ctl.start().postCreate(null).resume().visible();
		idle(1100);
		assertEquals(View.VISIBLE, vis(a, R.id.layout_button));
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_mainmenu));
		assertEquals("Record :  75", text(a, R.id.txt_MenuHiScore));
		assertEquals("Using Level Pack : Hard Game", text(a, R.id.txt_current_level));
		assertTrue(playing(R.raw.menu));
		assertEquals(1, ((LinearLayout) a.rlMainmenu.findViewById(R.id.ad_layout)).getChildCount());
		assertEquals(10, prefs().getInt("game_start_times_count", 0));
		assertNull("rating dialog with a stored count of 9", ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Job 1: a stored launch count of 10 offers a rating; OK opens the store, Skip only closes. */
	@Test
	public void storedCountOfTenOffersRating() {
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			prefs().edit().putInt("game_start_times_count", 10).commit();
			GameActivity a = launch();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull("no rating dialog with a stored count of 10", d);
			assertTrue(d.isShowing());
			assertEquals("OK", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			assertEquals("Skip", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			d.getButton(button).performClick();
			idle(10);
			assertFalse(d.isShowing());
			Intent started = shadowOf(a).getNextStartedActivity();
			if (button == AlertDialog.BUTTON_NEGATIVE) {
				assertNull(started);
			} else {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals("http://market.android.com/details?id=com.elvavel.cuberunner", started.getDataString());
			}
			ctl.pause().stop().destroy();
			ctl = null;
		}
	}

	/** Requirement (a): the first message to a fresh activity's handler is handled. */
	@Test
	public void firstHandlerMessageIsHandled() {
		ctl = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity a = ctl.get();
		a.rlLoading.setVisibility(View.VISIBLE);
		send(a, GameActivity.MESSAGE_LOADING_TEXT);
		assertEquals("Loading .", text(a, R.id.loading_ad));
	}

	/** Job 2: the loading countdown in real time; an early tap is ignored, a later one starts the game. */
	@Test
	public void startCountsDownThenTapStartsGame() throws Exception {
		putScores(MEDIUM, "Ann", 30, "Ben", 18);
		GameActivity a = launch();
		click(a, R.id.btn_start_game);
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_loading));
		assertFalse(playing(R.raw.menu));
		TextView label = a.findViewById(R.id.loading_ad);
		List<String> shown = new ArrayList<>();
		label.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int st, int c, int af) {
			}

			public void onTextChanged(CharSequence s, int st, int b, int c) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		click(a, R.id.relativeLayout_loading); // too early
		assertTrue(a.mMenuState);
		assertEquals(View.INVISIBLE, vis(a, R.id.game_layout));
		waitFor(() -> "Click to start".equals(label.getText().toString()));
		assertEquals(Arrays.asList("Loading .", "Loading . .", "Loading . . .", "Loading . . . .",
				"Loading . . . . .", "Click to start"), shown);
		click(a, R.id.relativeLayout_loading);
		assertFalse(a.mMenuState);
		assertEquals(View.VISIBLE, vis(a, R.id.game_layout));
		assertEquals(View.INVISIBLE, vis(a, R.id.menu_layout));
		assertEquals("Score:0", text(a, R.id.txtScore));
		assertEquals("HiScore:30", text(a, R.id.txtHiScore));
		assertTrue(playing(R.raw.run));
		assertFalse(playing(R.raw.menu));
	}

	/** Job 3: tilt steers (portrait axis, stored sensitivity), boxes come on and recycle, score, stage, fog. */
	@Test
	public void playSteersScoresAndChangesStage() throws Exception {
		prefs().edit().putInt("level_mode", 2).putInt("sensor_mode", 20).putBoolean("landorport", false).commit();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		GameActivity a = launch();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		startGame(a);
		// portrait steers by -x; sensitivity 10 + 20 scales by 0.3: (0.8 + 1.2) * 2 * 0.3 = 1.2 units/s
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { -2, 5, 0 }).build());
		float z0 = a.mBodyBoxs.getBodyPosition(40, new Float3()).z;
		frames(a, 1000);
		assertEquals(1.19f, dartX(a), 0.03f);
		assertEquals(7f, a.mBodyBoxs.getBodyPosition(40, new Float3()).z - z0, 0.05f); // 5 + hard (2)
		// a box that passed the dart comes back ahead of it
		a.mBodyBoxs.setBodyPosition(3, new Float3(dartX(a) + 3, 0, 0.45f));
		frames(a, 20);
		float z = a.mBodyBoxs.getBodyPosition(3, new Float3()).z;
		assertTrue("recycled to " + z, z <= -10f && z >= -13f);
		assertEquals(0, glCalls(gl, "glEnable", GL10.GL_FOG)); // fog is off by default
		assertTrue(glCalls(gl, "glDisable", GL10.GL_FOG) > 0);
		// score: ticks / 2, a tick every 500 ms in real time; the lift stops the timer to read it
		waitFor(() -> a.mGameTime >= 3);
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Thread.sleep(200);
		idle(0);
		assertEquals(a.mGameTime / 2, a.mGameScore);
		assertEquals("Score:" + a.mGameScore, text(a, R.id.txtScore));
		assertEquals("HiScore:" + a.mGameScore, text(a, R.id.txtHiScore)); // beats the stored 0
		// the 100th tick starts stage 1 (as the timer sends it)
		a.mGameTime = 100;
		send(a, GameActivity.MESSAGE_UPDATE_TEXT_SCORE);
		assertEquals("Score:50", text(a, R.id.txtScore));
		assertEquals(1, a.mGameStage);
		click(a, R.id.txt_Pause);
		gl.clear();
		frames(a, 20);
		assertTrue(glCalls(gl, "glDrawElements", GL10.GL_LINES) < GameActivity.MAX_BOX_COUNT);
		// once every box has passed, the new pattern is laid out 10 ahead and drawn as wireframes
		float x = dartX(a);
		for (int i = 0; i < a.mBodyBoxsCount; i++)
			a.mBodyBoxs.setBodyPosition(i, new Float3(x + 3, 0, 0.45f));
		gl.clear();
		frames(a, 20);
		assertTrue(glCalls(gl, "glDrawElements", GL10.GL_LINES) >= GameActivity.MAX_BOX_COUNT);
		Float3 first = a.mBodyBoxs.getBodyPosition(0, new Float3());
		assertEquals(x - 0.5f, first.x, 0.05f);
		assertEquals(-10.8f, first.z, 0.05f);
		frames(a, 200); // the plane fades to black
		assertEquals(new Color(0, 0, 0, 1), a.mNodePlane.getMaterial().getDiffuseColor(new Color()));
		assertFalse(a.mGameOver);
	}

	/** Job 4: lift, label, Back and options menu pause and resume; Back while paused leaves. */
	@Test
	public void pauseAndResume() throws Exception {
		GameActivity a = launch();
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertFalse(a.onPrepareOptionsMenu(menu)); // no options menu on the menus
		startGame(a);
		waitFor(() -> a.mGameTime >= 1);
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(View.VISIBLE, vis(a, R.id.txt_Pause));
		assertFalse(a.mSequenceView.isRunning());
		Thread.sleep(200);
		idle(0);
		int ticks = a.mGameTime;
		float z = a.mBodyBoxs.getBodyPosition(10, new Float3()).z;
		Thread.sleep(1000);
		frames(a, 200);
		assertEquals(ticks, a.mGameTime);
		assertEquals(z, a.mBodyBoxs.getBodyPosition(10, new Float3()).z, 0f);
		assertTrue(a.onPrepareOptionsMenu(menu));
		assertEquals("Continue", menu.getItem(0).getTitle().toString());
		click(a, R.id.txt_Pause);
		assertEquals(View.INVISIBLE, vis(a, R.id.txt_Pause));
		frames(a, 100);
		assertTrue(a.mBodyBoxs.getBodyPosition(10, new Float3()).z > z);
		a.onPrepareOptionsMenu(menu);
		assertEquals("Pause", menu.getItem(0).getTitle().toString());
		a.onOptionsItemSelected(menu.getItem(0));
		assertEquals(View.VISIBLE, vis(a, R.id.txt_Pause));
		a.onOptionsItemSelected(menu.getItem(0));
		assertTrue(a.mSequenceView.isRunning());
		// the music switch stops and restarts the game music and stores the choice
		a.onOptionsItemSelected(menu.getItem(1));
		assertFalse(playing(R.raw.run));
		assertFalse(prefs().getBoolean("sound_mode", true));
		a.onOptionsItemSelected(menu.getItem(1));
		assertTrue(playing(R.raw.run));
		assertTrue(prefs().getBoolean("sound_mode", false));
		// leaving mid-game pauses it and stops the music; coming back plays it, still paused
		ctl.pause();
		assertFalse(playing(R.raw.run));
		assertEquals(View.VISIBLE, vis(a, R.id.txt_Pause));
		ctl.resume();
		assertTrue(playing(R.raw.run));
		assertFalse(a.mSequenceView.isRunning());
		click(a, R.id.txt_Pause);
		back(a);
		assertEquals(View.VISIBLE, vis(a, R.id.txt_Pause));
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	/** Job 5: a hit plays the sound, vibrates, swaps the dart for the burst, then shows game over. */
	@Test
	public void crashShowsGameOver() throws Exception {
		prefs().edit().putString("player_name", "Ann").commit();
		putScores(MEDIUM, "Ann", 30, "Ben", 18, "Cy", 7);
		GameActivity a = launch();
		startGame(a);
		playUntilScored(a);
		crash(a);
		assertTrue(playing(R.raw.collision));
		Vibrator vib = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vib).isVibrating());
		assertEquals(200, shadowOf(vib).getMilliseconds());
		assertFalse(a.mLightNode.getChildren().contains(a.mNodeTriangle));
		assertTrue(a.mParticleEffect.isRunning());
		assertEquals(View.GONE, vis(a, R.id.relativeLayout_gameover));
		frames(a, 2800);
		assertFalse(a.mParticleEffect.isRunning());
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_gameover));
		assertEquals(View.VISIBLE, vis(a, R.id.menu_layout));
		assertTrue(a.mGameScore >= 1);
		assertEquals("" + a.mGameScore, text(a, R.id.txt_gameover_score));
		assertEquals("30", text(a, R.id.txt_gameover_highscore));
		assertEquals(View.VISIBLE, vis(a, R.id.txt_new_record)); // beats the lowest row (0)
		assertEquals("Ann", text(a, R.id.edit_player_name));
		assertFalse(playing(R.raw.run));
		assertTrue(playing(R.raw.menu));
	}

	/** Job 6: Menu and Replay want a name, then store name and score (only when above the lowest row). */
	@Test
	public void gameOverStoresNameAndScore() throws Exception {
		prefs().edit().putBoolean("vibrator_mode", false).commit();
		putScores(MEDIUM, "Ann", 40, "Ben", 25);
		GameActivity a = launch();
		startGame(a);
		playUntilScored(a);
		crashToGameOver(a);
		Vibrator vib = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(0, shadowOf(vib).getMilliseconds()); // vibration off
		int score = a.mGameScore;
		EditText name = a.findViewById(R.id.edit_player_name);
		List<String> before = rows(MEDIUM);
		name.setText("");
		click(a, R.id.btn_gameover_menu);
		assertEquals("Please input your name.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_gameover));
		assertEquals(before, rows(MEDIUM));
		assertFalse(prefs().contains("player_name"));
		name.setText("Bobx"); // the last letter is deleted with the keyboard
		name.requestFocus();
		name.setSelection(4);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		click(a, R.id.btn_gameover_menu);
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_mainmenu));
		assertEquals("Bob", prefs().getString("player_name", null));
		List<String> after = rows(MEDIUM);
		assertEquals(Arrays.asList("Ann:40", "Ben:25", "Bob:" + score, ":0"), after.subList(0, 4));
		assertEquals(10, after.size());
		// a second game ends at once with 0: no new record, nothing stored; Replay goes to loading
		startGame(a);
		crashToGameOver(a);
		assertEquals("0", text(a, R.id.txt_gameover_score));
		assertEquals(View.INVISIBLE, vis(a, R.id.txt_new_record));
		assertEquals("Bob", name.getText().toString());
		name.setText("Cy");
		click(a, R.id.btn_gameover_replay);
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_loading));
		assertEquals("Cy", prefs().getString("player_name", null));
		assertEquals(after, rows(MEDIUM));
	}

	/** Job 7 and requirement (c): ranked list, Reset, Online, Menu, and Submit once. */
	@Test
	public void hiScoresListResetOnlineAndSubmit() throws Exception {
		putScores(MEDIUM, "Ann", 30, "Ben", 18, "Cy", 9);
		GameActivity a = launch();
		startGame(a);
		playUntilScored(a);
		crashToGameOver(a);
		int score = a.mGameScore;
		((EditText) a.findViewById(R.id.edit_player_name)).setText("Dee");
		click(a, R.id.btn_gameover_highscore);
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_hightscore));
		List<String> shown = shownList(a);
		assertEquals(10, shown.size());
		assertEquals(Arrays.asList("1 Ann 30", "2 Ben 18", "3 Cy 9", "4 Dee " + score, "5  0"), shown.subList(0, 5));
		click(a, R.id.btn_Hightscore_Online);
		Intent online = shadowOf(a).getNextStartedActivity();
		assertEquals(LeaderboardsScreenActivity.class.getName(), online.getComponent().getClassName());
		assertEquals(1, online.getIntExtra("mode", -1));
		click(a, R.id.btn_Hightscore_Reset);
		waitFor(() -> shownList(a).get(0).equals("1  0"));
		assertEquals(Arrays.asList(":0", ":0"), rows(MEDIUM).subList(0, 2));
		click(a, R.id.btn_Hightscore_Menu);
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_mainmenu));
		assertEquals(View.GONE, vis(a, R.id.relativeLayout_hightscore));
		// the pending score goes to the leaderboard once
		click(a, R.id.btn_record);
		List<Double> submitted = ScoreloopManagerSingleton.get().getSubmittedScores();
		int before = submitted.size();
		click(a, R.id.btn_Hightscore_Submit);
		idle(10);
		assertEquals(before + 1, submitted.size());
		assertEquals(score, submitted.get(before), 0);
		click(a, R.id.btn_Hightscore_Submit);
		idle(10);
		assertEquals("Already submit!", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, submitted.size());
	}

	/** Job 8: each level button stores its mode and shows that level's best and name; Done returns. */
	@Test
	public void levelsStoreModeAndShowBest() {
		putScores(EASY, "Ann", 14, "Ben", 9);
		putScores(MEDIUM, "Cy", 33);
		putScores(HARD, "Dee", 52, "Eve", 61);
		GameActivity a = launch();
		click(a, R.id.btn_select_level);
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_selectlevel));
		assertEquals("Hi Score :  33", text(a, R.id.txt_LevelHiScore));
		assertEquals("     Using : Medium Game", text(a, R.id.txt_UsingLevel));
		Object[][] cases = { { R.id.btn_easy_game, 0, "Hi Score :  14", "Easy Game" },
				{ R.id.btn_hard_game, 2, "Hi Score :  61", "Hard Game" },
				{ R.id.btn_medium_game, 1, "Hi Score :  33", "Medium Game" },
				{ R.id.btn_other_game, 3, null, "Tunnel Level Pack" } };
		for (Object[] c : cases) {
			click(a, (Integer) c[0]);
			assertEquals(c[1], prefs().getInt("level_mode", -1));
			if (c[2] != null)
				assertEquals(c[2], text(a, R.id.txt_LevelHiScore));
			assertEquals("     Using : " + c[3], text(a, R.id.txt_UsingLevel));
		}
		click(a, R.id.btn_level_done);
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_mainmenu));
		assertEquals(View.GONE, vis(a, R.id.relativeLayout_selectlevel));
		assertEquals("Using Level Pack : Tunnel Level Pack", text(a, R.id.txt_current_level));
	}

	/** Job 9: every settings button, the sub-panels and Done; fog applies at the next start. */
	@Test
	public void settingsPanel() {
		prefs().edit().putInt("sensor_mode", 14).commit();
		putScores(MEDIUM, "Ann", 30, "Ben", 18);
		putScores(HARD, "Cy", 44);
		GameActivity a = launch();
		click(a, R.id.btn_settings);
		assertTrue(stepUntil(() -> vis(a, R.id.btn_settings_done) == View.INVISIBLE)); // enter animation
		idle(600);
		assertEquals(View.VISIBLE, vis(a, R.id.btn_settings_done));
		assertEquals("Hi Score :  30", text(a, R.id.txt_SettingHiScore));
		click(a, R.id.btn_Instructions);
		assertEquals(View.VISIBLE, vis(a, R.id.layout_instructions));
		assertEquals(View.GONE, vis(a, R.id.layout_settingbuttons));
		click(a, R.id.btn_settings_done); // closes the sub-panel only
		assertEquals(View.GONE, vis(a, R.id.layout_instructions));
		assertEquals(View.VISIBLE, vis(a, R.id.layout_settingbuttons));
		// Rotate flips, stores and names the other orientation
		assertEquals("Rotate Portrait", text(a, R.id.btn_Rotate));
		click(a, R.id.btn_Rotate);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertFalse(prefs().getBoolean("landorport", true));
		assertEquals("Rotate Landscape", text(a, R.id.btn_Rotate));
		click(a, R.id.btn_Rotate);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertTrue(prefs().getBoolean("landorport", false));
		// Clear empties every level
		click(a, R.id.btn_Clear);
		assertEquals("Hi Score :  0", text(a, R.id.txt_SettingHiScore));
		assertEquals(":0", rows(MEDIUM).get(0));
		assertEquals(":0", rows(HARD).get(0));
		// music and vibrate switches
		click(a, R.id.btn_Turn_Music_or_Vibrate);
		assertEquals(View.VISIBLE, vis(a, R.id.layout_output_setting));
		click(a, R.id.btn_Turn_Music);
		assertEquals("Music Off", ShadowToast.getTextOfLatestToast());
		assertFalse(playing(R.raw.menu));
		assertFalse(prefs().getBoolean("sound_mode", true));
		click(a, R.id.btn_Turn_Vibrate);
		assertEquals("Vibrator Off", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("vibrator_mode", true));
		click(a, R.id.btn_settings_done);
		// sensitivity: the seek bar shows and stores the value, Reset sets 10
		click(a, R.id.btn_Credits);
		assertEquals(View.VISIBLE, vis(a, R.id.layout_vibrator_setting));
		SeekBar bar = a.findViewById(R.id.seekbar_current);
		assertEquals(14, bar.getProgress());
		bar.setProgress(17);
		assertEquals(17, prefs().getInt("sensor_mode", -1));
		click(a, R.id.btn_vibrator_settings_set);
		assertEquals(10, bar.getProgress());
		assertEquals(10, prefs().getInt("sensor_mode", -1));
		click(a, R.id.btn_settings_done);
		assertEquals(View.GONE, vis(a, R.id.layout_vibrator_setting));
		// fog: stored now, used at the next start
		click(a, R.id.btn_Turn_Fog);
		assertEquals("Fog On", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("fog_mode", false));
		frames(a, 20);
		assertEquals(0, glCalls(gl, "glEnable", GL10.GL_FOG));
		// High Score opens the list; Done from the button list plays the exit animation, then the menu
		click(a, R.id.btn_Score_Loop);
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_hightscore));
		click(a, R.id.btn_Hightscore_Menu);
		click(a, R.id.btn_settings);
		idle(600);
		click(a, R.id.btn_settings_done);
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_settings));
		idle(600);
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_mainmenu));
		assertEquals(View.GONE, vis(a, R.id.relativeLayout_settings));
		startGame(a);
		assertTrue(glCalls(gl, "glEnable", GL10.GL_FOG) > 0);
		assertFalse(playing(R.raw.run)); // music stays off
	}

	/** Job 10 and requirement (b): More games, Back, and leaving/coming back on the menus. */
	@Test
	public void moreGamesBackAndLifecycle() throws Exception {
		GameActivity a = launch();
		click(a, R.id.btn_more_game);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://market.android.com/details?id=com.freedomrecyle.doodlefish", store.getDataString());
		click(a, R.id.btn_select_level);
		back(a);
		assertEquals(View.VISIBLE, vis(a, R.id.relativeLayout_mainmenu));
		assertEquals(View.GONE, vis(a, R.id.relativeLayout_selectlevel));
		assertFalse(a.isFinishing());
		// music plays on the menu, stops on leaving, plays again on coming back
		assertTrue(playing(R.raw.menu));
		ctl.pause();
		assertFalse(playing(R.raw.menu));
		assertFalse(a.mSequenceView.isRunning());
		ctl.resume();
		assertTrue(playing(R.raw.menu));
		assertTrue(a.mSequenceView.isRunning());
		// leaving during the countdown stops it; coming back closes the loading panel and re-arms it
		click(a, R.id.btn_start_game);
		ctl.pause();
		Thread.sleep(1300);
		idle(0);
		assertEquals("Loading", text(a, R.id.loading_ad));
		ctl.resume();
		assertEquals(View.GONE, vis(a, R.id.relativeLayout_loading));
		assertEquals(6, a.mMenuRemainderTime);
		back(a);
		assertTrue(a.isFinishing());
	}

	/** Job 11 and requirement (d): a challenge request starts a new game screen in challenge mode. */
	@Test
	public void challengeRequestStartsChallengeGame() {
		GameActivity a = launch();
		a.onStartGamePlayRequest(2);
		assertEquals(GamePlaySessionStatus.CHALLENGE, SLUIApplication.getGamePlaySessionStatus());
		assertEquals(2, SLUIApplication.getGamePlaySessionMode());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
	}
}
