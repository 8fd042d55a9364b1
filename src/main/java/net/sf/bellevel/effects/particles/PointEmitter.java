package net.sf.bellevel.effects.particles;

import java.util.Random;

import net.sf.bellevel.common.Float3;

/**
 * Emits particles from the origin of its ParticleEffect, in random directions, at a given rate
 * until its stop time. Times are seconds since the effect started.
 */
public class PointEmitter {
	private float minSpeed, maxSpeed = 1f;
	private float emissionRate = 10f;
	private float stopTime = Float.POSITIVE_INFINITY;
	private int emitted;

	public PointEmitter setMinSpeed(float minSpeed) {
		this.minSpeed = minSpeed;
		return this;
	}

	public PointEmitter setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
		return this;
	}

	/**
	 * @param emissionRate particles per second
	 */
	public PointEmitter setEmissionRate(float emissionRate) {
		this.emissionRate = emissionRate;
		return this;
	}

	public PointEmitter setStopTime(float stopTime) {
		this.stopTime = stopTime;
		return this;
	}

	void reset() {
		emitted = 0;
	}

	boolean isStopped(float elapsed) {
		return elapsed >= stopTime;
	}

	/**
	 * Returns how many particles are due by this time and not yet emitted.
	 */
	int emit(float elapsed) {
		int due = (int) (emissionRate * Math.min(elapsed, stopTime));
		int count = due - emitted;
		emitted = due;
		return count;
	}

	/**
	 * Sets a new particle's position and velocity.
	 */
	void initialize(Float3 position, Float3 velocity, Random random) {
		position.set(0, 0, 0);
		float z = 2 * random.nextFloat() - 1;
		float angle = (float) (2 * Math.PI * random.nextFloat());
		float r = (float) Math.sqrt(1 - z * z);
		velocity.set(r * (float) Math.cos(angle), r * (float) Math.sin(angle), z);
		velocity.multiply(minSpeed + (maxSpeed - minSpeed) * random.nextFloat());
	}
}
