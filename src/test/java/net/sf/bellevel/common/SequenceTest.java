package net.sf.bellevel.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import net.sf.bellevel.control.Controller;
import net.sf.bellevel.effects.particles.ParticleEffect;
import net.sf.bellevel.effects.particles.PointEmitter;
import net.sf.bellevel.gl.StandInGL;
import net.sf.bellevel.physics.*;
import net.sf.bellevel.render.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SequenceTest {
	final StandInGL gl = new StandInGL();
	final DefaultSequence seq = new DefaultSequence();
	final SequenceView view = new SequenceView(RuntimeEnvironment.getApplication());
	/**
	 * A scratch vector reused for every position and acceleration read.
	 */
	final Float3 f = new Float3();

	void frame(long ms) {
		gl.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		view.onDrawFrame(gl.gl);
	}

	/**
	 * Checks whether any recorded call of this name in the current frame has the given int as its
	 * first argument.
	 */
	boolean called(String name, int firstArgument) {
		for (Object[] args : gl.calls(name))
			if (args[0].equals(firstArgument))
				return true;
		return false;
	}

	@Test
	public void framesRunTheStagesInOrderUntilStopped() {
		final RigidBodySet body = new RigidBodySet(1);
		// At 1 unit per second along x, the body's x equals the seconds simulated.
		body.setBodyVelocity(0, new Float3(1, 0, 0));
		seq.getPhysicsStage().addBodySet(body);
		seq.getRenderStage().getRootNode().addChild(new PhysicsBodyNode(body, 0, new GeometryNode(new Box(1, 1, 1))));
		// time, dt, glClear calls so far in the frame, body x before this frame's physics
		final ArrayList<float[]> calls = new ArrayList<float[]>();
		seq.getControlStage().addController(new Controller() {
			@Override
			public void execute(float time, float dt) {
				// At this point glClear has not run and x still holds the previous total. This
				// shows that control runs before the frame's physics and before render clears the
				// screen.
				calls.add(new float[] { time, dt, gl.calls("glClear").size(), body.getBodyPosition(0, f).x });
			}
		});
		view.setSequence(seq);
		view.start();
		float total = 0;
		// After the 20, 30 and 50 ms frames the totals are 0.02, 0.05 and 0.1 s; each frame's dt
		// equals its looper advance, and its time is the total before the frame.
		for (long ms : new long[] { 20, 30, 50 }) {
			float before = total;
			frame(ms);
			total += ms / 1000f;
			assertArrayEquals(new float[] { before, ms / 1000f, 0, before }, calls.get(calls.size() - 1), 1e-4f);
			assertEquals(total, body.getBodyPosition(0, f).x, 1e-4f);
			assertEquals(1, gl.calls("glClear").size());
			// Element 12 of the column-major matrix is the x translation, so render uses the
			// position after this frame's physics.
			assertEquals(total, ((float[]) gl.calls("glMultMatrixf").get(0)[0])[12], 1e-4f);
		}
		view.stop();
		assertFalse(view.isRunning());
		int count = calls.size();
		// While stopped, 200 ms pass with no controller calls, no physics and no glClear.
		frame(100);
		frame(100);
		assertEquals(count, calls.size());
		assertEquals(total, body.getBodyPosition(0, f).x, 1e-4f);
		assertTrue(gl.calls("glClear").isEmpty());
		view.start();
		frame(20);
		// On restart the time resumes at the old total rather than counting the 0.2 s of pause,
		// and dt is only the new 20 ms.
		assertArrayEquals(new float[] { total, 0.02f }, new float[] { calls.get(count)[0], calls.get(count)[1] }, 1e-4f);
		assertEquals(total + 0.02f, body.getBodyPosition(0, f).x, 1e-4f);
	}

	@Test
	public void fog() {
		view.setSequence(seq);
		view.start();
		// Fog is set before the first frame and is applied as glEnable(GL_FOG) plus a GL_FOG_COLOR
		// array in RGBA order.
		view.fogenable(true);
		view.setfogcolor(new Color(0.3f, 0.3f, 0.8f, 0.5f));
		frame(20);
		assertTrue(called("glEnable", GL10.GL_FOG));
		assertFalse(called("glDisable", GL10.GL_FOG));
		Object[] color = gl.calls("glFogfv").get(0);
		assertEquals(GL10.GL_FOG_COLOR, color[0]);
		assertArrayEquals(new float[] { 0.3f, 0.3f, 0.8f, 0.5f }, (float[]) color[1], 0f);
		// Once fog is off, the next frame disables it and does not enable it.
		view.fogenable(false);
		frame(20);
		assertTrue(called("glDisable", GL10.GL_FOG));
		assertFalse(called("glEnable", GL10.GL_FOG));
	}

	@Test
	public void accelerometerFeedsTheInputStageWhileRunning() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Without a registered shadow sensor, getDefaultSensor would find no accelerometer.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		InputStage input = seq.getInputStage();
		view.setSequence(seq);
		view.start();
		// While running, the input stage is a listener and stores the event's values as its
		// acceleration.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 1, -2, 9.8f }).build());
		assertEquals(new Float3(1, -2, 9.8f), input.getAcceleration(f));
		view.stop();
		// Stopping unregisters the input stage, so the later event leaves the stored acceleration
		// unchanged.
		assertFalse(shadowOf(sensors).hasListener(input));
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 5, 5, 5 }).build());
		assertEquals(new Float3(1, -2, 9.8f), input.getAcceleration(f));
	}

	@Test
	public void particleEffectBurstsAndStopsByItself() {
		BranchNode parent = new BranchNode();
		seq.getRenderStage().getRootNode().addChild(parent);
		ParticleEffect effect = new ParticleEffect(150, seq);
		// An emission rate of 150 per second until 0.1 s gives 15 particles, each living 2.5 s,
		// within a capacity of 150.
		effect.addParticleEmitter(new PointEmitter().setMinSpeed(0.3f).setMaxSpeed(0.8f).setEmissionRate(150f).setStopTime(0.1f));
		effect.setInitialColor(new Color(.8f, 0.8f, 0f, 1f));
		effect.setFinalColor(new Color(.8f, 0.8f, 0f, 0f));
		PointCloud cloud = effect.getPointCloud();
		cloud.setSizeIsPixels(false);
		cloud.setPointSize(0.01f);
		effect.setParticleLifetime(2.5f);
		effect.setAutomaticStopEnabled(true);
		GeometryNode node = new GeometryNode(cloud);
		effect.addRenderTreeNode(node, parent);
		// The node is attached only when the effect starts.
		assertFalse(parent.getChildren().contains(node));
		view.setSequence(seq);
		view.start();
		effect.start();
		assertTrue(effect.isRunning());
		assertTrue(parent.getChildren().contains(node));

		ParticleSet particles = (ParticleSet) cloud.getBoundToBodies();
		Float3 v = new Float3();
		Color color = new Color();
		float[] distance = new float[150], alpha = new float[150];
		int frames = 0;
		// Pass 0 checks at 25 frames (0.5 s) and pass 1 at 50 frames (1.0 s).
		for (int pass = 0; pass < 2; pass++) {
			for (; frames < 25 * (pass + 1); frames++)
				frame(20);
			int visible = 0;
			for (int i = 0; i < 150; i++) {
				if (!cloud.getPointVisible(i))
					continue;
				visible++;
				float speed = particles.getBodyVelocity(i, v).length(), d = particles.getBodyPosition(i, f).length();
				assertTrue(speed >= 0.3f && speed <= 0.8f);
				// Each particle moves straight out from the origin, so position and velocity point
				// the same way.
				assertEquals(1, f.dot(v) / d / speed, 1e-4f); // away from the origin
				cloud.getPointColor(i, color);
				assertArrayEquals(new float[] { 0.8f, 0.8f, 0 }, new float[] { color.red, color.green, color.blue }, 1e-6f);
				if (pass == 0) {
					// Alpha fades linearly from 1 to 0 over the 2.5 s lifetime, so at 0.5 s it
					// sits around 1 − 0.5/2.5 = 0.8, shifted by when in the first 0.1 s the
					// particle was emitted.
					assertTrue(color.alpha > 0.75f && color.alpha < 0.9f);
				} else {
					// Over the 0.5 s between passes a particle travels 0.5 × speed, and its alpha
					// drops by 0.5/2.5 = 0.2.
					assertEquals(distance[i] + 0.5f * speed, d, 1e-3f);
					assertEquals(alpha[i] - 0.5f / 2.5f, color.alpha, 1e-3f);
				}
				distance[i] = d;
				alpha[i] = color.alpha;
			}
			// 150 per second × 0.1 s = 15 visible points in both passes.
			assertEquals(15, visible);
		}
		for (; frames < 125; frames++)
			frame(20);
		// The last particles, emitted near 0.1 s, still have life left at 2.5 s. They expire near
		// 2.6 s, after which automatic stop detaches the node and hides every point.
		assertTrue(effect.isRunning()); // 2.5 s
		for (; frames < 135 && effect.isRunning(); frames++)
			frame(20);
		assertFalse(effect.isRunning()); // by 2.7 s
		assertFalse(parent.getChildren().contains(node));
		for (int i = 0; i < 150; i++)
			assertFalse(cloud.getPointVisible(i));
	}
}
