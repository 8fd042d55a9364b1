/*
 * Runs a 3D runner game and its menus in one activity: the player's dart steers sideways by tilt
 * while rows of boxes stream toward it, a timer turns elapsed ticks into score, and hitting a box
 * plays a particle burst and then opens the game-over panel. onCreate builds the whole scene once
 * (bodies, physics, materials, lights, stage controllers) and then shows the menu. restartGame
 * resets that scene and switches to play. Both phases share mMenuState, which lifecycle callbacks,
 * input handlers and the three controllers all check. Timer tasks and controllers reach the views
 * only by posting Integer codes through mHandler.
 */
package com.elvavel.cuberunner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.OnScoreSubmitObserver;
import com.scoreloop.client.android.ui.OnStartGamePlayRequestObserver;
import com.scoreloop.client.android.ui.PostScoreOverlayActivity;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.bellevel.common.Color;
import net.sf.bellevel.common.DefaultSequence;
import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Int3;
import net.sf.bellevel.common.Rotation;
import net.sf.bellevel.common.SequenceView;
import net.sf.bellevel.control.Controller;
import net.sf.bellevel.effects.particles.ParticleEffect;
import net.sf.bellevel.effects.particles.PointEmitter;
import net.sf.bellevel.physics.ContactSet;
import net.sf.bellevel.physics.GravityForce;
import net.sf.bellevel.physics.PhysicsStage;
import net.sf.bellevel.physics.RigidBodySet;
import net.sf.bellevel.physics.contact.ContactBox;
import net.sf.bellevel.physics.contact.ContactForce;
import net.sf.bellevel.render.BlendNode;
import net.sf.bellevel.render.Box;
import net.sf.bellevel.render.DirectionalLight;
import net.sf.bellevel.render.GeometryNode;
import net.sf.bellevel.render.LightNode;
import net.sf.bellevel.render.Material;
import net.sf.bellevel.render.MaterialNode;
import net.sf.bellevel.render.Mesh;
import net.sf.bellevel.render.PhysicsBodyNode;
import net.sf.bellevel.render.WireframeMesh;

public class GameActivity extends BaseActivity implements OnScoreSubmitObserver, OnStartGamePlayRequestObserver {

	static final String LOG_TAG = "GameActivity";
	
	/**
	 * Y of the ground plane and its backdrop; PositionResponse keeps them at this height while
	 * they follow the player sideways.
	 */
	static final float PLANE_HEIGHT = -0.11f;
	
	static final float TRIANGLE_HEIGHT = 0f;

	static final float CAMERA_ANGLE_X = -0.05f;

	static final float CAMERA_POSITION_Y = 0.4f;

	static final float CAMERA_POSITION_Z = 1.6f;

	/**
	 * Matched as a key code in dispatchKeyEvent, where that case does nothing.
	 */
	static final int MODE = 0;

    /**
     * Request codes for activities started for a result; onActivityResult acts only on
     * SHOW_RESULT.
     */
    private static final int SHOW_RESULT = 0;
    private static final int POST_SCORE = 1;
    
    /**
     * Last status from onScoreSubmit; onActivityResult opens the post-score overlay for any value
     * other than 3 and otherwise finishes.
     */
    private int _submitStatus;

    /**
     * Dialog id that onCreateDialog maps to the non-cancelable "Submitting" progress dialog.
     */
    private static final int DIALOG_PROGRESS = 12;
    
    /**
     * Delay in milliseconds for the welcome-back toast, which onCreate shows only when there is no
     * saved state.
     */
    private static final int WELCOME_BACK_TOAST_DELAY = 2000; // millis

	/**
	 * Columns for the hi-score cursor; SimpleCursorAdapter needs the "_id" column, and the other
	 * two feed the list rows.
	 */
	private static final String[] PROJECTION = new String[] { "_id", "player_name", "player_score" };

	/**
	 * Message codes travel in Message.obj as an Integer, not in Message.what, so every sender
	 * boxes the code and the handler unboxes it in its switch.
	 */
	static final int MESSAGE_UPDATE_TEXT_SCORE = 0;

	static final int MESSAGE_UPDATE_HIGHT_SCORE = 1;

	static final int MESSAGE_UPDATE_COLLISION = 2;

	static final int MESSAGE_COMMIT_SCORE = 3;

	static final int MESSAGE_LOADING_TEXT = 4;

	static final int MESSAGE_CLICK_TEXT = 5;

	static final int MESSAGE_LOAD_GAME_OVER = 6;

	static final int MESSAGE_LOAD_LIST_HIGH_SCORE = 7;

	static final int MESSAGE_RESET_LIST_HIGH_SCORE = 8;

	/**
	 * Created on the UI thread in onCreate; timer tasks and scene controllers post to it whenever
	 * they need a view changed.
	 */
	Handler mHandler;
	
	Context mContext;
	
	/**
	 * Level mode 0 to 3 chosen on the level panel; it keys the stored hi scores, the level name
	 * and the leaderboard mode.
	 */
	int mLevelMode;
	
	/**
	 * True for landscape; it also decides which accelerometer axis GravityController reads.
	 */
	boolean mOrientation;
	
	boolean mSoundMode;
	
	boolean mVibratorMode;
	
	boolean mFogMode;
	
	/**
	 * Raised by PositionResponse on the first hit and consumed exactly once by CollisionAnimation,
	 * which plays sound, burst and vibration.
	 */
	boolean mCollision;

	/**
	 * Stays true from the hit until the particle burst has finished, so the score timer stops
	 * ticking and collision tests are not re-run.
	 */
	boolean mGameOver;
	
	boolean mGamePause;

	/**
	 * Set every 100 ticks; while true, PositionResponse stops recycling boxes and gathers them so
	 * setStagePosition can lay out the next stage pattern.
	 */
	boolean mGameStageable;

	/**
	 * True on odd stages; PositionResponse then fades plane and background toward black instead of
	 * back to the stage colours.
	 */
	boolean mGameWireFrame;
	
	/**
	 * While true, PositionResponse moves the plane and background colours one step per frame; it
	 * clears once they reach their target.
	 */
	boolean mGameColorChanged;

	/**
	 * Respawn pattern 0, 1 or 2, picked at random at the end of each setStagePosition; 0 scatters
	 * boxes, 1 and 2 build a winding corridor of box pairs.
	 */
	int mGameStageMode;
	
	DefaultSequence mDefaultSequence;

	SequenceView mSequenceView;

	LightNode mLightNode;

	BlendNode mBlendNode;

	MaterialNode mNodePlane;

	MaterialNode mNodePlaneEx;

	MaterialNode mNodeTriangle;

	MaterialNode mNodeTriangleSide;

	MaterialNode mNodeTriangleShadow;

	ArrayList<MaterialNode> mNodeBoxs = new ArrayList<MaterialNode>();

	ParticleEffect mParticleEffect;

	PhysicsBodyNode mPhysicsBodyNode;

	PhysicsBodyNode mPhysicsEffectBodyNode;

	RigidBodySet mBodyPlane;

	RigidBodySet mBodyPlaneEx;

	RigidBodySet mBodyTriangle;

	RigidBodySet mBodyTriangleSide;

	RigidBodySet mBodyTriangleShadow;

	RigidBodySet mBodyBoxsV;

	RigidBodySet mBodyBoxs;

	RigidBodySet mBodyTriangleVelocity;

	RigidBodySet mBodyBoxsVelocity;

	ContactSet mContactSet;

	GravityForce mGravityForce;

	/**
	 * Target colours for the fades; the handler re-randomises them at each stage change and
	 * restartGame restores these starting values.
	 */
	Color mPlaneColor = new Color(0.6f, 0.6f, 0.6f, 1f);

	Color mBoxColor = new Color(0.8f, 0.8f, 0f, 1f);

	Color mBgColor = new Color(0.3f, 0.3f, 0.8f, 0.5f);

	/**
	 * Scratch colours reused every frame; mTempBlackColor is the floor the wireframe-stage fade
	 * stops at.
	 */
	Color mTempPlaneColor = new Color(0f, 0f, 0f, 1f);

	Color mTempBlackColor = new Color(0f, 0f, 0f, 1f);

	Color mTempBgColor = new Color(0f, 0f, 0f, 1f);

	/**
	 * Scratch vectors and rotation reused by the controllers every frame; mTempFloat3 also carries
	 * the player position that PositionResponse reads.
	 */
	Float3 mTempFloat3 = new Float3();

	Float3 mTempPos = new Float3();

	Rotation mTempRotation = new Rotation();

	/**
	 * Score timer ticks, one every 500 ms. The score is mGameTime / 2 in whole numbers, so 37
	 * ticks give a score of 18, and a stage changes every 100 ticks (50 seconds).
	 */
	int mGameTime;

	int mGameScore;

	int mGameLevel;

	int mGameStage;

	/**
	 * Tilt sensitivity: 10 plus the stored sensor value. GravityController scales by mGameSensor *
	 * 0.01, so a stored 10 gives 20 and a factor of 0.2.
	 */
	int mGameSensor;

	/**
	 * Score waiting to be submitted online; set by the game-over HiScore button and zeroed after
	 * submitting, and zero makes the Submit button report it is already done.
	 */
	int mGameSubmitScore;
	
	ArrayList<Box> mBoxs = new ArrayList<Box>();

	int mMenuTime;

	/**
	 * Loading countdown. It starts at 6 and drops by one each second, and the loading panel starts
	 * a game only once it falls below 1.
	 */
	int mMenuRemainderTime;

	Timer mGameTimer;

	TimerTask mGameTimerTask;

	Timer mMenuTimer;

	TimerTask mMenuTimerTask;

	/**
	 * Capacity of the box body set; only the first mBodyBoxsCount boxes are moved each frame, and
	 * the rest stay parked at z 100.
	 */
	static final int MAX_BOX_COUNT = 62;

	static final float MAX_BOX_WIDTH = 8.0f;

	static final float MAX_BOX_DEPTH = 10.0f;

	/**
	 * Base forward speed of the boxes; the stored level_mode value is added to it, so a stored 2
	 * gives a speed of 7.
	 */
	static final float MIN_BOX_VELOCITY = 5.0f;

	/**
	 * Index of the box that patterns 1 and 2 chain the next pair from; mGameLastBoxPositionX is
	 * the X anchor written only by setStagePosition.
	 */
	int mGameLastBoxPosition = 0;

	float mGameLastBoxPositionX = 0.0f;

	/**
	 * Sideways velocity of the player, also used for the dart's roll, the camera lead and the
	 * spawn offset in pattern 0.
	 */
	float mBoxVelocity;

	/**
	 * Current and previous tilt readings; GravityController blends the two to smooth the steering.
	 */
	float mBoxCurrentAcceleration;

	float mBoxLastAcceleration;

	/**
	 * Drift for slerp: zero means none, otherwise a magnitude from 1 to 2.5 with a random sign. A
	 * draw of 3*r-1.5 = 0.4 becomes 1.4 and -0.2 becomes -1.2.
	 */
	float mSlerpRandom;

	/**
	 * Launch count read before this launch's increment; onResume shows the rating dialog when it
	 * equals 10.
	 */
	int mClickTimes;

	Random mRandom = new Random();

	/**
	 * How far the box carrier body moved in z since the previous frame; PositionResponse adds it
	 * to every active box.
	 */
	float mTransform;

	float mBodyBoxsZ;

	/**
	 * Z of mBodyBoxsV in the previous frame; it must be zeroed together with that body's position,
	 * or the first delta would jump.
	 */
	float mBodyBoxsLastZ;

	Float3 mTempLastPos = new Float3();

	Float3 mRightposition = new Float3();

	/**
	 * Box indices waiting for placement: all passed boxes during a stage change, or the held first
	 * box of a pair in patterns 1 and 2. It is cleared at the start of every frame.
	 */
	ArrayList<Integer> mGameStageBoxIndex = new ArrayList<Integer>();

	RelativeLayout rlMainmenu, rlSelectlevel, rlSettings, rlLoading, rlGameOver, rlHightScore;

	RelativeLayout rlSettingButtons, rlSettingOutput, rlSettingVibrator, rlInstructions;

	Button btnStartGame, btnSelectLevel, btnSettings, btnRecord, btn_more_game;

	TextView mMenuHiScore, mLevelHiScore, mSettingHiScore;

	TextView mMenuCurrentLevel, mSelectCurrentLevel;

	/**
	 * True while slerp is steering the corridor back toward the anchor X after drifting out.
	 */
	boolean mBack = false;

	/**
	 * True while menus are showing; it decides what onResume, onPause, the touch and key handlers
	 * and all three controllers do.
	 */
	boolean mMenuState = true;

