/*
 * Persists the game's options in one private SharedPreferences file and keeps per-level high-score
 * lists through HightScoreProvider's content URIs. Each write opens the file by PREFERENCE_NAME
 * and commits at once, and each read returns the stored value or a fixed default. The stored level
 * mode drives every score method: writeHiScores, readHiScore and readHiScores call readLevelMode
 * and pick the easy, medium or hard table. Tunnel mode, or any other value, matches no table and
 * queries nothing. Each score table keeps ten rows with ids 1 to 10, so a new score overwrites the
 * lowest row instead of adding one.
 */
package com.elvavel.cuberunner;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

/**
 * Has no instance state: all members are static, and each call takes the Context or Activity it
 * needs to reach the preferences or the content resolver.
 */
public class GameSettings 
{
	/**
	 * Passed as the mode to getSharedPreferences, so the file is private to this app.
	 */
	static public final int MODE = Context.MODE_PRIVATE;
	static public final String PREFERENCE_NAME = "game_data_pref";
	/**
	 * These strings are the keys inside the preferences file; renaming one leaves values saved
	 * under the old key unread, so reads fall back to their defaults.
	 */
	static public final String PREFERENCE_ORIENT_KEY = "landorport";
	static public final String PREFERENCE_MODE_KEY = "level_mode";
	static public final String PREFERENCE_MODE_SOUND = "sound_mode";
	static public final String PREFERENCE_MODE_SENSOR = "sensor_mode";
	static public final String PREFERENCE_MODE_FOG = "fog_mode";
	static public final String PREFERENCE_MODE_VIBRATOR = "vibrator_mode";
        static public final String PREFERENCE_PLAYER_NAME = "player_name";
        static public final String PREFERENCE_CLICKTIMES_KEY = "game_start_times_count";

	/**
	 * Level codes saved under PREFERENCE_MODE_KEY and matched by the switches below; only codes 0
	 * to 2 have a score table, so with code 3 the score methods do nothing.
	 */
	static public final int GAME_EASY_LEVEL = 0;
	static public final int GAME_MEDIUM_LEVEL = 1;
	static public final int GAME_HARD_LEVEL = 2;
	static public final int GAME_TUNNEL_LEVEL = 3;
	
