package net.sf.bellevel.effects.particles;

import java.util.ArrayList;
import java.util.Random;

import net.sf.bellevel.common.Color;
import net.sf.bellevel.common.DefaultSequence;
import net.sf.bellevel.common.Float3;
import net.sf.bellevel.control.Controller;
import net.sf.bellevel.physics.ParticleSet;
import net.sf.bellevel.render.BranchNode;
import net.sf.bellevel.render.PointCloud;
import net.sf.bellevel.render.RenderTreeNode;

/**
 * A burst of particles. Its emitters create particles that move as a ParticleSet in the
 * sequence's physics stage and show through getPointCloud(); each lives for the particle lifetime
 * while its color goes from the initial to the final color. A controller in the sequence's control
 * stage drives the effect each frame while it runs.
 */
public class ParticleEffect {
	private final ParticleSet particles;
	private final PointCloud pointCloud;
	private final ArrayList<PointEmitter> emitters = new ArrayList<PointEmitter>();
	private final ArrayList<RenderTreeNode> nodes = new ArrayList<RenderTreeNode>();
	private final ArrayList<BranchNode> parents = new ArrayList<BranchNode>();
	private final Color initialColor = new Color(1f, 1f, 1f, 1f);
	private final Color finalColor = new Color(1f, 1f, 1f, 0f);
	private final Color color = new Color();
	private final Float3 position = new Float3();
	private final Float3 velocity = new Float3();
	private final Random random = new Random();

	/**
	 * Age of each particle in seconds, negative for a particle that is not alive.
	 */
	private final float[] ages;
	private float particleLifetime = 1f;
	private boolean automaticStop;
	private boolean running;
	private float elapsed;

	public ParticleEffect(int maxParticles, DefaultSequence sequence) {
		particles = new ParticleSet(maxParticles);
		pointCloud = new PointCloud(maxParticles);
		pointCloud.setBoundToBodies(particles);
		ages = new float[maxParticles];
		killAll();
		sequence.getPhysicsStage().addBodySet(particles);
		sequence.getControlStage().addController(new Controller() {
			@Override
			public void execute(float time, float dt) {
				if (running)
					update(dt);
			}
		});
	}

	public void addParticleEmitter(PointEmitter emitter) {
		emitters.add(emitter);
	}

	public void setInitialColor(Color color) {
		initialColor.set(color);
	}

	public void setFinalColor(Color color) {
		finalColor.set(color);
	}

	public void setParticleLifetime(float lifetime) {
		particleLifetime = lifetime;
	}

	/**
	 * When enabled, the effect stops by itself once every emitter has passed its stop time and
	 * the last particle has died.
	 */
	public void setAutomaticStopEnabled(boolean enabled) {
		automaticStop = enabled;
	}

	public PointCloud getPointCloud() {
		return pointCloud;
	}

	/**
	 * Hangs node under parent while the effect runs.
	 */
	public void addRenderTreeNode(RenderTreeNode node, BranchNode parent) {
		nodes.add(node);
		parents.add(parent);
		if (running)
			parent.addChild(node);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Starts the effect from the beginning: no particle is alive and the emitters start again.
	 */
	public void start() {
		killAll();
		for (PointEmitter emitter : emitters)
			emitter.reset();
		elapsed = 0;
		if (!running) {
			running = true;
			for (int i = 0; i < nodes.size(); i++)
				parents.get(i).addChild(nodes.get(i));
		}
	}

	private void stop() {
		running = false;
		killAll();
		for (int i = 0; i < nodes.size(); i++)
			parents.get(i).removeChild(nodes.get(i));
	}

	private void update(float dt) {
		elapsed += dt;
		int alive = 0;
		for (int i = 0; i < ages.length; i++) {
			if (ages[i] < 0)
				continue;
			ages[i] += dt;
			if (ages[i] >= particleLifetime) {
				kill(i);
			} else {
				float t = ages[i] / particleLifetime;
				color.set(initialColor.red + t * (finalColor.red - initialColor.red),
						initialColor.green + t * (finalColor.green - initialColor.green),
						initialColor.blue + t * (finalColor.blue - initialColor.blue),
						initialColor.alpha + t * (finalColor.alpha - initialColor.alpha));
				pointCloud.setPointColor(i, color);
				alive++;
			}
		}
		boolean emitting = false;
		for (PointEmitter emitter : emitters) {
			for (int n = emitter.emit(elapsed), i = 0; n > 0 && i < ages.length; i++) {
				if (ages[i] < 0) {
					emitter.initialize(position, velocity, random);
					particles.setBodyPosition(i, position);
					particles.setBodyVelocity(i, velocity);
					pointCloud.setPointColor(i, initialColor);
					pointCloud.setPointVisible(i, true);
					ages[i] = 0;
					alive++;
					n--;
				}
			}
			emitting |= !emitter.isStopped(elapsed);
		}
		if (automaticStop && !emitting && alive == 0)
			stop();
	}

	private void kill(int i) {
		ages[i] = -1;
		pointCloud.setPointVisible(i, false);
		particles.setBodyVelocity(i, velocity.set(0, 0, 0));
	}

	private void killAll() {
		for (int i = 0; i < ages.length; i++)
			kill(i);
	}
}
