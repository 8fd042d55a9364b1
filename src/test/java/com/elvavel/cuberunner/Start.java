package com.elvavel.cuberunner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import net.sf.bellevel.gl.StandInGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (see README): launches GameActivity under Robolectric as the launcher would,
 * does the host's part by running three seconds of frames through the GL stand-in, and prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.elvavel.cuberunner", GameActivity.class.getName());
		// setup() takes the activity through create, start and resume, as a real launch would.
		GameActivity activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
		StandInGL gl = new StandInGL();
		for (int frame = 0; frame < 150; frame++) {
			// Clearing the recorded calls before each frame leaves only the last frame's calls for
			// the glDrawElements count.
			gl.clear();
			// Advancing the main looper first lets the posted work and the clock move on by 20 ms
			// before the frame is drawn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			activity.mSequenceView.onDrawFrame(gl.gl);
		}
		StringBuilder screen = new StringBuilder();
		print(activity.getWindow().getDecorView(), screen);
		System.out.println("GameActivity after 3 s:" + screen);
		System.out.println("3D scene: " + gl.calls("glDrawElements").size()
				+ " meshes drawn in the last frame (GL stand-in)");
	}

	/**
	 * Skips hidden views and their subtrees. Buttons are checked inside the TextView branch
	 * because Button extends TextView, and their text is bracketed. Other views that are neither
	 * text nor groups print nothing.
	 */
	private static void print(View view, StringBuilder screen) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			screen.append("\n  ").append(view instanceof Button ? "[" + text + "]" : text);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), screen);
		}
	}
}