	SeekBar sbCurrent;

	TextView mLoading, mScore, mHiScore, mPauseGame;

	/**
	 * Cursor behind the hi-score list; it is closed before every re-query and in onDestroy.
	 */
	Cursor mCursor;

	ListView listHiScore;

	int mHighScore;

	String mLevel;
	
	/**
	 * Number of boxes PositionResponse moves: 30 after loadBodys, and in restartGame 62 + 12 *
	 * ((int)(mGameLevel / 2.0) - 1), which is 50 when mGameLevel is 0.
	 */
	int mBodyBoxsCount;

	SoundManage mGameMusic, mGameMusicC, mMenuMusic;

    /**
     * Callback for a finished score submission: ends the session status and stores the status that
     * onActivityResult checks.
     */
    public void onScoreSubmit(int status, Exception error) {
    	SLUIApplication.setGamePlaySessionStatus(SLUIApplication.GamePlaySessionStatus.NONE);
        _submitStatus = status;
    }

    /**
     * The dialog cannot be cancelled, so it stays until dismissed in code.
     */
    private Dialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("Submitting");

        return dialog;
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only SHOW_RESULT is handled; results for POST_SCORE and any other code are ignored.
        switch (requestCode) {
        case SHOW_RESULT:
	        if (_submitStatus != 3) {
	        	Intent resultIntent = new Intent(this, PostScoreOverlayActivity.class);
	        	startActivityForResult(resultIntent, POST_SCORE);
	        } else {
	        	finish();
	        }
	        break;
        }
    }

	/**
	 * Any id other than DIALOG_PROGRESS yields null, meaning no dialog is created.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
          case DIALOG_PROGRESS:
            dialog = createProgressDialog();
            break;
        default:
            dialog = null;
        }

        return dialog;
    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The orientation is read and requested before super.onCreate and setContentView, so the
		// layout is first built in the stored orientation.
		mContext = this;
		
		readPrefOrientation();

		if (mOrientation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Window features must be requested before setContentView, so these come before any layout
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    readSoundMode();
	    
	    readVibratorMode();
	    
	    readFogMode();
	    
	    readLevelMode();
	    
	    // The stored count is read and then written back plus one; mClickTimes keeps the value
	    // from before the increment for the check in onResume.
	    readClickTime();
	    
	    writeClickTime();

		// Marks this as a normal session in the current level mode, which MESSAGE_COMMIT_SCORE
		// later sends with the score.
		SLUIApplication.setGamePlaySessionStatus(SLUIApplication.GamePlaySessionStatus.NORMAL);
	    SLUIApplication.setGamePlaySessionMode(mLevelMode);
	    
	    ScoreloopManagerSingleton.get().setOnStartGamePlayRequestObserver(this);
	    
	    // A null saved state means a fresh start rather than a recreation, so the welcome toast is
	    // not repeated after a rotation.
	    if (savedInstanceState == null) {
	    	ScoreloopManagerSingleton.get().showWelcomeBackToast(WELCOME_BACK_TOAST_DELAY);
	    }
	    
	    mGameSensor = (10 + GameSettings.readSensorMode(mContext, mGameSensor));
	    
		super.onCreate(savedInstanceState);
		
		// Defaults the intent data to the hi-score content URI when the launching intent carried
		// none.
		Intent intent = getIntent();
		if (intent.getData() == null) {
			intent.setData(HightScoreProvider.CONTENT_URI);
		}
		mGameMusic = new SoundManage(this, R.raw.run);
		mGameMusicC = new SoundManage(this, R.raw.collision);
		mMenuMusic = new SoundManage(this, R.raw.menu);
		// Zero makes the next loadMenu play the title fly-in once.
		mFirstTime = 0;
		
		readLevelMode();
		
		readHiScores();// read hiscores
		// The layout must be set before any findViewById below, and loadGame and loadMenu both
		// look up views from it.
		setContentView(R.layout.game);
		rlMainmenu = (RelativeLayout) findViewById(R.id.relativeLayout_mainmenu);
		rlSelectlevel = (RelativeLayout) findViewById(R.id.relativeLayout_selectlevel);
		rlSettings = (RelativeLayout) findViewById(R.id.relativeLayout_settings);
		rlLoading = (RelativeLayout) findViewById(R.id.relativeLayout_loading);
		rlGameOver = (RelativeLayout) findViewById(R.id.relativeLayout_gameover);
		rlHightScore = (RelativeLayout) findViewById(R.id.relativeLayout_hightscore);

		// Tapping the pause label resumes; dispatchTouchEvent passes touches through only while
		// this label is visible.
		mPauseGame = (TextView) findViewById(R.id.txt_Pause);
		mPauseGame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResumeGame();
			}
		});

		// The scene is built before the menu, because onResume and onPause call mSequenceView,
		// which loadGame looks up.
		loadGame();// load game view

		loadMenu();// load menu view
		mMenuRemainderTime = 6;

				// The handler of every message: it runs on the UI thread, so it may update views
				// and read fields that the timer thread only posts about.
				mHandler = new Handler() {
					public void handleMessage(Message msg) {
						Integer message = (Integer) msg.obj;
						switch (message) {
						case MESSAGE_UPDATE_TEXT_SCORE:
							// Recomputes score from ticks on the UI thread. The hi-score label
							// follows the live score only while it beats the stored best.
							mGameScore = mGameTime / 2;
							mScore.setText("Score:" + mGameScore);
							if (mGameScore > mHighScore) {
								mHiScore.setText("HiScore:" + mGameScore);
							}
							// Every 100 ticks a new stage starts: the corridor generator is reset
							// and PositionResponse is told to gather boxes for a new layout.
							if ((mGameTime % 100) == 0) {
								mGameStage++;
								resetPos();
								mGameStageable = true;
								float off1 = mRandom.nextFloat();
								float off2 = mRandom.nextFloat();
								// Odd stages get a random box colour (red 0.5–0.9, green 0.3–0.9,
								// blue 0–0.5) and the fade to black; even stages get a grey plane
								// of 0.5–0.7 and a bluish background, and the fade back.
								if ((mGameStage % 2) == 1) {
									mBoxColor.set(0.5f + off1 * 0.4f, 0.3f + off2 * 0.6f, 0.0f + off1 * 0.5f, 1);
									mGameWireFrame = true;
								} else if ((mGameStage % 2) == 0) {
									mPlaneColor.set(0.5f + off1 * 0.2f, 0.5f + off1 * 0.2f, 0.5f + off1
											* 0.2f, 1);
									mBgColor.set(0.0f + off2 * 0.5f, 0.0f + off2 * 0.5f, 0.3f + off2 * 0.6f, 1);
									mGameWireFrame = false;
								}
								Log.i(LOG_TAG, "mGameStage : " + mGameStage);
							}
							break;
						case MESSAGE_UPDATE_HIGHT_SCORE:
							break;
						case MESSAGE_UPDATE_COLLISION:
							Toast.makeText(GameActivity.this, "Collision !!!", Toast.LENGTH_LONG);
							Log.i(LOG_TAG, "Collision !!!");
							break;
						case MESSAGE_COMMIT_SCORE:
							// Submits the pending score with the session mode, then zeroes it so a
							// second Submit press only shows "Already submit!".
							ScoreloopManagerSingleton.get().onGamePlayEnded((double)mGameSubmitScore, SLUIApplication.getGamePlaySessionMode());
							mGameSubmitScore = 0;
							break;
						// Reset clears the table on a worker thread, which then posts
						// MESSAGE_LOAD_LIST_HIGH_SCORE to refill the list from the emptied table.
						case MESSAGE_RESET_LIST_HIGH_SCORE:
							resetListhiScore(listHiScore);
							break;
						case MESSAGE_LOAD_LIST_HIGH_SCORE:
							loadListHiScore(listHiScore);
							break;
						// CollisionAnimation sends this when the burst ends.
						case MESSAGE_LOAD_GAME_OVER:
							loadGameOver();
							break;
						// Each menu-timer second adds " ." to the loading label until the
						// countdown reaches 1, when the label switches to the click prompt.
						case MESSAGE_LOADING_TEXT:
							if (mLoading != null)
								mLoading.setText(mLoading.getText() + " .");
							break;
						case MESSAGE_CLICK_TEXT:
							if (mLoading != null)
								mLoading.setText("Click to start");
							break;
						}
					}
				};
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the menu: rendering restarts so the scene runs behind the menus, and the
		// game timer stays off because mMenuState is true.
		if (mMenuState) {
			setResumeGame();
			readHiScores();// read hiscores
			rlMainmenu.setVisibility(View.VISIBLE);
			loadAd((LinearLayout) rlMainmenu
					.findViewById(R.id.ad_layout));
			mLoading = (TextView) findViewById(R.id.loading_ad);
			mLoading.setText("Loading");
	 		rlLoading.setVisibility(View.GONE);
			if (rlMainmenu.getVisibility() == View.VISIBLE)
				mMenuHiScore.setText("Record :  " + mHighScore);
			if (rlSelectlevel.getVisibility() == View.VISIBLE) {
				mLevelHiScore.setText("Hi Score :  " + mHighScore);
				rlSelectlevel.setVisibility(View.GONE);
			}
			if (rlSettings.getVisibility() == View.VISIBLE) {
				mSettingHiScore.setText("Hi Score :  " + mHighScore);
				rlSettings.setVisibility(View.GONE);
			}
			// If the game-over panel was still open, its score is stored and cleared here so
			// leaving and coming back does not lose it.
			if (rlGameOver.getVisibility() == View.VISIBLE) {
				writeScores();
				mGameScore = 0;
				rlGameOver.setVisibility(View.GONE);
			}
			if (rlHightScore.getVisibility() == View.VISIBLE) {
				rlHightScore.setVisibility(View.GONE);
			}
			if (mSoundMode) {
				mMenuMusic.playLoopMusic();
			}
			// Re-arms the loading countdown, since onPause stopped the menu timer part way
			// through.
			mMenuRemainderTime = 6;
			if(mClickTimes == 10 ){
				showDialog();
			}
			
		} else {
			if (mSoundMode) {
				mGameMusic.playLoopMusic();
			}
			// onPause always calls setPauseGame, so after a pause mGamePause is true and the timer
			// waits until the player taps the pause label.
			if (!mGamePause) {
				setGameTimerStart();
			}
			// The score-submit observer is registered only during play and is removed again in
			// onPause.
			ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Sound is stopped and freed on every pause. The menu branch also halts the countdown and
		// rendering, and the game branch pauses play and both timers.
		if (mMenuState) {
			mMenuMusic.stopMusic();
			mMenuMusic.freeMusic();
			setMenuTimerStop();
			mSequenceView.stop();
		} else {
			mGameMusic.stopMusic();
			mGameMusic.freeMusic();
			mGameMusicC.stopMusic();
			mGameMusicC.freeMusic();
			setPauseGame();
			setGameTimerStop();
			setMenuTimerStop();
			ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the hi-score cursor; it is set to null so that nothing later closes it twice.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled here alone, so the default Back handling never sees it; every other key
		// goes on to super, which hands it to the focused view, such as the name field.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// On the main menu Back finishes the activity, and on any other menu panel it
				// returns to the main menu. During play it pauses first and finishes only if the
				// game is already paused.
				if (mMenuState && rlMainmenu.getVisibility() == View.VISIBLE) {
					finish();
				} else if (mMenuState) {
					loadMenu();
				} else {
					if (mGamePause) {
						finish();
					} else {
						setPauseGame();
					}
				}
				break;
			case MODE:
				break;
			}
		}
		return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean tag;

		// During play with the pause label hidden, every finger lift pauses the game and is
		// swallowed. Otherwise touches pass on, which lets the visible pause label receive its
		// resume click.
		if (ev.getAction() == MotionEvent.ACTION_UP && mPauseGame.getVisibility() == View.INVISIBLE && !mMenuState) {
			setPauseGame();
			tag = false;
		} else {
			tag = super.dispatchTouchEvent(ev);
		}
		return tag;
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	/**
	 * Option menu item ids; PAUSE is added first, which is why onPrepareOptionsMenu can fetch it
	 * as item 0.
	 */
	final int PAUSE = 1;
	final int MUSIC_SWITCH = 2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, PAUSE, 0, R.string.pause);
		menu.add(0, MUSIC_SWITCH, 0, R.string.turnmusic);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing while the menus are up.
		if (mMenuState)
			return false;
		MenuItem pause = menu.getItem(0);
		// The pause item's title follows the render state: Pause while the view runs, Continue
		// while it is stopped.
		if (mSequenceView.isRunning()) {
			pause.setTitle(R.string.pause);
		} else {
			pause.setTitle(R.string.continued);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case PAUSE:
			if (mSequenceView.isRunning()) {
				setPauseGame();
			} else {
				setResumeGame();
			}
			break;
		case MUSIC_SWITCH:
			// Toggles only the in-game music and persists the choice, so the menu music also
			// follows it the next time it would start.
			mSoundMode = !mSoundMode;
			if (mSoundMode) {
				mGameMusic.playLoopMusic();
			} else {
				mGameMusic.stopMusic();
			}
			writeSoundMode();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadGame() {
		mSequenceView = (SequenceView) findViewById(R.id.sequenceview);
		mDefaultSequence = new DefaultSequence();
		mSequenceView.setSequence(mDefaultSequence);
		// Fog on/off and the fog colour come from the settings read earlier in onCreate;
		// restartGame applies them again at each start.
		mSequenceView.fogenable(mFogMode);
		mSequenceView.setfogcolor(mBgColor);
		initialize();
	}

	/**
	 * Order matters: the physics, materials and nodes all refer to the bodies created first, and
	 * loadStage attaches the light node that loadLights filled.
	 */
	private void initialize() {
		// Bodys
		loadBodys();
		// /Physics
		loadPhysics();
		// /Materials
		loadMaterials();
		loadLights();
		loadStage();
	}

	private void loadBodys() {
		// plane
		mBodyPlane = new RigidBodySet(1);
		// Ground and backdrop share a height; PositionResponse later moves them to follow the
		// player's X.
		mBodyPlane.setBodyPosition(0, new Float3(0, PLANE_HEIGHT, 0));
		//planeEx
		mBodyPlaneEx = new RigidBodySet(1);
		mBodyPlaneEx.setBodyPosition(0, new Float3(0, PLANE_HEIGHT, 0));

		// triangle
		mBodyTriangleVelocity = new RigidBodySet(1);
		mBodyTriangleVelocity.setBodyPosition(0, new Float3(0, 0, 0));
		mBodyTriangle = new RigidBodySet(1);
		mBodyTriangle.setBodyPosition(0, new Float3(0, TRIANGLE_HEIGHT, 0));
		// A slight forward pitch of 0.01; PositionResponse keeps this same pitch when it adds
		// roll.
		mBodyTriangle.setBodyRotation(0, new Rotation().setFromAngles(0.01f, 0, 0));

		// triangleSide
		mBodyTriangleSide = new RigidBodySet(1);
		mBodyTriangleSide.setBodyPosition(0, new Float3(0, TRIANGLE_HEIGHT, 0));
		mBodyTriangleSide.setBodyRotation(0, new Rotation().setFromAngles(0.01f, 0, 0));

		// triangleShadow
		mBodyTriangleShadow = new RigidBodySet(1);
		mBodyTriangleShadow.setBodyPosition(0, new Float3(0, TRIANGLE_HEIGHT, 0));

		// Boxs
		mBodyBoxsV = new RigidBodySet(1);
		// Forward speed is 5 plus the stored level_mode, so a stored 0 gives 5 and a stored 3
		// gives 8.
		float bv = MIN_BOX_VELOCITY + GameSettings.readLevelMode(this, mLevelMode);
		mBodyBoxsV.setBodyPosition(0, new Float3(0, 0, 0f));
		mBodyBoxsLastZ = 0f;
		// This body moves steadily along +z; PositionResponse adds its per-frame z change to every
		// active box, which makes the boxes approach the player.
		mBodyBoxsV.setBodyVelocity(0, new Float3(0, 0, bv));
		mBodyBoxs = new RigidBodySet(MAX_BOX_COUNT);
		mBodyBoxsCount = 30;
		// Opening layout at z -15: boxes 0–2 and 3–5 form columns at x -0.5 and +0.5, at z -15.8,
		// -16.6 and -17.4. Boxes 6–35 alternate left and right at offset (i/2)*0.35-0.55, using
		// integer i/2. That gives ±0.5 for boxes 6 and 7 and ±5.4 for boxes 34 and 35, a wall with
		// a gap at the centre.
		for (int i = 0; i < MAX_BOX_COUNT; i++) {
			Float3 position = new Float3(0.0f, 0.0f, -15.0f);
			if (i < 3) {
				position.x -= 0.5f;
				position.z -= (i % 3 + 1) * 0.8f;
				mBodyBoxs.setBodyPosition(i, position);
			} else if (i < 6) {
				position.x += 0.5f;
				position.z -= ((i) % 3 + 1) * 0.8f;
				mBodyBoxs.setBodyPosition(i, position);
			} else if (i < 36) {
				if (i % 2 == 0) {
					position.x -= (i / 2 * 0.35f - 0.55f);
					mBodyBoxs.setBodyPosition(i, position);
				} else {
					position.x += (i / 2 * 0.35f - 0.55f);
					mBodyBoxs.setBodyPosition(i, position);
				}
			} else {
				// Boxes 36 and above are parked at z 100, behind the camera, until restartGame
				// activates some of them.
				mBodyBoxs.setBodyPosition(i, new Float3(0, 0, 100.0f));
			}
		}
	}

	private void loadPhysics() {
		PhysicsStage physics = mDefaultSequence.getPhysicsStage();
		physics.addBodySet(mBodyBoxsV);
		physics.addBodySet(mBodyTriangleVelocity);
		mContactSet = new ContactSet();
		// A 0.2 contact cube on the box carrier, matching the 0.2 box size; stiffness, dissipation
		// and friction for this object are all set to zero.
		mContactSet.addObject(new ContactBox(mBodyBoxsV.getBodyPosition(0, new Float3()), mBodyBoxsV
				.getBodyRotation(0, new Rotation()), new Float3(0.2f, 0.2f, 0.2f)), mBodyBoxsV, 0);

		ContactForce contactForce = new ContactForce(mContactSet);
		contactForce.setObjectStiffness(0, 0f);
		contactForce.setObjectDissipation(0, 0f);
		contactForce.setObjectFriction(0, 0f);
		physics.addContactSet(mContactSet);
		physics.addForce(contactForce);
		// Gravity is set to a default-constructed vector, so no force pulls the bodies down.
		physics.addForce(mGravityForce = new GravityForce(new Float3(), physics));
		mGravityForce.setGravity(new Float3());
	}

	private void loadMaterials() {
		// plane
		// / Geometry
		Float3 floatplanecoordinates[] = { new Float3(-6.0f, 0.0f, 1.0f), new Float3(6.0f, 0.0f, 1.0f),
				new Float3(6.0f, 0.0f, -20.0f), new Float3(-6.0f, 0.0f, -16.0f) };
		Float3 floatplanenormals[] = { new Float3(0.0f, 1.0f, 0.0f), new Float3(0.0f, 1.0f, 0.0f),
				new Float3(0.0f, 1.0f, 0.0f), new Float3(0.0f, 1.0f, 0.0f) };
		Int3 intplanefaces[] = new Int3[2];
		intplanefaces[0] = new Int3(0, 1, 2);
		intplanefaces[1] = new Int3(0, 2, 3);
		Float3 floatplanetexturecoordinates[] = { new Float3(1.0f, 1.0f, 0.0f), new Float3(0.0f, 1.0f, 0.0f),
				new Float3(0.0f, 0.0f, 0.0f), new Float3(1.0f, 0.0f, 0.0f) };
		GeometryNode geometryPlaneNode = new GeometryNode(new Mesh(floatplanecoordinates, floatplanenormals,
				intplanefaces));
		((Mesh) geometryPlaneNode.getGeometry()).setTextureCoordinates(0, floatplanetexturecoordinates);
		// / PhysicsBodyNode
		PhysicsBodyNode planebodynode = new PhysicsBodyNode(mBodyPlane, 0, geometryPlaneNode);
		// / Material
		Material planematerial = (new Material()).setDiffuseColor(new Color(mPlaneColor));
		// / MaterialNode
		mNodePlane = new MaterialNode(planematerial, planebodynode);
		
		// plane extension
		// / Geometry
		Float3 floatplaneexcoordinates[] = { new Float3(-6.0f, 0.0f, -10.0f), new Float3(6.0f, 0.0f, -10.0f),
				new Float3(6.0f, 6.0f, -10.0f), new Float3(-6.0f, 6.0f, -8.0f) };
		Float3 floatplaneexnormals[] = { new Float3(0.0f, 0.0f, 1f), new Float3(0.0f, 0.0f, 1f),
				new Float3(0.0f, 0.0f, 1f), new Float3(0.0f, 0.0f, 1f) };
		Int3 intplaneexfaces[] = new Int3[2];
		intplaneexfaces[0] = new Int3(0, 1, 2);
		intplaneexfaces[1] = new Int3(0, 2, 3);
		GeometryNode geometryPlaneExNode = new GeometryNode(new Mesh(floatplaneexcoordinates, floatplaneexnormals,
				intplaneexfaces));
		// / PhysicsBodyNode
		PhysicsBodyNode planeexbodynode = new PhysicsBodyNode(mBodyPlaneEx, 0, geometryPlaneExNode);
		// / Material
		Material planeexmaterial = (new Material()).setDiffuseColor(new Color(mBgColor));
		// / MaterialNode
		mNodePlaneEx = new MaterialNode(planeexmaterial, planeexbodynode);

		// triangle
		// / Geometry
		Float3 floattrianglecoordinates[] = { new Float3(0.0f, -0.02f, -0.07f), new Float3(0.05f, -0.02f, 0.08f),
				new Float3(0.0f, -0.02f, -0.20f), new Float3(-0.05f, -0.02f, 0.08f) };
		Float3 floattrianglenormals[] = { new Float3(0.0f, 1.0f, 0.0f), new Float3(0.0f, 1.0f, 0.0f),
				new Float3(0.0f, 1.0f, 0.0f), new Float3(0.0f, 1.0f, 0.0f) };
		Int3 inttrianglefaces[] = new Int3[2];
		inttrianglefaces[0] = new Int3(0, 1, 2);
		inttrianglefaces[1] = new Int3(0, 2, 3);
		Float3 floattriangletexturecoordinates[] = { new Float3(1.0f, 0.0f, 0.0f), new Float3(1.0f, 1.0f, 0.0f),
				new Float3(0.0f, 1.0f, 0.0f), new Float3(0.0f, 0.0f, 0.0f) };
		GeometryNode geometrytriangleNode = new GeometryNode(new Mesh(floattrianglecoordinates, floattrianglenormals,
				inttrianglefaces));
		((Mesh) geometrytriangleNode.getGeometry()).setTextureCoordinates(0, floattriangletexturecoordinates);
		// / PhysicsBodyNode
		mPhysicsBodyNode = new PhysicsBodyNode(mBodyTriangle, 0, geometrytriangleNode);

		// ParticleEffect
		// / ParticleEffect
		mParticleEffect = new ParticleEffect(150, mDefaultSequence);
		// / ParticleEmitter
		mParticleEffect.addParticleEmitter(new PointEmitter().setMinSpeed(0.3f).setMaxSpeed(0.8f).setEmissionRate(
				150f).setStopTime(0.1f));
		// / Color
		mParticleEffect.setInitialColor(new Color(.8f, 0.8f, 0f, 1f));
		mParticleEffect.setFinalColor(new Color(.8f, 0.8f, 0f, 0f));
		// / PointCloud
		mParticleEffect.getPointCloud().setSizeIsPixels(false);
		mParticleEffect.getPointCloud().setPointSize(0.01f);
		mParticleEffect.setParticleLifetime(2.5f);
		mParticleEffect.setAutomaticStopEnabled(true);
		// / Material
		Material PointMaterial = (new Material()).setDiffuseColor(new Color(.8f, .8f, .8f, 1f));
		// / MaterialNode
		MaterialNode materialNode = new MaterialNode(PointMaterial, new GeometryNode(mParticleEffect.getPointCloud()));
		// / BlendNode
		mBlendNode = new BlendNode(BlendNode.SourceFactor.SrcAlpha, BlendNode.DestinationFactor.One, materialNode);
		// / LightNode
		LightNode explosionLightNode = new LightNode(mBlendNode);
		// / DirectionalLight
		explosionLightNode.addLight(new DirectionalLight().setAmbientColor(new Color(1f, 1f, 1f)));
		mParticleEffect.addRenderTreeNode(explosionLightNode, mPhysicsBodyNode);
		// / PhysicsBodyNode
		mPhysicsEffectBodyNode = new PhysicsBodyNode(mBodyTriangle, 0, new GeometryNode(mParticleEffect
				.getPointCloud()));

		// triangle
		// / Material
		Material trianglematerial = (new Material()).setDiffuseColor(new Color(0.6f, 0.6f, 0.5f, 1f));
		// / MaterialNode
		mNodeTriangle = new MaterialNode(trianglematerial);

		// triangleSide
		// / Geometry
		Float3 floattrianglesidecoordinates[] = { new Float3(0.0f, -0.02f, -0.05f), new Float3(0.06f, -0.02f, 0.11f),
				new Float3(0.0f, -0.02f, -0.21f), new Float3(-0.06f, -0.02f, 0.11f) };
		Float3 floattrianglesidenormals[] = { new Float3(0.0f, 1.0f, 0.0f), new Float3(0.0f, 1.0f, 0.0f),
				new Float3(0.0f, 1.0f, 0.0f), new Float3(0.0f, 1.0f, 0.0f) };
		Int3 inttrianglesidefaces[] = new Int3[2];
		inttrianglesidefaces[0] = new Int3(0, 1, 2);
		inttrianglesidefaces[1] = new Int3(0, 2, 3);
		Float3 floattrianglesidetexturecoordinates[] = { new Float3(1.0f, 0.0f, 0.0f), new Float3(1.0f, 1.0f, 0.0f),
				new Float3(0.0f, 1.0f, 0.0f), new Float3(0.0f, 0.0f, 0.0f) };
		Mesh mesh=new Mesh(floattrianglesidecoordinates, floattrianglesidenormals,
				inttrianglesidefaces);
		WireframeMesh wireframeMesh=new WireframeMesh(mesh,0.5f);
		GeometryNode geometrytrianglesideNode = new GeometryNode(wireframeMesh);
		((Mesh) geometrytriangleNode.getGeometry()).setTextureCoordinates(0, floattrianglesidetexturecoordinates);
		// / PhysicsBodyNode
		PhysicsBodyNode PhysicsSideBodyNode = new PhysicsBodyNode(mBodyTriangleSide, 0, geometrytrianglesideNode);
		// / Material
		Material trianglesidematerial = (new Material()).setDiffuseColor(new Color(0.0f, 0.0f, 0.0f, 1f));
		// / MaterialNode
		mNodeTriangleSide = new MaterialNode(trianglesidematerial, PhysicsSideBodyNode);

		// triangleShadow
		// / Geometry
		Float3 floattriangleshadowcoordinates[] = { new Float3(0.0f, -0.09f, -0.08f), new Float3(0.05f, -0.09f, 0.07f),
				new Float3(0.0f, -0.09f, -0.20f), new Float3(-0.05f, -0.09f, 0.07f) };
		Float3 floattriangleshadownormals[] = { new Float3(0.0f, 1.0f, 0.0f), new Float3(0.0f, 1.0f, 0.0f),
				new Float3(0.0f, 1.0f, 0.0f), new Float3(0.0f, 1.0f, 0.0f) };
		Int3 inttriangleshadowfaces[] = new Int3[2];
		inttriangleshadowfaces[0] = new Int3(0, 1, 2);
		inttriangleshadowfaces[1] = new Int3(0, 2, 3);
		Float3 floattriangleshadowtexturecoordinates[] = { new Float3(1.0f, 0.0f, 0.0f),
				new Float3(1.0f, 1.0f, 0.0f), new Float3(0.0f, 1.0f, 0.0f), new Float3(0.0f, 0.0f, 0.0f) };
		GeometryNode geometrytriangleshadowNode = new GeometryNode(new Mesh(
				floattriangleshadowcoordinates, floattriangleshadownormals, inttriangleshadowfaces));
		((Mesh) geometrytriangleshadowNode.getGeometry()).setTextureCoordinates(0, floattriangleshadowtexturecoordinates);
		// / PhysicsBodyNode
		PhysicsBodyNode triangleshadowbodynode = new PhysicsBodyNode(mBodyTriangleShadow, 0, geometrytriangleshadowNode);
		// / Material
		Material triangleshadowmaterial = (new Material()).setDiffuseColor(new Color(0.0f, 0.0f, 0.0f, 1f));
		// / MaterialNode
		mNodeTriangleShadow = new MaterialNode(triangleshadowmaterial, triangleshadowbodynode);

		// Each box gets its own Box geometry and Material so that wireframe and colour can change
		// per box. The colour mixes red r with green 1-r, so r 0.25 gives (0.25, 0.75, 0).
		for (int i = 0; i < MAX_BOX_COUNT; i++) {
			// / Geometry
			mBoxs.add(new Box(0.2f, 0.2f, 0.2f));
			// / GeometryNode
			GeometryNode geometryboxNode = new GeometryNode(mBoxs.get(i));
			// / PhysicsBodyNode
			PhysicsBodyNode boxbodynode = new PhysicsBodyNode(mBodyBoxs, i, geometryboxNode);
			// / Material
			float random = mRandom.nextFloat();
			Material boxmaterial = (new Material()).setDiffuseColor(new Color(random, 1 - random, 0f, 1f));
			// / MaterialNode
			MaterialNode boxmaterialNode = new MaterialNode(boxmaterial, boxbodynode);
			mNodeBoxs.add(boxmaterialNode);
		}

	}

	/**
	 * Two directional lights, a white one and a green-tinted one. Only the plane, backdrop and
	 * boxes are attached here; showTrangle adds the player nodes when a game starts.
	 */
	private void loadLights() {
		mLightNode = new LightNode();
		mLightNode.addLight(new DirectionalLight().setDirection(new Float3(-1, -1, -1).normalize()).setDiffuseColor(
				new Color(1f, 1f, 1f)));
		mLightNode.addLight(new DirectionalLight().setDirection(new Float3(1, -1, -1).normalize()).setDiffuseColor(
				new Color(0.5f, 0.8f, 0.5f)));
		mLightNode.addChild(mNodePlane);
		mLightNode.addChild(mNodePlaneEx);
		for (MaterialNode boxs : mNodeBoxs) {
			mLightNode.addChild(boxs);
		}
	}

	private void loadStage() {
		// PositionResponse sets the camera again every frame.
		mDefaultSequence.getRenderStage().setBackgroundColor(new Color(mBgColor));
		mDefaultSequence.getRenderStage().setCameraPosition(new Float3(0, CAMERA_POSITION_Y, CAMERA_POSITION_Z));
		mDefaultSequence.getRenderStage().setCameraRotation(new Rotation().setFromAngles(CAMERA_ANGLE_X, 0, 0));
		mDefaultSequence.getRenderStage().getRootNode().addChild(mLightNode);
		// Far clip of 15 from a camera at z 1.6: boxes spawned at z -15 and beyond start past it
		// and come into view as they approach.
		mDefaultSequence.getRenderStage().setFarClipDistance(15);
		mDefaultSequence.getRenderStage().setNearClipDistance(0.01f);
		// Controllers run with the scene: steering velocity, collision response, and then
		// placement of all bodies, boxes, colours and camera.
		mDefaultSequence.getControlStage().addController(new GravityController());
		mDefaultSequence.getControlStage().addController(new CollisionAnimation());
		mDefaultSequence.getControlStage().addController(new PositionResponse(mBodyBoxsV));
	}

	/**
	 * Attaching and detaching these three nodes is what shows or hides the player;
	 * CollisionAnimation hides them, and restartGame shows them again.
	 */
	private void showTrangle() {
		mLightNode.addChild(mNodeTriangle);
		mLightNode.addChild(mNodeTriangleSide);
		mLightNode.addChild(mNodeTriangleShadow);
	}

	private void hideTrangle() {
		mLightNode.removeChild(mNodeTriangle);
		mLightNode.removeChild(mNodeTriangleSide);
		mLightNode.removeChild(mNodeTriangleShadow);
	}

	private void setPauseGame() {
		mGamePause = true;
		mSequenceView.stop();
		// In menu state only rendering stops, because the game timer runs only during play.
		if (!mMenuState) {
			setGameTimerStop();
		}
		mPauseGame.setVisibility(View.VISIBLE);
	}

	private void setResumeGame() {
		mGamePause = false;
		mPauseGame.setVisibility(View.INVISIBLE);
		mSequenceView.start();
		// Rendering always restarts; the score timer restarts only during play.
		if (!mMenuState) {
			setGameTimerStart();
		}
	}

	private void restartGame() {
		mMenuMusic.stopMusic();
		mMenuMusic.freeMusic();
		setPauseGame();
		boolean restarted = false;
		// Pauses and waits in 100 ms steps until the view reports it has stopped before resetting
		// colours, positions and nodes that the controllers read.
		while (!restarted) {
			if ((mSequenceView.isRunning())) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			} else {
				mPlaneColor.set(0.6f, 0.6f, 0.6f, 1f);

				mBoxColor.set(0.8f, 0.8f, 0f, 1f);

				mBgColor.set(0.3f, 0.3f, 0.8f, 0.5f);

				mTempPlaneColor.set(0f, 0f, 0f, 1f);

				mTempBlackColor.set(0f, 0f, 0f, 1f);

				mTempBgColor.set(0f, 0f, 0f, 1f);

				mTempFloat3.set(0f, 0f, 0f);

				mTempPos.set(0f, 0f, 0f);

				mTempRotation.setFromAngles(0, 0, 0);

				mTempLastPos.set(0f, 0f, 0f);

				mRightposition.set(0f, 0f, 0f);
				
				mGameColorChanged = true;

				mGameStageMode = 0;

				mGameWireFrame = false;

				// Removing before adding keeps the dart from being attached twice, whether or not
				// a collision removed it.
				mNodeTriangle.removeChild(mPhysicsBodyNode);
				mNodeTriangle.addChild(mPhysicsBodyNode);
				showTrangle();

				// Removes the previous game's burst node so it is not drawn at the start.
				mLightNode.removeChild(mPhysicsEffectBodyNode);

				readLevel();

				// Same speed rule as loadBodys; the last z is zeroed together with the carrier's
				// position so the first frame's delta is zero.
				float bv = MIN_BOX_VELOCITY + GameSettings.readLevelMode(this, mLevelMode);
				mBodyBoxsV.setBodyPosition(0, new Float3(0, 0, 0f));
				mBodyBoxsLastZ = 0f;
				mBodyBoxsV.setBodyVelocity(0, new Float3(0, 0, bv));
				mBodyTriangleVelocity.setBodyPosition(0, new Float3(0, 0, 0));
				mBodyBoxsCount = (MAX_BOX_COUNT + 12 * ((int) (mGameLevel / 2.0) - 1));
				// Rebuilds the opening layout from loadBodys. Boxes 36 up to the active count are
				// spread at random, with x in [-4, 4) and z in (-27, -17]; the rest are parked at
				// z 100.
				for (int i = 0; i < MAX_BOX_COUNT; i++) {
					Float3 position = new Float3(0.0f, 0.0f, -15.0f);
					if (i < 3) {
						position.x -= 0.5f;
						position.z -= (i % 3 + 1) * 0.8f;
						mBodyBoxs.setBodyPosition(i, position);
					} else if (i < 6) {
						position.x += 0.5f;
						position.z -= ((i) % 3 + 1) * 0.8f;
						mBodyBoxs.setBodyPosition(i, position);
					} else if (i < 36) {
						if (i % 2 == 0) {
							position.x -= (i / 2 * 0.35f - 0.55f);
							mBodyBoxs.setBodyPosition(i, position);
						} else {
							position.x += (i / 2 * 0.35f - 0.55f);
							mBodyBoxs.setBodyPosition(i, position);
						}
					} else if(i <mBodyBoxsCount){

						mBodyBoxs.setBodyPosition(i, new Float3(mRandom
								.nextFloat()
								* MAX_BOX_WIDTH - MAX_BOX_WIDTH / 2.0f, 0.0f, -17.0f
								- MAX_BOX_DEPTH * mRandom.nextFloat()));

					}else
					{
						mBodyBoxs.setBodyPosition(i, new Float3(0, 0, 100.0f));
					}
				}
				// Back to solid boxes with random red-green colours, matching stage 0.
				for (int i = 0; i < MAX_BOX_COUNT; i++) {
					mBoxs.get(i).setWireframe(false);
					float random = mRandom.nextFloat();
					mNodeBoxs.get(i).getMaterial().setDiffuseColor(
							new Color(random, 1 - random, 0f, 1f));
				}
				restarted = true;
			}
		}
		// Counters restart here, so the first stage change comes after another 100 ticks.
		mGameStage = 0;
		mGameScore = 0;
		mGameTime = 0;
		readHiScores();// read hiscores
		readFogMode();
		readSoundMode();
		readVibratorMode();
		mSequenceView.fogenable(mFogMode);
		mSequenceView.setfogcolor(mBgColor);
		// Resume happens while mMenuState is still true, so it starts only rendering; the game
		// timer is started explicitly just below.
		setResumeGame();
		setMenuTimerStop();
		setGameTimerStart();
		if (mSoundMode) {
			mGameMusic.playLoopMusic();
		}
		// From here on the controllers and timer treat the game as running; the game layout is
		// shown over the menu layout.
		mMenuState = false;
		View game_view = findViewById(R.id.game_layout);
		View menu_view = findViewById(R.id.menu_layout);
		game_view.setVisibility(View.VISIBLE);
		menu_view.setVisibility(View.INVISIBLE);
		// Picks up any sensitivity change made on the settings panel since onCreate.
		mGameSensor = (10 + GameSettings.readSensorMode(mContext, mGameSensor));
		mScore = (TextView) findViewById(R.id.txtScore);
		mScore.setText("Score:" + mGameScore);
		mHiScore = (TextView) findViewById(R.id.txtHiScore);
		mHiScore.setText("HiScore:" + mHighScore);
	}

	private void displayScore() {
		// Runs on the timer thread: only the tick count changes here, and the score and labels are
		// updated when the handler receives the message.
		mGameTime++;
		Message message = Message.obtain();
		message.obj = MESSAGE_UPDATE_TEXT_SCORE;
		mHandler.sendMessage(message);
	}

	public void writeScores() {
		// Stores the current score under this level; GameSettings decides whether it enters the
		// table.
		GameSettings.writeHiScores(this, mGameLevel, mGameScore);
	}

	private void setGameTimerStart() {
		// Does nothing while a timer exists, so repeated calls cannot start two tick streams.
		// First tick after 1 s, then every 500 ms, on a daemon thread.
		if (mGameTimer == null) {
			if (mGameTimerTask == null) {
				mGameTimerTask = new TimerTask() {
					public void run() {
						// Checked on every tick: no score accrues once a hit is registered or the
						// menus are up.
						if (!mGameOver && !mMenuState) {
							displayScore();
						}
					}
				};
			}
			mGameTimer = new Timer(true);
			mGameTimer.schedule(mGameTimerTask, 1000, 500);
		}
	}

	private void setGameTimerStop() {
		if (mGameTimer != null) {
			// The task is dropped as well, because a cancelled TimerTask cannot be scheduled
			// again; the next start creates a new one.
			mGameTimerTask.cancel();
			mGameTimerTask = null;
			mGameTimer.cancel();
			mGameTimer.purge();
			mGameTimer = null;
		}
	}

	private void setStagePosition(RigidBodySet body, Float3 basepos) {
		// Odd stages turn every box into a wireframe coloured with mBoxColor. Even stages make
		// boxes solid and give each a random colour. In the green term 1 / (1 + stage % 3) is
		// integer division, so stage 6 gives 1 - r and stage 2 gives -r.
		if ((mGameStage % 2) == 1) {

			for (int i = 0; i < MAX_BOX_COUNT; i++) {
				mBoxs.get(i).setWireframe(true);
				mNodeBoxs.get(i).getMaterial().setDiffuseColor(mBoxColor);
			}
			mGameColorChanged = true;
		} else if ((mGameStage % 2) == 0) {

			for (int i = 0; i < MAX_BOX_COUNT; i++) {
				mBoxs.get(i).setWireframe(false);
				float random = mRandom.nextFloat();
				mBoxColor.set(random, 1 / (1 + mGameStage % 3) - random, random / (1 + mGameStage % 5), 1);
				mNodeBoxs.get(i).getMaterial().setDiffuseColor(mBoxColor);
			}
			mGameColorChanged = true;
		}
		// The new layout starts 10 units ahead of the player's body position, and basepos itself
		// is changed.
		basepos.z -= MAX_BOX_DEPTH;

		// Same shape as the opening layout, but measured from the player's X. On stages where
		// stage % 3 == 2 the wall spreads with step 0.45 and offset 0.85, so boxes 6 and 7 still
		// sit at ±0.5 and boxes 34 and 35 at ±6.8. Gathered boxes past index 35 are not placed.
		for (int i = 0; i < mGameStageBoxIndex.size(); i++) {
			Float3 position = new Float3(basepos);
			if (i < 3) {
				position.x -= 0.5f;
				position.z -= (i % 3 + 1) * 0.8f;
				// The last left-column box becomes the anchor for patterns 1 and 2, and its X
				// becomes the corridor's reference X.
				mGameLastBoxPosition = mGameStageBoxIndex.get(i);
				mGameLastBoxPositionX = position.x;
				body.setBodyPosition(mGameStageBoxIndex.get(i), position);
			} else if (i < 6) {
				position.x += 0.5f;
				position.z -= ((i) % 3 + 1) * 0.8f;
				body.setBodyPosition(mGameStageBoxIndex.get(i), position);
			} else if (mGameStage % 3 == 2 && i < 36) {
				if (i % 2 == 0) {
					position.x -= (i / 2 * 0.45f - 0.85f);
					body.setBodyPosition(mGameStageBoxIndex.get(i), position);
				} else {
					position.x += (i / 2 * 0.45f - 0.85f);
					body.setBodyPosition(mGameStageBoxIndex.get(i), position);
				}
			} else if (mGameStage % 3 != 2 && i < 36) {
				if (i % 2 == 0) {
					position.x -= (i / 2 * 0.35f - 0.55f);
					body.setBodyPosition(mGameStageBoxIndex.get(i), position);
				} else {
					position.x += (i / 2 * 0.35f - 0.55f);
					body.setBodyPosition(mGameStageBoxIndex.get(i), position);
				}
			}
		}
		// Gathering ends here, and a random respawn pattern 0–2 is chosen for the rest of the
		// stage.
		mGameStageable = false;
		mGameStageMode = (int) (Math.random() * 3);
	}

	/**
	 * Drifts a corridor X away from the anchor and back. With mSlerpRandom 2, each call adds 0.2
	 * until the distance exceeds 2, then mBack turns on. It then subtracts 0.2 per call, snaps to
	 * the anchor within 0.1, and on the following call clears the drift.
	 */
	private float slerp(float lastpos) {
		float nowregionpos = lastpos;
		if (mSlerpRandom != 0) {
			if (mBack) {
				if (nowregionpos != mGameLastBoxPositionX) {

					nowregionpos -= mSlerpRandom * 0.10f;
					if (Math.abs(nowregionpos - mGameLastBoxPositionX) <= 0.1f) {
						nowregionpos = mGameLastBoxPositionX;
					}
				} else {
					mSlerpRandom = 0;
					mBack = false;
				}
			} else {
				if (Math.abs(nowregionpos - mGameLastBoxPositionX) > Math.abs(mSlerpRandom)) {
					mBack = true;
				} else {

					nowregionpos += mSlerpRandom * 0.10f;
				}
			}
		}
		return nowregionpos;
	}
	/**
	 * Corridor width limits and the state of the width and sway generators used by pattern 2;
	 * resetPos restores the starting values at each stage change.
	 */
	private final float MAX_WIDTH=1.5f;
	private final float NORMAL_WIDTH=1.0f;
	private final float MIN_WIDTH=0.8f;
	
	private final float MAX_AMPLITUDE=1.0f;
	private final float MIN_AMPLITUDE=0.5f;
	private final float AMPLITUDE_CH=0.2f;
	/**
	 * A negative amplitude means the 0.5 minimum is not added in getPos, so the sway stays near
	 * zero until the first amplitude change.
	 */
	private float mAmplitude=-0.01f;
	private float mTargetWidth = NORMAL_WIDTH;
	private float mCurrent_Width = NORMAL_WIDTH;
	private float mPace = 0.1f;
	boolean isFirst = true;
	int mSwayAngle = 0;
	private void resetPos(){
		mAmplitude=-0.01f;
		mTargetWidth = NORMAL_WIDTH;
		mCurrent_Width = NORMAL_WIDTH;
		isFirst = true;
		mSwayAngle = 0;
	}
	/**
	 * Advances width and sway for one pair. mSwayAngle grows by 0 to 29 per call; once it passes 179
	 * it wraps to 0 and the amplitude random-walks by up to ±0.2 until it lies in [0, 1]. The
	 * result is MathHelper.ffsin(mSwayAngle) times (amplitude + 0.5), so an amplitude of 0.3 gives a
	 * factor of 0.8.
	 */
	private float getPos(){
		
		
		widthCal();
	
		if(mSwayAngle>179){
			mSwayAngle = 0;
			do{
				if(mRandom.nextBoolean())
					mAmplitude += mRandom.nextFloat()*AMPLITUDE_CH;
				else
					mAmplitude -= mRandom.nextFloat()*AMPLITUDE_CH;
			}while(mAmplitude > MAX_AMPLITUDE ||mAmplitude<0);
			
		}else{
			mSwayAngle += mRandom.nextInt(30);
		}
	
		return MathHelper.ffsin(mSwayAngle)*(mAmplitude+(mAmplitude<0 ? 0.0f:MIN_AMPLITUDE));
	
	}

	/**
	 * Near width 1.0 the width snaps to 1.0, and with a 10% chance (draws 90–99) a target in [0.8,
	 * 1.5) is chosen. The width moves 0.1 per call toward the target, then steps back toward 1.
	 * For a target of 1.34 that is 1.1, 1.2, 1.3, then down 1.2 and 1.1, then 1.0.
	 */
	private void widthCal(){

		if(Math.abs(mCurrent_Width-NORMAL_WIDTH)<mPace)
		{
			mTargetWidth =NORMAL_WIDTH;
			mCurrent_Width = NORMAL_WIDTH;
			isFirst = true;
				if(mRandom.nextInt(100)>89){
					
					mTargetWidth = mRandom.nextFloat()*((MAX_WIDTH-NORMAL_WIDTH)+(NORMAL_WIDTH-MIN_WIDTH))+MIN_WIDTH;
					if(Math.abs(mTargetWidth-NORMAL_WIDTH)>mPace){
						mCurrent_Width += (mTargetWidth > mCurrent_Width ? +mPace:-mPace);
					}
				}
			}else if(isFirst){
						if(Math.abs(mTargetWidth - mCurrent_Width)>mPace){
							mCurrent_Width += (mTargetWidth > mCurrent_Width ? +mPace:-mPace);
						}else{
							isFirst=false;
						}
			}
			else{
				mCurrent_Width += (NORMAL_WIDTH > mCurrent_Width ? +mPace:-mPace);
			}
	
	}
	private class GravityController extends Controller {
		private Float3 acceleration = new Float3();

		public GravityController() {

		}

		@Override
		public void execute(float time, float dt) {
			// In the menus the sideways velocity is zeroed once; the non-zero check keeps this
			// from repeating every frame.
			if (mMenuState) {
				if (mBoxCurrentAcceleration != 0.0f) {
					mBoxCurrentAcceleration = 0.0f;
					mBoxVelocity = 0.0f;
					mTempFloat3.set(mBoxVelocity, 0.0f, 0.0f);
					mBodyTriangleVelocity.setBodyVelocity(0, mTempFloat3);
					mBoxLastAcceleration = mBoxCurrentAcceleration;
				}
			} else {
				mDefaultSequence.getInputStage().getAcceleration(acceleration);
				// Landscape steers with the Y axis and portrait with the negated X axis.
				if (mOrientation)
					mBoxCurrentAcceleration = acceleration.y;
				else
					mBoxCurrentAcceleration = -1 * acceleration.x;
				// Blends the last and current tilt and scales it by sensitivity. With readings of
				// 1 then 2 and mGameSensor 20: (0.8 + 2.4) * 0.2 = 0.64.
				mBoxVelocity = (0.80f * mBoxLastAcceleration + 1.2f * mBoxCurrentAcceleration) * (mGameSensor * 0.01f);
				mTempFloat3.set(mBoxVelocity, 0.0f, 0.0f);
				mBodyTriangleVelocity.setBodyVelocity(0, mTempFloat3);
				mBoxLastAcceleration = mBoxCurrentAcceleration;
			}
		}
	}

	private class CollisionAnimation extends Controller {

		@Override
		public void execute(float time, float dt) {
			// Does nothing until a hit. mCollision is handled on the first frame only, while
			// mGameOver keeps the check alive until the burst ends.
			if (mCollision || mGameOver) {
				if (mCollision) {
					if (mSoundMode) {
						mGameMusicC.playMusic();
					}
					// The dart geometry and the player nodes come off, and the burst node goes on,
					// so only the explosion shows at the player's spot.
					mNodeTriangle.removeChild(mPhysicsBodyNode);
					hideTrangle();

					mLightNode.addChild(mPhysicsEffectBodyNode);
					mParticleEffect.start();
					mCollision = false;
					Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					if (mVibratorMode) {
						vib.vibrate(200);
					}
				}
				// Once the burst has stopped, play ends: flags reset, menu state on, timer off.
				// The panel change is posted through mHandler rather than made here.
				if (!mMenuState && !mParticleEffect.isRunning()) {
					mCollision = false;
					mGameOver = false;
					mMenuState = true;
					setGameTimerStop();
					Message message = Message.obtain();
					message.obj = MESSAGE_LOAD_GAME_OVER;
					mHandler.sendMessage(message);
				}
			}
		}
	}

	private class PositionResponse extends Controller {
		private RigidBodySet bodybox;

		PositionResponse(RigidBodySet bodybox) {
			this.bodybox = bodybox;
		}

		@Override
		public void execute(float time, float dt) {
			// The active count is read once, so a change made by restartGame takes effect on the
			// next frame.
			int numPositions = mBodyBoxsCount;

			Float3 trianglepos = mBodyTriangleVelocity.getBodyPosition(0, mTempFloat3);
			// The visible dart, side and shadow follow the physics body's X at a fixed height and
			// z 0, rolling by -velocity/4; a velocity of 0.64 gives -0.16.
			mTempPos.set(trianglepos.x, TRIANGLE_HEIGHT, 0);
			mBodyTriangle.setBodyPosition(0, mTempPos);
			mTempRotation.setFromAngles(0.01f, 0, -mBoxVelocity / 4);
			mBodyTriangle.setBodyRotation(0, mTempRotation);

			mBodyTriangleSide.setBodyPosition(0, mTempPos);
			mTempRotation.setFromAngles(0.01f, 0, -mBoxVelocity / 4);
			mBodyTriangleSide.setBodyRotation(0, mTempRotation);

			mBodyTriangleShadow.setBodyPosition(0, mTempPos);

			// Ground and backdrop slide with the player, so the ground never runs out sideways.
			mTempPos.set(trianglepos.x, PLANE_HEIGHT, 0);
			mBodyPlane.setBodyPosition(0, mTempPos);
			mBodyPlaneEx.setBodyPosition(0, mTempPos);
			if(mGameColorChanged){
			if (mGameWireFrame) {
				// fade plane and background towards black
				Color plane = mNodePlane.getMaterial().getDiffuseColor(
						mTempPlaneColor);

				Color background = mDefaultSequence.getRenderStage().getBackgroundColor(
						mTempBgColor);
				// Darkens the plane by 0.1 and the background by 0.03/0.03/0.08 per frame. Once
				// either goes below black, both are pinned to black and the plane drops to y -1.
				plane.red -= 0.1f;
				plane.green -= 0.1f;
				plane.blue -= 0.1f;
				background.red -= 0.03f;
				background.green -= 0.03f;
				background.blue -= 0.08f;
				background.alpha=0.5f;
				if (plane.less(mTempBlackColor)
						|| background.less(mTempBlackColor)) {
					plane.set(mTempBlackColor);
					background.set(mTempBlackColor);
					mGameColorChanged = false;
					mTempPos.set(trianglepos.x, -1.0f, 0);
					mBodyPlane.setBodyPosition(0, mTempPos);
					mBodyPlaneEx.setBodyPosition(0, mTempPos);
				}

				mNodePlane.getMaterial().setDiffuseColor(plane);
				mNodePlaneEx.getMaterial().setDiffuseColor(background);

				mDefaultSequence.getRenderStage().setBackgroundColor(background);

				mSequenceView.setfogcolor(background);

			} else {
				// brighten plane and background back to the stage colors
				Color plane = mNodePlane.getMaterial().getDiffuseColor(
						mTempPlaneColor);
				
				Color background = mDefaultSequence.getRenderStage().getBackgroundColor(
						mTempBgColor);
				// Brightens the plane by 0.04 and the background by 0.03/0.03/0.08 per frame, and
				// clamps both to the stage targets once either goes past them.
				plane.red += 0.04f;
				plane.green += 0.04f;
				plane.blue += 0.04f;
				background.red += 0.03f;
				background.green += 0.03f;
				background.blue += 0.08f;
				background.alpha=0.5f;
				
				if (mPlaneColor.less(plane) || mBgColor.less(background)) {
					plane.set(mPlaneColor);
					background.set(mBgColor); 
					mGameColorChanged = false;
				}
				
				mNodePlane.getMaterial().setDiffuseColor(plane);
				mNodePlaneEx.getMaterial().setDiffuseColor(background);

				mDefaultSequence.getRenderStage().setBackgroundColor(background);

				mSequenceView.setfogcolor(background);
			}
			}

			// The camera leads the player by velocity/24 and rolls by velocity/9; at 0.64 that is
			// 0.027 sideways and -0.071 roll.
			mTempPos.set(trianglepos.x + mBoxVelocity / 24.0f, CAMERA_POSITION_Y, CAMERA_POSITION_Z);
			mTempRotation.setFromAngles(CAMERA_ANGLE_X, 0, -mBoxVelocity / 9.0f);
			mDefaultSequence.getRenderStage().setCameraPosition(mTempPos);
			mDefaultSequence.getRenderStage().setCameraRotation(mTempRotation);
			mGameStageBoxIndex.clear();
			int 
					count = 0;
			// The carrier's z change this frame is added to every box; at speed 7 and a 0.02 s
			// frame that is 0.14.
			mBodyBoxsZ = bodybox.getBodyPositionZ(0, 0);
			mTransform = mBodyBoxsZ - mBodyBoxsLastZ;
			mBodyBoxsLastZ = mBodyBoxsZ;
			for (int i = 0; i < numPositions; i++) {

				mBodyBoxs.addBodyPositionZ(i, mTransform);
				Float3 position = mBodyBoxs.getBodyPosition(i, mTempPos);
				// boxes that passed the player are recycled ahead of it
				if (position.z > 0.5f) {
					// While gathering, passed boxes are left where they are and keep drifting
					// past. The layout therefore fires in the first frame in which every active
					// box is beyond z 0.5 at once.
					if (mGameStageable) {
						mGameStageBoxIndex.add(i);
						if (mGameStageBoxIndex.size() >= mBodyBoxsCount) {
							setStagePosition(mBodyBoxs, trianglepos);
						}
					} else {
						switch (mGameStageMode) {
						case 0:
							// Pattern 0: only the first two passed boxes per frame respawn, at x
							// within ±5.6 of the player plus the velocity lead and z in (-13,
							// -10]. Later ones are re-set in place and tried again next frame.
							if (count > 1) {
								mGameLastBoxPosition = i;
								mBodyBoxs.setBodyPosition(i, position);
								continue;
							}
							position.x = trianglepos.x
								+ (mRandom.nextFloat() * MAX_BOX_WIDTH * 2.0f - MAX_BOX_WIDTH)
								* 0.7f + mBoxVelocity;

								position.z = -MAX_BOX_DEPTH  - 3.0f
										* mRandom.nextFloat();
							count++;
							break;
						case 1:
							// On ticks divisible by 7 a new drift is drawn unless the corridor is
							// returning; the draw repeats on every frame of that tick.
							if (mGameTime % 7 == 0) {
								if (!mBack) {
									mSlerpRandom = 3.0f * mRandom.nextFloat() - 1.5f;
									if (mSlerpRandom >= 0)
										mSlerpRandom = 1 + mSlerpRandom;
									else
										mSlerpRandom = -1 + mSlerpRandom;
								}
							}
							// Boxes are paired: the first passed box is held in the list and the
							// second places both. An unpaired box at the end of a frame is picked
							// up again next frame.
							if (count < 1) {
								mGameStageBoxIndex.add(i);
								count++;
								continue;
							} else {
								int pairIndex ;
								if (mGameStageBoxIndex.isEmpty()) {
									pairIndex = i;
								} else {
									pairIndex = mGameStageBoxIndex.get(0);
								}

								Float3 lastposition = mBodyBoxs.getBodyPosition(mGameLastBoxPosition,
										mTempLastPos);
								// The pair goes 1 unit further than the anchor box, at the
								// slerp-shifted X. The held box sits 1.0 to the right, leaving a
								// 0.8 gap between 0.2 boxes. The current box is written at the end
								// of the loop and becomes the new anchor.
								position.z = lastposition.z - 1.0f;
								position.x = lastposition.x;
								
								position.x=slerp(position.x);
								
								mRightposition.set(position.x + 1.0f, position.y, position.z);

								mBodyBoxs.setBodyPosition(pairIndex, mRightposition);

								mGameStageBoxIndex.clear();
								count = 0;
							}
							break;
						case 2:
							if (mGameTime % 7 == 0) {
								if (!mBack) {
									mSlerpRandom = 3.0f * mRandom.nextFloat() - 1.5f;
									if (mSlerpRandom >= 0)
										mSlerpRandom = 1 + mSlerpRandom;
									else
										mSlerpRandom = -1 + mSlerpRandom;
								}
							}
							if (count < 1) {
								mGameStageBoxIndex.add(i);
								count++;
								continue;
							} else {
								int pairIndex ;
								if (mGameStageBoxIndex.isEmpty()) {
									pairIndex = i;
								} else {
									pairIndex = mGameStageBoxIndex.get(0);
								}

								Float3 lastposition = mBodyBoxs.getBodyPosition(mGameLastBoxPosition,
										mTempLastPos);
								position.z = lastposition.z - 1.0f;
								position.x = lastposition.x;
								
								// Pattern 2 centres each pair on the stage anchor X plus 0.5 plus
								// the sway, with a gap of the current width. With anchor -0.5,
								// sway 0 and width 1 the boxes sit at -0.5 and +0.5.
								position.x = mGameLastBoxPositionX+0.5f+getPos() - mCurrent_Width/2.0f;

								mRightposition.set(position.x + mCurrent_Width, position.y, position.z);

								mBodyBoxs.setBodyPosition(pairIndex, mRightposition);

								mGameStageBoxIndex.clear();
								count = 0;
							}
							break;
						default:
							// Same respawn rule as pattern 0.
							if (count > 1) {
								mGameLastBoxPosition = i;
								mBodyBoxs.setBodyPosition(i, position);
								continue;
							}
							position.x = trianglepos.x
								+ (mRandom.nextFloat() * MAX_BOX_WIDTH * 2.0f - MAX_BOX_WIDTH)
								* 0.7f + mBoxVelocity;
								position.z = -MAX_BOX_DEPTH  - 3.0f
								* mRandom.nextFloat();
							count++;
							break;
						}
						mGameLastBoxPosition = i;
					}
				} else if (!mMenuState && position.z > -1f
						&& position.x > (trianglepos.x - 0.15f)
						&& position.x < (trianglepos.x + 0.15f)
						&& position.z > -0.3f
						&& position.z < 0.28f) {
					if (!mGameOver) mCollision = true;
					mGameOver = true;
				}
				// Writes back the recycled or moved position; skipped boxes have already been
				// written before their continue.
				mBodyBoxs.setBodyPosition(i, position);
			}
		}
	}

	private void resetListhiScore(ListView list) {
		// Clearing runs off the UI thread; the posted message reloads the list on the UI thread
		// afterwards.
		new Thread(new Runnable()

		{
			public void run() {
				clearScores();
				Message message = Message.obtain();
				message.obj = MESSAGE_LOAD_LIST_HIGH_SCORE;
				mHandler.sendMessage(message);
			}
		}

		).start();
	}

	/**
	 * Zero until the first loadMenu, which plays the title animation once and increments it.
	 */
	int mFirstTime;

	private void loadMenu() {

		// Every panel is a RelativeLayout in one layout, so switching screens is only a matter of
		// visibility; each loader shows one panel and hides the rest.
		rlMainmenu.setVisibility(View.VISIBLE);
		loadAd((LinearLayout) rlMainmenu.findViewById(R.id.ad_layout));
		rlSelectlevel.setVisibility(View.GONE);
		rlSettings.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
		rlGameOver.setVisibility(View.GONE);
		rlHightScore.setVisibility(View.GONE);

		readHiScores();// read hiscores
		mMenuHiScore = (TextView) findViewById(R.id.txt_MenuHiScore);
		mMenuHiScore.setText("Record :  " + mHighScore);

		mLevel = readLevel();// read current level
		mMenuCurrentLevel = (TextView) findViewById(R.id.txt_current_level);
		mMenuCurrentLevel.setText("Using Level Pack : " + mLevel);

		// The buttons stay hidden while the title flies in and appear when its animation ends.
		if (mFirstTime == 0) {
			AnimationUtils.loadAnimation(this,
					R.anim.flyin_score);
			AnimationUtils.loadAnimation(this,
					R.anim.flyin_hiscore);
			Animation ani03 = AnimationUtils.loadAnimation(this,
					R.anim.flyin_title);
			findViewById(R.id.txt_Title).startAnimation(ani03);
			
			ani03.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					findViewById(R.id.layout_button).setVisibility(
							View.INVISIBLE);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					findViewById(R.id.layout_button).setVisibility(
							View.VISIBLE);
				}
			});
			mFirstTime++;
		}
		// Listeners are attached again on each call; setOnClickListener replaces the previous
		// ones, so they do not pile up.
		btnStartGame = (Button) findViewById(R.id.btn_start_game);
		btnSelectLevel = (Button) findViewById(R.id.btn_select_level);
		btnSettings = (Button) findViewById(R.id.btn_settings);
		btnRecord = (Button) findViewById(R.id.btn_record);
		btn_more_game = (Button) findViewById(R.id.btn_more_game);
		btnStartGame.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				mMenuMusic.stopMusic();
				loadLoadingView();
			}
		});
		btnSelectLevel.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				loadLevelSelect();
			}
		});
		btnSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				loadSettings();
			}
		});
		btnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				 loadHiScore();
			}
		});
		btn_more_game.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				// Opens a store listing through an ACTION_VIEW intent.
				Uri uri = Uri.parse("http://market.android.com/details?id=com.freedomrecyle.doodlefish");
			    Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
	}

	private void loadLevelSelect() {
		rlMainmenu.setVisibility(View.GONE);
		rlSelectlevel.setVisibility(View.VISIBLE);
		loadAd((LinearLayout) rlSelectlevel.findViewById(R.id.ad_layout));
		rlSettings.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
		rlGameOver.setVisibility(View.GONE);
		rlHightScore.setVisibility(View.GONE);

		readHiScores();// read hiscores
		mLevelHiScore = (TextView) findViewById(R.id.txt_LevelHiScore);
		mLevelHiScore.setText("Hi Score :  " + mHighScore);

		mLevel = readLevel();// read current level
		mSelectCurrentLevel = (TextView) findViewById(R.id.txt_UsingLevel);
		mSelectCurrentLevel.setText("     Using : " + mLevel);
		
		Button btnEasyGame, btnMediumGame, btnHardGame, btnOtherGame, btnDone;
		btnEasyGame = (Button) findViewById(R.id.btn_easy_game);
		btnMediumGame = (Button) findViewById(R.id.btn_medium_game);
		btnHardGame = (Button) findViewById(R.id.btn_hard_game);
		btnOtherGame = (Button) findViewById(R.id.btn_other_game);
		btnDone = (Button) findViewById(R.id.btn_level_done);
		btnEasyGame.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				// Each level button stores its mode and reloads that mode's hi score and name,
				// because scores are kept per mode.
				mLevelMode = GameSettings.GAME_EASY_LEVEL;
				writeLevelMode();
				readHiScores();// read hiscores
				mLevelHiScore.setText("Hi Score :  " + mHighScore);

				mLevel = readLevel();// read current level
				mSelectCurrentLevel.setText("     Using : " + mLevel);
			}
		});
		btnMediumGame.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				mLevelMode = GameSettings.GAME_MEDIUM_LEVEL;
				writeLevelMode();
				readHiScores();// read hiscores
				mLevelHiScore.setText("Hi Score :  " + mHighScore);

				mLevel = readLevel();// read current level
				mSelectCurrentLevel.setText("     Using : " + mLevel);
			}
		});
		btnHardGame.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				mLevelMode = GameSettings.GAME_HARD_LEVEL;
				writeLevelMode();
				readHiScores();// read hiscores
				mLevelHiScore.setText("Hi Score :  " + mHighScore);

				mLevel = readLevel();// read current level
				mSelectCurrentLevel.setText("     Using : " + mLevel);
			}
		});
		btnOtherGame.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				mLevelMode = GameSettings.GAME_TUNNEL_LEVEL;
				writeLevelMode();
				readHiScores();// read hiscores
				mLevelHiScore.setText("Hi Score :  " + mHighScore);

				mLevel = readLevel();// read current level
				mSelectCurrentLevel.setText("     Using : " + mLevel);
			}
		});
		btnDone.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				loadMenu();
			}
		});
	}

	private void loadSettings() {
		rlMainmenu.setVisibility(View.GONE);
		rlSelectlevel.setVisibility(View.GONE);
		rlSettings.setVisibility(View.VISIBLE);
		loadAd((LinearLayout) rlSettings.findViewById(R.id.ad_layout));
		rlLoading.setVisibility(View.GONE);
		rlGameOver.setVisibility(View.GONE);
		rlHightScore.setVisibility(View.GONE);

		rlSettingOutput = (RelativeLayout) findViewById(R.id.layout_output_setting);
		rlSettingVibrator = (RelativeLayout) findViewById(R.id.layout_vibrator_setting);
		rlInstructions = (RelativeLayout) findViewById(R.id.layout_instructions);
		rlSettingButtons = (RelativeLayout) findViewById(R.id.layout_settingbuttons);
		// The rotate button names the orientation it would switch to.
		if (mOrientation) {
			((Button) findViewById(R.id.btn_Rotate))
					.setText("Rotate Portrait");
		} else {
			((Button) findViewById(R.id.btn_Rotate))
					.setText("Rotate Landscape");
		}
		readHiScores();// read hiscores
		mSettingHiScore = (TextView) findViewById(R.id.txt_SettingHiScore);
		mSettingHiScore.setText("Hi Score :  " + mHighScore);

		Button btn_Instructions, btn_Rotate, btn_Clear, btn_Turn_Music_or_Vibrate, btn_Turn_Fog, btn_Credits, btn_High_Score, btnDone;
        btn_Instructions = (Button) findViewById(R.id.btn_Instructions);
        btn_Rotate = (Button) findViewById(R.id.btn_Rotate);
        btn_Clear = (Button) findViewById(R.id.btn_Clear);
        btn_Turn_Music_or_Vibrate = (Button) findViewById(R.id.btn_Turn_Music_or_Vibrate);
        btn_Turn_Fog = (Button) findViewById(R.id.btn_Turn_Fog);
        btn_Credits = (Button) findViewById(R.id.btn_Credits);
		btn_High_Score = (Button) findViewById(R.id.btn_Score_Loop);
		btnDone = (Button) findViewById(R.id.btn_settings_done);
		
		// Done stays hidden until the buttons' enter animation finishes.
		Animation ani06 = AnimationUtils.loadAnimation(this, R.anim.settings_enter);
		findViewById(R.id.layout_settingbuttons).startAnimation(ani06);
		ani06.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation){
				btnDone.setVisibility(View.INVISIBLE);
			}
			public void onAnimationRepeat(Animation animation){
			}
			public void onAnimationEnd(Animation animation){
				btnDone.setVisibility(View.VISIBLE);
			}
		});

		btn_Instructions.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				rlSettingButtons.setVisibility(View.GONE);
				rlSettingOutput.setVisibility(View.GONE);
				rlSettingVibrator.setVisibility(View.GONE);
				rlInstructions.setVisibility(View.VISIBLE);
				rlGameOver.setVisibility(View.GONE);
				rlHightScore.setVisibility(View.GONE);
			}
		});
		btn_Rotate.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				// Flips the requested orientation and stores it, so onCreate requests the same one
				// next time.
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mOrientation = false;
					((Button) findViewById(R.id.btn_Rotate))
							.setText("Rotate Landscape");
				} else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					mOrientation = true;
					((Button) findViewById(R.id.btn_Rotate))
							.setText("Rotate Portrait");
				}
				writePrefOrientation();
			}
		});
		btn_Clear.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				// Clears the stored scores and reloads the best score, so the label shows whatever
				// remains.
				clearScores();
				readHiScores();// read hiscores
				mSettingHiScore.setText("Hi Score :  " + mHighScore);
			}
		});
		btn_Turn_Music_or_Vibrate
				.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View arg0) {

						rlSettingButtons.setVisibility(View.GONE);
						rlSettingOutput.setVisibility(View.VISIBLE);
						rlSettingVibrator.setVisibility(View.GONE);
						rlInstructions.setVisibility(View.GONE);
						rlGameOver.setVisibility(View.GONE);
						rlHightScore.setVisibility(View.GONE);
						Button btn_Turn_Music, btn_Turn_Vibrate;
						btn_Turn_Music = (Button) findViewById(R.id.btn_Turn_Music);
						btn_Turn_Vibrate = (Button) findViewById(R.id.btn_Turn_Vibrate);
						btn_Turn_Music
								.setOnClickListener(new Button.OnClickListener() {
									public void onClick(View v) {

										// This toggle drives the menu music and shares the
										// persisted flag with the in-game music.
										mSoundMode = !mSoundMode;
										if (mSoundMode) {
											mMenuMusic.playLoopMusic();
										} else {
											mMenuMusic.stopMusic();
										}
										writeSoundMode();
										String str = "Music";
										if (mSoundMode) {
											str += " On";
										} else {
											str += " Off";
										}
										Toast
												.makeText(
														GameActivity.this,
														str,
														Toast.LENGTH_SHORT)
												.show();
									}
								});
						btn_Turn_Vibrate
								.setOnClickListener(new Button.OnClickListener() {
									public void onClick(View arg0) {

										mVibratorMode = !mVibratorMode;
										writeVibratorMode();
										String str = "Vibrator";
										if (mVibratorMode) {
											str += " On";
										} else {
											str += " Off";
										}
										Toast
												.makeText(
														GameActivity.this,
														str,
														Toast.LENGTH_SHORT)
												.show();
									}
								});
					}
				});
		btn_Turn_Fog.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				// Only the flag is stored; restartGame reads it and applies fog at the next start.
				mFogMode = !mFogMode;
				writeFogMode();
				String str = "Fog";
				if (mFogMode) {
					str += " On";
				} else {
					str += " Off";
				}
				Toast.makeText(GameActivity.this, str, Toast.LENGTH_SHORT)
						.show();
			}
		});
		final GameActivity activity = this;
		btn_Credits.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				// This button opens the tilt sensitivity panel. The seek bar starts at the stored
				// value, every change is saved at once, and reset writes 10. restartGame turns the
				// value into mGameSensor.
				rlSettingVibrator.setVisibility(View.VISIBLE);
				rlSettingOutput.setVisibility(View.GONE);
				rlInstructions.setVisibility(View.GONE);
				rlSettingButtons.setVisibility(View.GONE);
				rlGameOver.setVisibility(View.GONE);
				rlHightScore.setVisibility(View.GONE);

				sbCurrent = (SeekBar) findViewById(R.id.seekbar_current);
				int sensorvelue = 0;
				sensorvelue = GameSettings.readSensorMode(activity,
						sensorvelue);
				sbCurrent.setProgress(sensorvelue);
				SeekBar.OnSeekBarChangeListener lst = new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						GameSettings.writeSensorMode(activity, progress);
					}
				};
				sbCurrent.setOnSeekBarChangeListener(lst);

				Button btnReset;
				btnReset = (Button) findViewById(R.id.btn_vibrator_settings_set);
				btnReset.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {

						sbCurrent.setProgress(10);
						GameSettings.writeSensorMode(activity, 10);

					}
				});
			}
		});
		btn_High_Score.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				loadHiScore();
			}
		});
		btnDone.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				// Done first closes an open sub-panel; from the button list it plays the exit
				// animation and returns to the main menu when it ends.
				if (rlInstructions.getVisibility() == View.VISIBLE
						|| rlSettingOutput.getVisibility() == View.VISIBLE
						|| rlSettingVibrator.getVisibility() == View.VISIBLE) {
					rlSettingOutput.setVisibility(View.GONE);
					rlSettingVibrator.setVisibility(View.GONE);
					rlInstructions.setVisibility(View.GONE);
					rlSettingButtons.setVisibility(View.VISIBLE);
					rlGameOver.setVisibility(View.GONE);
					rlHightScore.setVisibility(View.GONE);
				} else {
					Animation ani07 = AnimationUtils.loadAnimation(GameActivity.this, R.anim.settings_exit);
					findViewById(R.id.layout_settingbuttons).startAnimation(ani07);
					ani07.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation){
							
						}
						public void onAnimationRepeat(Animation animation){
						}
						public void onAnimationEnd(Animation animation){
							loadMenu();
						}
					});
				}
			}
		});
	}

	private void loadLoadingView() {
		// The main menu stays visible under the loading panel. A click starts the game only once
		// the countdown has fallen below 1, six seconds after it was last reset to 6.
		rlMainmenu.setVisibility(View.VISIBLE);
		loadAd((LinearLayout) rlMainmenu.findViewById(R.id.ad_layout));
		rlSelectlevel.setVisibility(View.GONE);
		rlSettings.setVisibility(View.GONE);
		rlLoading.setVisibility(View.VISIBLE);
		rlGameOver.setVisibility(View.GONE);
		rlHightScore.setVisibility(View.GONE);
		
		mLoading = (TextView) findViewById(R.id.loading_ad);

		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_loading);
		relativeLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
			public void onClick(View v) {

				if (mMenuRemainderTime < 1) {
					restartGame();
				}
			}
		});
		setMenuTimerStart();
	}

	private void loadGameOver() {
		// Reached only through the handler on the UI thread. It frees game sounds, switches back
		// to the menu layout and resets counters, but keeps mGameScore for display and saving.
		mGameMusic.stopMusic();
		mGameMusic.freeMusic();
		mGameMusicC.stopMusic();
		mGameMusicC.freeMusic();
		mMenuState = true;
		View game_view = findViewById(R.id.game_layout);
		View menu_view = findViewById(R.id.menu_layout);
		game_view.setVisibility(View.INVISIBLE);
		menu_view.setVisibility(View.VISIBLE);
		mGameStage = 0;
		mGameLevel = 0;
		mGameTime = 0;
		mMenuRemainderTime = 6;
		readHiScores();
		mLoading.setText("Loading");
		if (mSoundMode) {
			mMenuMusic.playLoopMusic();
		}

		rlMainmenu.setVisibility(View.GONE);
		rlSelectlevel.setVisibility(View.GONE);
		rlSettings.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
		rlGameOver.setVisibility(View.VISIBLE);
		loadAd((LinearLayout) rlGameOver.findViewById(R.id.ad_layout));
		rlHightScore.setVisibility(View.GONE);
		
		EditText edit_Name = (EditText) findViewById(R.id.edit_player_name);
		TextView text_Current_Score = (TextView) findViewById(R.id.txt_gameover_score);
		TextView text_Hight_Score = (TextView) findViewById(R.id.txt_gameover_highscore);
		TextView text_New_Record = (TextView) findViewById(R.id.txt_new_record);
		// Fills in the last player name with the cursor at its end, ready to edit.
		String name = readPlayerName();
		edit_Name.setText(name);
		edit_Name.setSelection(name.length());
		edit_Name.requestFocus();
		text_Current_Score.setText("" + mGameScore);
		text_Hight_Score.setText("" + mHighScore);
		// The new-record label shows when the score beats the value readLowestHiScore returns for
		// this mode.
		int lowestHiScore = readLowestHiScore();
		if (mGameScore > lowestHiScore) {
			text_New_Record.setVisibility(View.VISIBLE);
		} else {
			text_New_Record.setVisibility(View.INVISIBLE);
		}

		Button btn_Menu, btn_HiScore, btn_Replay;
		btn_Menu = (Button) findViewById(R.id.btn_gameover_menu);
		btn_HiScore = (Button) findViewById(R.id.btn_gameover_highscore);
		btn_Replay = (Button) findViewById(R.id.btn_gameover_replay);
		btn_Menu.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				EditText edit = (EditText) findViewById(R.id.edit_player_name);
				String n = edit.getText().toString();
				// All three buttons require a name; each saves the name and score before leaving,
				// so a score is stored once and then cleared.
				if (TextUtils.isEmpty(n)) {
					Toast.makeText(mContext, "Please input your name.", Toast.LENGTH_LONG).show();
				} else {
					writePlayerNmae(n);
					writeScores();
					mGameScore = 0;
					loadMenu();
				}
			}
		});
		btn_HiScore.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				EditText edit = (EditText) findViewById(R.id.edit_player_name);
				String n = edit.getText().toString();
				if (TextUtils.isEmpty(n)) {
					Toast.makeText(mContext, "Please input your name.", Toast.LENGTH_LONG).show();
				} else {
					writePlayerNmae(n);
					writeScores();
					// Only this path leaves a pending online score, which enables the Submit
					// button on the hi-score panel.
					mGameSubmitScore = mGameScore;
					mGameScore = 0;
					loadHiScore();
				}
			}
		});
		btn_Replay.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				EditText edit = (EditText) findViewById(R.id.edit_player_name);
				String n = edit.getText().toString();
				if (TextUtils.isEmpty(n)) {
					Toast.makeText(mContext, "Please input your name.", Toast.LENGTH_LONG).show();
				} else {
					writePlayerNmae(n);
					writeScores();
					mGameScore = 0;
					loadLoadingView();
				}
			}
		});
	}

	private void loadHiScore() {
		rlMainmenu.setVisibility(View.GONE);
		rlSelectlevel.setVisibility(View.GONE);
		rlSettings.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
		rlGameOver.setVisibility(View.GONE);
		rlHightScore.setVisibility(View.VISIBLE);
		loadAd((LinearLayout) rlHightScore.findViewById(R.id.ad_layout));
		
		listHiScore = (ListView) findViewById(R.id.list_hightscore);
		Button btn_Submit, btn_Online, btn_Reset, btn_Menu;
		btn_Submit = (Button) findViewById(R.id.btn_Hightscore_Submit);
		btn_Online = (Button) findViewById(R.id.btn_Hightscore_Online);
		btn_Reset = (Button) findViewById(R.id.btn_Hightscore_Reset);
		btn_Menu = (Button) findViewById(R.id.btn_Hightscore_Menu);
		btn_Submit.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// Zero means nothing pending or already sent; otherwise the handler submits and
				// zeroes it.
				if (mGameSubmitScore == 0) {
					Toast.makeText(mContext, "Already submit!",
							Toast.LENGTH_LONG).show();
				}else
				{
				Message message = Message.obtain();
				message.obj = MESSAGE_COMMIT_SCORE;
				mHandler.sendMessage(message);
				}
			}
		});
		btn_Online.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				 
				Intent intent = new Intent (GameActivity.this, LeaderboardsScreenActivity.class);
                // Opens the online leaderboard for the current level mode.
                intent.putExtra("mode", mLevelMode);
                intent.putExtra("leaderboard", 1);
                startActivity(intent);
				
			}
		});
		btn_Reset.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				Message message = Message.obtain();
				message.obj = MESSAGE_RESET_LIST_HIGH_SCORE;
				mHandler.sendMessage(message);
			}
		});
		btn_Menu.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
					loadMenu();
			}
		});
		// The list is filled as soon as the panel opens, and refilled after a reset.
		loadListHiScore(listHiScore);
	}

	private void loadListHiScore(ListView list) {
		// The previous cursor is closed before querying, so each refill holds only one cursor
		// open.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}

		// Queries the rows for the current mode; mHighScore is passed along with the projection.
		mCursor = GameSettings.readHiScores(this, PROJECTION, mLevelMode, mHighScore);

		SimpleCursorAdapter adapter = new HiScoreListAdapter(this, R.layout.hiscore_list_item, mCursor, new String[] {
				"player_name", "player_score"}, new int[] { R.id.txt_database_name,
				R.id.txt_database_score});
		list.setAdapter(adapter);
	}

	/**
	 * Binds name and score from the cursor and adds a rank computed from the row position.
	 */
	class HiScoreListAdapter extends SimpleCursorAdapter {
		public HiScoreListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		// the rank column shows the 1-based row position
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tx_id = (TextView) view.findViewById(R.id.txt_database_id);
			int id = (cursor.getPosition() + 1);
			tx_id.setText(id + "");
			super.bindView(view, context, cursor);
		}
	}

	/**
	 * Thin wrappers over GameSettings: each write stores the field, and each read passes the
	 * current field as the fallback and assigns the result.
	 */
	public void writePrefOrientation() {		
		GameSettings.writePrefOrientation(this, mOrientation);
	}

	public void readPrefOrientation() {		
		mOrientation = GameSettings.readPrefOrientation(this, mOrientation);
	}
	
	public void writeLevelMode() {		
		GameSettings.writeLevelMode(this, mLevelMode);
	}

	public void readLevelMode() {		
		mLevelMode = GameSettings.readLevelMode(this, mLevelMode);
	}

	public void writeSoundMode() {		
		GameSettings.writeSoundMode(this, mSoundMode);
	}

	public void readSoundMode() {		
		mSoundMode = GameSettings.readSoundMode(this, mSoundMode);
	}
	
	public void writeFogMode() {		
		GameSettings.writeFogMode(this, mFogMode);
	}

	public void readFogMode() {		
		mFogMode = GameSettings.readFogMode(this, mFogMode);
	}
	
	public void writeVibratorMode() {		
		GameSettings.writeVibratorMode(this, mVibratorMode);
	}

	public void readVibratorMode() {		
		mVibratorMode = GameSettings.readVibratorMode(this, mVibratorMode);
	}
	
	public void clearScores() {		
		GameSettings.clearScores(this);
	}
	
	/**
	 * "Medium Game" is only the fallback name passed to GameSettings for the current mode.
	 */
	public String readLevel() {
		String level = "Medium Game";
		return GameSettings.readLevel(this, mLevelMode, level);
	}

	public void writePlayerNmae(String name) {		
		GameSettings.writePlayerName(this, name);
	}

	public String readPlayerName() {		
		return GameSettings.readPlayerName(this);
	}
	
	/**
	 * The same stored lookup as readHiScores, with false in place of true and 0 as the fallback;
	 * loadGameOver uses it for the new-record test.
	 */
	public int readLowestHiScore() {		
		int score = 0;
		return GameSettings.readHiScore(this, mLevelMode, score, false);
	}
	
	public void readHiScores() {		
		mHighScore = GameSettings.readHiScore(this, mLevelMode, mHighScore, true);
	}
	
	private void setMenuTimerStart() {
		if (mMenuTimer == null) {
			if (mMenuTimerTask == null) {
				mMenuTimerTask = new TimerTask() {
					public void run() {
						// Posting is split by the countdown: values 6 to 2 each add a dot, 1
						// switches to the click prompt, and the count is decremented on every
						// tick, even below zero.
						if (mMenuRemainderTime > 1) {
							Message message = Message.obtain();
							message.obj = MESSAGE_LOADING_TEXT;
							mHandler.sendMessage(message);
						}
						if (mMenuRemainderTime == 1) {
							Message message = Message.obtain();
							message.obj = MESSAGE_CLICK_TEXT;
							mHandler.sendMessage(message);
						}
						mMenuRemainderTime--;
						Log.d(LOG_TAG, "mMenuRemainderTime : "
								+ mMenuRemainderTime);
					}
				};
			}
			// Ticks first after 1 s and then every second on a daemon thread; the null check
			// prevents a second timer.
			mMenuTimer = new Timer(true);
			mMenuTimer.schedule(mMenuTimerTask, 1000, 1000);
		}
	}

	private void setMenuTimerStop() {
		if (mMenuTimer != null) {
			// As with the game timer, the task is dropped because a cancelled TimerTask cannot be
			// scheduled again.
			mMenuTimerTask.cancel();
			mMenuTimerTask = null;
			mMenuTimer.cancel();
			mMenuTimer.purge();
			mMenuTimer = null;
		}
	}

    /**
     * A challenge request sets challenge status and mode, then starts a new instance of this
     * activity for that game.
     */
    public void onStartGamePlayRequest(final Integer mode) {
    	SLUIApplication.setGamePlaySessionStatus(SLUIApplication.GamePlaySessionStatus.CHALLENGE);
    	SLUIApplication.setGamePlaySessionMode(mode);
        startActivity(new Intent(GameActivity.this, GameActivity.class));
    }
	
	public void writeClickTime() {		
		// Writes the count plus one without changing mClickTimes, so the in-memory value still
		// matches what onResume compared.
		GameSettings.writeClickTime(this, mClickTimes+1);
	}
	
	public void readClickTime() {		
		mClickTimes = GameSettings.readClickTime(this, mClickTimes);
	}
	
	/**
	 * Rating prompt: OK opens the store page, Skip dismisses. The click count is written again
	 * after the dialog is shown.
	 */
	private void showDialog() {
		new AlertDialog.Builder(this).setTitle("Dear user")
				.setMessage("Please Rate our App if you  like it. Thanks a lot!")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Uri uri = Uri.parse("http://market.android.com/details?id=com.elvavel.cuberunner");
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				}).setNegativeButton("Skip", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				}).create().show();
		writeClickTime();
	}
}
