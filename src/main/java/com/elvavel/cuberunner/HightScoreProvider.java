package com.elvavel.cuberunner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * Serves three fixed-size score tables, one per difficulty. Only query and update do work. Rows
 * come solely from onCreate, so the tables cannot grow or shrink through this provider.
 */
public class HightScoreProvider extends ContentProvider
{
    static final String LOG_TAG = "HightScoreProvider";
    
    private static final String DATABASE_NAME  = "hiscore.db";
    private static final int    DATABASE_VERSION = 1;
    private static final String TABLE1_NAME = "easy_score_table";
    private static final String TABLE2_NAME = "medium_score_table";
    private static final String TABLE3_NAME = "hard_score_table";
    
    public static final String AUTHORITY = "com.elvavel.cuberunner";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Each URI's path segment is the table name itself. sUriMatcher maps these paths to
     * TABLE1..TABLE3.
     */
    public static final Uri CONTENT_URI_EASY = Uri.parse("content://" + AUTHORITY + "/" + TABLE1_NAME);
    public static final Uri CONTENT_URI_MEDIUM = Uri.parse("content://" + AUTHORITY + "/" + TABLE2_NAME);
    public static final Uri CONTENT_URI_HARD = Uri.parse("content://" + AUTHORITY + "/" + TABLE3_NAME);
    
    private static final int TABLE1 = 1;
    private static final int TABLE2 = 2;
    private static final int TABLE3 = 3;

    private static final UriMatcher sUriMatcher;
    private static HashMap<String, String> sScoreProjectionMap;
    
    /**
     * Column names shared by the provider and GameSettings. The sort strings are passed straight
     * through as ORDER BY clauses.
     */
    public final static class HiScore implements BaseColumns 
    {
        
        public static final String PLAYER_NAME  = "player_name";
        
        public static final String PLAYER_SCORE = "player_score";
        
        public static final String DESC_SORT_ORDER = "player_score DESC";
        
        public static final String ASC_SORT_ORDER = "player_score ASC";
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Instantiates a new database helper
         * @param context
         */
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates the three score tables, each filled with ten empty entries.
         */
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            db.execSQL("CREATE TABLE "+TABLE1_NAME+" ("
                    + HiScore._ID + " INTEGER PRIMARY KEY,"
                    + HiScore.PLAYER_NAME + " TEXT,"
                    + HiScore.PLAYER_SCORE +" INTEGER" + ");");
            for(int i = 1;i<= 10;i++)
            {
                db.execSQL("INSERT INTO "+TABLE1_NAME+" VALUES("+ i +",'',0);");
            }
            
            db.execSQL("CREATE TABLE "+TABLE2_NAME+" ("
                    + HiScore._ID + " INTEGER PRIMARY KEY,"
                    + HiScore.PLAYER_NAME + " TEXT,"
                    + HiScore.PLAYER_SCORE +" INTEGER" + ");");
            for(int i = 1;i<= 10;i++)
            {
                db.execSQL("INSERT INTO "+TABLE2_NAME+" VALUES("+ i +",'',0);");
            }
            
            db.execSQL("CREATE TABLE "+TABLE3_NAME+" ("
                    + HiScore._ID + " INTEGER PRIMARY KEY,"
                    + HiScore.PLAYER_NAME + " TEXT,"
                    + HiScore.PLAYER_SCORE +" INTEGER" + ");");
            for(int i = 1;i<= 10;i++)
            {
                db.execSQL("INSERT INTO "+TABLE3_NAME+" VALUES("+ i +",'',0);");
            }
        }
        
        /**
         * Any version change discards all saved scores and reseeds the empty rows.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS "+TABLE1_NAME);
            db.execSQL("DROP TABLE IF EXISTS "+TABLE2_NAME);
            db.execSQL("DROP TABLE IF EXISTS "+TABLE3_NAME);
            onCreate(db);
        }
    }

    private DatabaseHelper mOpenHelper;
    
    /**
     * Creates the database helper; the database itself is opened lazily.
     */
    @Override
    public boolean onCreate() 
    {
        mOpenHelper = new DatabaseHelper(getContext());
        // mOpenHelper was just assigned with new, so this always yields true.
        return (mOpenHelper == null) ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, 
            String sortOrder) 
    {

        /* Constructs a new query builder and sets its table name */
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) 
        {
            case TABLE1:
                qb.setTables(TABLE1_NAME);
                break;
            case TABLE2:
                qb.setTables(TABLE2_NAME);
                break;
            case TABLE3:
                qb.setTables(TABLE3_NAME);
                break;
        }

        // Only the three mapped columns can be requested in a projection.
        qb.setProjectionMap(sScoreProjectionMap);
        
        String orderBy;
        // Null or empty sort order falls back to highest score first.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = HiScore.DESC_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        /*
         * Gets a readable database. It will create the database if it doesn't exist.
         */
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, 
                null, null, orderBy);

        /*
         * Tells the Cursor what URI to watch, so it knows when its source data changes
         */
        c.setNotificationUri(getContext().getContentResolver(), uri);
        
        return c;
    }
    

    /**
     * Not supported; always returns null.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Not supported; always returns null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) 
    {
        return null;
    }
    
    /**
     * Not supported; nothing is deleted and 0 is returned.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Updates rows of the table matched by uri. A URI that matches none of the three leaves count
     * at 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        int count=0;
        
        switch (sUriMatcher.match(uri)) {
        case TABLE1:
            count = db.update( 
                    TABLE1_NAME, //DB table name that is we are going to update the entry
                    values,      //this ContentValues type parameter will contain the data and its type for the new entry
                    selection,   //selection identifies the exact record 
                    selectionArgs//selectionArgs provides values that will be substituted into the selection
                    );
            break;

             case TABLE2:
            count = db.update( 
                 TABLE2_NAME, //DB table name that is we are going to update the entry
                 values,      //this ContentValues type parameter will contain the data and its type for the new entry
                 selection,   //selection identifies the exact record 
                 selectionArgs//selectionArgs provides values that will be substituted into the selection
                 );
            break;
            
             case TABLE3:
            count = db.update( 
                 TABLE3_NAME, //DB table name that is we are going to update the entry
                 values,      //this ContentValues type parameter will contain the data and its type for the new entry
                 selection,   //selection identifies the exact record 
                 selectionArgs//selectionArgs provides values that will be substituted into the selection
                 );
            break;
        }
        
        // Notifies even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    
    static {
        // Any URI other than the three table paths matches NO_MATCH.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(HightScoreProvider.AUTHORITY, TABLE1_NAME, TABLE1);
        sUriMatcher.addURI(HightScoreProvider.AUTHORITY, TABLE2_NAME, TABLE2);
        sUriMatcher.addURI(HightScoreProvider.AUTHORITY, TABLE3_NAME, TABLE3);
        
        // Identity mapping: exposed names equal the real column names.
        sScoreProjectionMap = new HashMap<String, String>();
        sScoreProjectionMap.put(HiScore._ID, HiScore._ID);
        sScoreProjectionMap.put(HiScore.PLAYER_NAME, HiScore.PLAYER_NAME);
        sScoreProjectionMap.put(HiScore.PLAYER_SCORE, HiScore.PLAYER_SCORE);
    }
    
}