	public static void writePrefOrientation(Context context, boolean orient)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean(PREFERENCE_ORIENT_KEY, orient);
		// commit() writes synchronously on the calling thread; every write method below does the
		// same.
		editor.commit();
	}
	
	public static boolean readPrefOrientation( Context context, boolean orient)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		// Returns true when no orientation has been saved yet; the passed value is overwritten,
		// not used as the default.
		orient = prefs.getBoolean(PREFERENCE_ORIENT_KEY, true);
		
		return orient;
	}

	public static void writeLevelMode(Context context, int levelmode)
	{
		// Besides persisting the mode, this puts the session status on SLUIApplication back to
		// NORMAL and records the mode there, so the in-memory session and the saved preference
		// agree.
		SLUIApplication.setGamePlaySessionStatus(SLUIApplication.GamePlaySessionStatus.NORMAL);
                SLUIApplication.setGamePlaySessionMode(levelmode);
		SharedPreferences lm = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		SharedPreferences.Editor editor = lm.edit();
		
		editor.putInt(PREFERENCE_MODE_KEY, levelmode);
		editor.commit();
	}
	
	/**
	 * The levelmode argument is ignored. With no stored value the default is GAME_MEDIUM_LEVEL.
	 */
	public static int readLevelMode(Context context, int levelmode)
	{
		SharedPreferences lm = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		levelmode = lm.getInt(PREFERENCE_MODE_KEY, GAME_MEDIUM_LEVEL);
		
		return levelmode;
	}

	public static void writeSoundMode(Context context, boolean soundmode) 
	{
		SharedPreferences sm = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		SharedPreferences.Editor editor = sm.edit();
		
		editor.putBoolean(PREFERENCE_MODE_SOUND, soundmode);
		editor.commit();
	}

	public static boolean readSoundMode(Context context, boolean soundmode) 
	{
		SharedPreferences sm = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		// Sound defaults to on when it has never been written.
		soundmode = sm.getBoolean(PREFERENCE_MODE_SOUND, true);
		
		return soundmode;
	}

	public static void writeVibratorMode(Context context, boolean vibratormode) 
	{
		SharedPreferences vm = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		SharedPreferences.Editor editor = vm.edit();
		
		editor.putBoolean(PREFERENCE_MODE_VIBRATOR, vibratormode);
		editor.commit();	
	}

	public static boolean readVibratorMode(Context context, boolean vibratormode)
	{
		SharedPreferences vm = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		// Vibration also defaults to on.
		vibratormode = vm.getBoolean(PREFERENCE_MODE_VIBRATOR, true);
		
		return vibratormode;
	}

	/**
	 * Resets the easy, medium and hard tables to the same empty name and 0 score the provider
	 * writes when it creates the database; tunnel mode has no table to clear.
	 */
	public static void clearScores(Activity activity) {
	    
	    ContentValues values = new ContentValues();
	    values.put(HightScoreProvider.HiScore.PLAYER_NAME, "");
	    values.put(HightScoreProvider.HiScore.PLAYER_SCORE, 0);
	        
		// Overwrites ids 1 to 10 in each table, 30 updates in all; rows are reset rather than
		// deleted because the provider's delete removes nothing and writeHiScores only overwrites
		// existing rows.
		for(int i = 1; i<=10; i++)
		{
		    activity.getContentResolver().update(HightScoreProvider.CONTENT_URI_EASY, values, HightScoreProvider.HiScore._ID + "=" + i, null);
                    activity.getContentResolver().update(HightScoreProvider.CONTENT_URI_MEDIUM, values, HightScoreProvider.HiScore._ID + "=" + i, null);
                    activity.getContentResolver().update(HightScoreProvider.CONTENT_URI_HARD, values, HightScoreProvider.HiScore._ID + "=" + i, null);
		}	                        
	}

	public static String readLevel(Context context, int levelmode, String level)
	{
		// Labels the saved mode, not the levelmode argument; for example, a stored 2 returns "Hard
		// Game". A stored value outside 0 to 3 matches no case, and the level argument comes back
		// as passed.
		switch(readLevelMode(context, levelmode))
		{
		case GAME_EASY_LEVEL:
			level = "Easy Game";
			break;
		    case GAME_MEDIUM_LEVEL:
			level = "Medium Game";
			break;
		    case GAME_HARD_LEVEL:
			level = "Hard Game";
			break;
		    case GAME_TUNNEL_LEVEL:
			level = "Tunnel Level Pack";
			break;
		}

		return level;
	}
        
    public static void writePlayerName(Context context, String name)
	{

		// Once stored, this name is returned by readPlayerName instead of a generated one.
		SharedPreferences vm = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		SharedPreferences.Editor editor = vm.edit();
		
		editor.putString(PREFERENCE_PLAYER_NAME, name);
		editor.commit();	
	}
	
    public static String readPlayerName(Context context)
	{
		// The fallback name is built on each call from Math.random: "Player" plus a number from 0
		// to 100000000. It is not saved, so until writePlayerName runs, each call, and so each
		// high score written, may get a different name.
		String name = "Player"+ Math.round(Math.random() * 100000000)  ;
		SharedPreferences vm = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		name = vm.getString(PREFERENCE_PLAYER_NAME, name);
		
		return name;
	}

    /**
     * Column 0 is _ID and column 1 is the score; writeHiScores and readHiScore read them by these
     * positions, so reordering this array breaks both.
     */
    private static final String[] PROJECTION = new String[] {
            HightScoreProvider.HiScore._ID, 
            HightScoreProvider.HiScore.PLAYER_SCORE, 
            };
    
	/**
	 * Adds gamescore to the saved level's table under the saved or generated player name by
	 * overwriting that table's lowest row, only when gamescore is strictly greater.
	 */
	public static void writeHiScores(Activity activity, int levelmode, int gamescore) {

		Cursor c = null;
		String name = readPlayerName(activity);
		long id;
		int lowscore;
			
		switch(readLevelMode(activity, levelmode))
    	{
    	case GAME_EASY_LEVEL:
            c = activity.managedQuery(HightScoreProvider.CONTENT_URI_EASY, PROJECTION, null, null, HightScoreProvider.HiScore.ASC_SORT_ORDER);
            if (c != null) {
                // rows are sorted ascending, so the first row holds the lowest recorded score
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                    lowscore = c.getInt(1);
                    // replace the lowest entry when the new score beats it
                    if (gamescore > lowscore) 
                    {
                        ContentValues values = new ContentValues();
                        values.put(HightScoreProvider.HiScore.PLAYER_NAME, name);
                        values.put(HightScoreProvider.HiScore.PLAYER_SCORE, gamescore);
                        // Updating the lowest row by its id keeps the table at ten rows; for
                        // example, a new 40 against a lowest 0 turns that row into 40, while a new
                        // 40 against a lowest 40 changes nothing.
                        activity.getContentResolver().update(HightScoreProvider.CONTENT_URI_EASY, values, HightScoreProvider.HiScore._ID + "=" + id, null);
                    }
                } 
            } 
			break;
		    case GAME_MEDIUM_LEVEL:
		    	// The same replace-the-lowest steps, against the medium table.
		    	c = activity.managedQuery(HightScoreProvider.CONTENT_URI_MEDIUM, PROJECTION, null, null, HightScoreProvider.HiScore.ASC_SORT_ORDER);
                if (c != null) {
                    // rows are sorted ascending, so the first row holds the lowest recorded score
                    if (c.moveToFirst()) {
                        id = c.getLong(0);
                        lowscore = c.getInt(1);
                        // replace the lowest entry when the new score beats it
                        if (gamescore > lowscore) 
                        {
                            ContentValues values = new ContentValues();
                            values.put(HightScoreProvider.HiScore.PLAYER_NAME, name);
                            values.put(HightScoreProvider.HiScore.PLAYER_SCORE, gamescore);
                            activity.getContentResolver().update(HightScoreProvider.CONTENT_URI_MEDIUM, values, HightScoreProvider.HiScore._ID + "=" + id, null);
                        }
                    } 
                } 
		    	break;
		    case GAME_HARD_LEVEL:
		    	// The same replace-the-lowest steps, against the hard table.
		    	c = activity.managedQuery(HightScoreProvider.CONTENT_URI_HARD, PROJECTION, null, null, HightScoreProvider.HiScore.ASC_SORT_ORDER);
                if (c != null) {
                    // rows are sorted ascending, so the first row holds the lowest recorded score
                    if (c.moveToFirst()) {
                        id = c.getLong(0);
                        lowscore = c.getInt(1);
                        // replace the lowest entry when the new score beats it
                        if (gamescore > lowscore) 
                        {
                            ContentValues values = new ContentValues();
                            values.put(HightScoreProvider.HiScore.PLAYER_NAME, name);
                            values.put(HightScoreProvider.HiScore.PLAYER_SCORE, gamescore);
                            activity.getContentResolver().update(HightScoreProvider.CONTENT_URI_HARD, values, HightScoreProvider.HiScore._ID + "=" + id, null);
                        }
                    } 
                } 
		    	break;
    	}
     
        // c stays null for levels without a table, hence the guard. The activity stops managing
        // the cursor before it is closed, so it is not requeried when the activity restarts.
        if (c != null) 
        {
            activity.stopManagingCursor(c);
            c.close(); 
        }
	}
	
	/**
	 * Returns the top score of the saved level's table when highlow is true (descending order), or
	 * its lowest when false; for a mode with no table, or an empty table, the highscore argument
	 * is returned unchanged.
	 */
	public static int readHiScore(Activity activity, int levelmode, int highscore, boolean highlow)
    {
		Cursor c = null;
		switch(readLevelMode(activity, levelmode))
    	{
    	case GAME_EASY_LEVEL:
            c = activity.managedQuery(HightScoreProvider.CONTENT_URI_EASY, PROJECTION, null, null, highlow ? HightScoreProvider.HiScore.DESC_SORT_ORDER:HightScoreProvider.HiScore.ASC_SORT_ORDER);
            if (c != null) {
                if (c.moveToFirst()) {
                	highscore = c.getInt(1);
                } 
            } 
			break;
		case GAME_MEDIUM_LEVEL:
		    	c = activity.managedQuery(HightScoreProvider.CONTENT_URI_MEDIUM, PROJECTION, null, null, highlow ? HightScoreProvider.HiScore.DESC_SORT_ORDER:HightScoreProvider.HiScore.ASC_SORT_ORDER);
                if (c != null) {
                    if (c.moveToFirst()) {
                    	highscore = c.getInt(1);
                    } 
                } 
			break;
		case GAME_HARD_LEVEL:
		    	c = activity.managedQuery(HightScoreProvider.CONTENT_URI_HARD, PROJECTION, null, null, highlow ? HightScoreProvider.HiScore.DESC_SORT_ORDER:HightScoreProvider.HiScore.ASC_SORT_ORDER);
                if (c != null) {
                    if (c.moveToFirst()) {
                    	highscore = c.getInt(1);
                    } 
                } 
			break;
    	}
     
        if (c != null) 
        {
            // The cursor is released from the activity before closing, as in writeHiScores.
            activity.stopManagingCursor(c);
            c.close(); 
        }
        
	    return highscore;
    }
        
	/**
	 * Unlike the methods above, the cursor stays managed by the activity and is not closed here.
	 * Rows come highest score first, and the result is null for tunnel or unknown modes, so
	 * callers must check it.
	 */
	public static Cursor readHiScores(Activity activity, String[] projection, int levelmode, int highscore)
    {
		Cursor c = null;
		switch(readLevelMode(activity, levelmode))
    	{
    	case GAME_EASY_LEVEL:
            c = activity.managedQuery(HightScoreProvider.CONTENT_URI_EASY, projection, null, null, HightScoreProvider.HiScore.DESC_SORT_ORDER);
            break;
        case GAME_MEDIUM_LEVEL:
            c = activity.managedQuery(HightScoreProvider.CONTENT_URI_MEDIUM, projection, null, null, HightScoreProvider.HiScore.DESC_SORT_ORDER);
            break;
        case GAME_HARD_LEVEL:
            c = activity.managedQuery(HightScoreProvider.CONTENT_URI_HARD, projection, null, null, HightScoreProvider.HiScore.DESC_SORT_ORDER);
            break;
    	}
     
        return c;
    }

	public static void writeSensorMode(Context context, int sensormode) 
	{
		SharedPreferences lm = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		SharedPreferences.Editor editor = lm.edit();
		
		editor.putInt(PREFERENCE_MODE_SENSOR, sensormode);
		editor.commit();
	}
	
	public static int readSensorMode(Context context, int sensormode)
	{
		SharedPreferences lm = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		// Returns 10 when no sensor mode has been saved.
		sensormode = lm.getInt(PREFERENCE_MODE_SENSOR, 10);
		
		return sensormode;
	}
	
	public static void writeFogMode(Context context, boolean fogmode) 
	{
		SharedPreferences lm = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		SharedPreferences.Editor editor = lm.edit();
		
		editor.putBoolean(PREFERENCE_MODE_FOG, fogmode);
		editor.commit();
	}
	
	public static boolean readFogMode(Context context, boolean fogmode)
	{
		SharedPreferences lm = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		// Unlike the other boolean settings, fog defaults to off.
		fogmode = lm.getBoolean(PREFERENCE_MODE_FOG, false);
		
		return fogmode;
	}
	
	public static void writeClickTime(Context context, int mClickTimes)
	{
		SharedPreferences clicktimes = context.getSharedPreferences(PREFERENCE_NAME, MODE);
		
		SharedPreferences.Editor editor = clicktimes.edit();
		
		editor.putInt(PREFERENCE_CLICKTIMES_KEY, mClickTimes);
		editor.commit();
		
	}
	
	public static int readClickTime( Context context, int mClickTimes)
	{
            SharedPreferences clicktimes = context.getSharedPreferences(PREFERENCE_NAME, MODE);

            SharedPreferences.Editor editor = clicktimes.edit();

            // Returns 0 when no count has been saved.
            mClickTimes = clicktimes.getInt(PREFERENCE_CLICKTIMES_KEY, 0);
            editor.commit();
            return mClickTimes;
	}
  
}
