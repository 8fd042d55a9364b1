/*
 * Tests the stored game settings, the high score tables and the sine lookup, using a Robolectric
 * activity as the Context for every GameSettings call. The write helper stores a player name and
 * then submits scores one by one, so each score goes to the table of whichever level is stored at
 * that moment. GameActivityTest.rows reads a table back as "name:score" strings, highest first.
 * The score test changes the stored level partway through, so its steps must run in the order
 * written.
 */
package com.elvavel.cuberunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: settings, the per-level score tables, and the sine lookup. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	/**
	 * One content URI per difficulty table; the tests read rows back through these to see which
	 * table a score landed in.
	 */
	private static final Uri EASY = HightScoreProvider.CONTENT_URI_EASY;
	private static final Uri MEDIUM = HightScoreProvider.CONTENT_URI_MEDIUM;
	private static final Uri HARD = HightScoreProvider.CONTENT_URI_HARD;

	private Activity a;

	@Before
	public void setUp() {
		// A fresh activity for each test gives GameSettings a Context to read and write through.
		a = Robolectric.buildActivity(Activity.class).create().get();
	}


	private void write(String name, int... scores) {
		// The name is written before the scores, so every row written in the loop carries this
		// name.
		GameSettings.writePlayerName(a, name);
		for (int s : scores)
			GameSettings.writeHiScores(a, 0, s); // the level argument is not used: the stored one is
	}

	@Test
	public void defaults() {
		// Each fallback argument differs from the expected value, so these asserts show the values
		// the settings start with rather than the fallback that was passed in.
		assertTrue(GameSettings.readPrefOrientation(a, false));
		assertEquals(GameSettings.GAME_MEDIUM_LEVEL, GameSettings.readLevelMode(a, 0));
		assertEquals("Medium Game", GameSettings.readLevel(a, 0, null));
		assertTrue(GameSettings.readSoundMode(a, false));
		assertTrue(GameSettings.readVibratorMode(a, false));
		assertFalse(GameSettings.readFogMode(a, true));
		assertEquals(10, GameSettings.readSensorMode(a, 0));
		assertEquals(0, GameSettings.readClickTime(a, 5));
		for (Uri table : Arrays.asList(EASY, MEDIUM, HARD))
			assertEquals(10, GameActivityTest.rows(table).size());
	}

	/** A score replaces the lowest of the stored level's ten rows, only when strictly higher. */
	@Test
	public void scoreReplacesOnlyTheLowestRowOfItsLevel() {
		write("Ann", 50, 20, 90, 70, 30, 10, 60, 40, 80, 100); // fills medium (the default level)
		List<String> full = GameActivityTest.rows(MEDIUM);
		assertEquals(Arrays.asList("Ann:100", "Ann:90", "Ann:80", "Ann:70", "Ann:60", "Ann:50", "Ann:40", "Ann:30",
				"Ann:20", "Ann:10"), full);
		write("Ben", 5, 10); // below the lowest, and equal to it
		assertEquals(full, GameActivityTest.rows(MEDIUM));
		write("Cy", 55);
		// Cy's 55 displaces Ann:10, and sorting puts it after 100, 90, 80, 70 and 60, at index 5;
		// Ann:20 becomes the last of the ten.
		assertEquals("Cy:55", GameActivityTest.rows(MEDIUM).get(5));
		assertEquals("Ann:20", GameActivityTest.rows(MEDIUM).get(9));
		// With true the top score comes back and with false the lowest row, here 100 and 20; the
		// fallback of -1 is not used.
		assertEquals(100, GameSettings.readHiScore(a, 0, -1, true));
		assertEquals(20, GameSettings.readHiScore(a, 0, -1, false));
		// each level keeps its own table
		GameSettings.writeLevelMode(a, GameSettings.GAME_HARD_LEVEL);
		// A table that has had no scores holds zero rows, so the top score is 0.
		assertEquals(0, GameSettings.readHiScore(a, 0, -1, true));
		write("Dee", 7, 3);
		// Unused rows read as an empty name with score 0, and the two new scores sort above them.
		assertEquals(Arrays.asList("Dee:7", "Dee:3", ":0"), GameActivityTest.rows(HARD).subList(0, 3));
		assertEquals(":0", GameActivityTest.rows(EASY).get(0));
		assertEquals("Cy:55", GameActivityTest.rows(MEDIUM).get(5));
		// Tunnel has no table: nothing is stored, the fallback comes back
		GameSettings.writeLevelMode(a, GameSettings.GAME_TUNNEL_LEVEL);
		assertEquals("Tunnel Level Pack", GameSettings.readLevel(a, 0, null));
		List<List<String>> before = Arrays.asList(GameActivityTest.rows(EASY), GameActivityTest.rows(MEDIUM), GameActivityTest.rows(HARD));
		write("Eve", 500);
		assertEquals(before, Arrays.asList(GameActivityTest.rows(EASY), GameActivityTest.rows(MEDIUM), GameActivityTest.rows(HARD)));
		// With no table for the level, readHiScore returns the given fallback and readHiScores
		// returns null.
		assertEquals(42, GameSettings.readHiScore(a, 0, 42, true));
		assertNull(GameSettings.readHiScores(a, new String[] { "_id" }, 0, 0));
		// clearScores empties all three
		GameSettings.writeLevelMode(a, GameSettings.GAME_EASY_LEVEL);
		write("Fay", 12);
		// Clearing resets each table to ten zero rows rather than removing them.
		GameSettings.clearScores(a);
		for (Uri table : Arrays.asList(EASY, MEDIUM, HARD))
			assertEquals(Arrays.asList(":0", ":0", ":0", ":0", ":0", ":0", ":0", ":0", ":0", ":0"), GameActivityTest.rows(table));
	}

	@Test
	public void sineWrapsAnyAngle() {
		// fsin takes degrees and wraps them, so -30 gives -0.5, 390 (360 + 30) gives 0.5, -270
		// behaves like 90 and gives 1, and 990 behaves like 270 and gives -1.
		assertEquals(-0.5f, MathHelper.fsin(-30), 1e-6f);
		assertEquals(0.5f, MathHelper.fsin(390), 1e-6f);
		assertEquals(0f, MathHelper.fsin(-360), 1e-6f);
		assertEquals(1f, MathHelper.fsin(-270), 1e-6f);
		assertEquals(-1f, MathHelper.fsin(720 + 270), 1e-6f);
		// The zero tolerance needs ffsin(180 + x) to be exactly the negation of ffsin(x).
		assertEquals(-MathHelper.ffsin(20), MathHelper.ffsin(200), 0f);
		assertTrue(MathHelper.ffsin(200) < 0);
	}
}
