package net.sf.bellevel.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The view that shows a DefaultSequence and is its renderer. While started, each frame runs the
 * sequence from the current time over the time since the previous frame, and advances the time by
 * that much; while stopped, nothing advances. The accelerometer feeds the sequence's input stage while the view runs.
 */
public class SequenceView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private DefaultSequence sequence;
	private volatile boolean running;
	private boolean stagesStopped = true;
	private long lastFrame;
	private float time;
	private boolean fog;
	private final float[] fogColor = new float[4];

	public SequenceView(Context context) {
		this(context, null);
	}

	public SequenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(this);
	}

	public void setSequence(DefaultSequence sequence) {
		this.sequence = sequence;
		sequence.setSequenceView(this);
	}

	public void start() {
		if (running)
			return;
		lastFrame = SystemClock.uptimeMillis();
		running = true;
		SensorManager sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null)
			sensors.registerListener(sequence.getInputStage(), accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Stops the sequence at once; the stages get onStop on the next frame, on the GL thread.
	 */
	public void stop() {
		running = false;
		((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sequence.getInputStage());
	}

	public boolean isRunning() {
		return running;
	}

	public void fogenable(boolean enable) {
		fog = enable;
	}

	public synchronized void setfogcolor(Color color) {
		fogColor[0] = color.red;
		fogColor[1] = color.green;
		fogColor[2] = color.blue;
		fogColor[3] = color.alpha;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	public void onDrawFrame(GL10 gl10) {
		if (!running) {
			if (!stagesStopped) {
				stagesStopped = true;
				sequence.stop();
			}
			return;
		}
		stagesStopped = false;
		long now = SystemClock.uptimeMillis();
		float dt = (now - lastFrame) / 1000f;
		lastFrame = now;
		GL11 gl = (GL11) gl10;
		if (fog) {
			gl.glEnable(GL10.GL_FOG);
			gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
			gl.glFogf(GL10.GL_FOG_START, 5f);
			gl.glFogf(GL10.GL_FOG_END, 15f);
			synchronized (this) {
				gl.glFogfv(GL10.GL_FOG_COLOR, fogColor, 0);
			}
		} else {
			gl.glDisable(GL10.GL_FOG);
		}
		sequence.execute(time, dt, gl);
		time += dt;
	}
}
