package net.sf.bellevel.physics;

import android.util.FloatMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import net.sf.bellevel.common.Stage;

/**
 * This is a Stage in a scene graph that represents a physics simulation.
 */

public class PhysicsStage extends Stage {
	
	private final ArrayList<BodySet> bodySets = new ArrayList<BodySet>();
	private final List<BodySet> unmodifiableBodySets = Collections.unmodifiableList(bodySets);
	private final ArrayList<ContactSet> contactSets = new ArrayList<ContactSet>();
	private final List<ContactSet> unmodifiableContactSets = Collections.unmodifiableList(contactSets);
	private final ArrayList<Force> forces = new ArrayList<Force>();
	private final List<Force> unmodifiableForces = Collections.unmodifiableList(forces);
	private State state1 = new State();
	private State state2 = new State();
	private State state3 = new State();
	private State state4 = new State();
	private float errorTolerance = 1e-3f;
	private float nextStepSize;
	private boolean bodiesModified = true;
	private boolean isExecuting;
	
	/**
	 * Get a List containing the BodySets which should be simulated during execution.
	 */
	
	public List<BodySet> getBodySets() {
		return unmodifiableBodySets;
	}
	
	/**
	 * If a physics simulation is already running, iterrupting it and adding a new BodySet
	 * is an unsupported operation.  You should only call this method from within a custom
	 * subclass of Stage, specifically from its preExecute() method.  Calling it from any
	 * other context results in an IllegalStateException being thrown.
	 * 
	 * @param bodies the BodySet to add.
	 */
	
	public void addBodySet(BodySet bodies) {
		if (isExecuting)
			throw new IllegalStateException("BodySets may not be added while the PhysicsStage is executing");
		bodySets.add(bodies);
		bodiesModified = true;
	}
	
	/**
	 * If a physics simulation is already running, iterrupting it and removing a BodySet is
	 * an unsupported operation.  You should only call this method from within a custom
	 * subclass of Stage, specifically from its preExecute() method.  Calling it from any
	 * other context results in an IllegalStateException being thrown.
	 * 
	 * @param bodies the index of the BodySet to remove
	 */
	
	public void removeBodySet(int bodies) {
		if (isExecuting)
			throw new IllegalStateException("BodySets may not be removed while the PhysicsStage is executing");
		bodySets.remove(bodies);
		bodiesModified = true;
	}

	/**
	 * If a physics simulation is already running, iterrupting it and removing a BodySet is
	 * an unsupported operation.  You should only call this method from within a custom
	 * subclass of Stage, specifically from its preExecute() method.  Calling it from any
	 * other context results in an IllegalStateException being thrown.
	 * 
	 * @param bodies the BodySet to remove
	 */
	
	public void removeBodySet(BodySet bodies) {
		if (isExecuting)
			throw new IllegalStateException("BodySets may not be removed while the PhysicsStage is executing");
		bodySets.remove(bodies);
		bodiesModified = true;
	}
	
	/**
	 * Get a List containing the ContactSets which should be simulated during execution.
	 */
	
	public List<ContactSet> getContactSets() {
		return unmodifiableContactSets;
	}
	
	/**
	 * If a physics simulation is already running, iterrupting it and adding a new ContactSet
	 * is an unsupported operation.  You should only call this method from within a custom
	 * subclass of Stage, specifically from its preExecute() method.  Calling it from any
	 * other context results in an IllegalStateException being thrown.
	 * 
	 * @param collisions the ContactSet to add.
	 */
	
	public void addContactSet(ContactSet collisions) {
		if (isExecuting)
			throw new IllegalStateException("ContactSets may not be added while the PhysicsStage is executing");
		contactSets.add(collisions);
		bodiesModified = true;
	}
	
	/**
	 * If a physics simulation is already running, iterrupting it and removing a ContactSet is
	 * an unsupported operation.  You should only call this method from within a custom
	 * subclass of Stage, specifically from its preExecute() method.  Calling it from any
	 * other context results in an IllegalStateException being thrown.
	 * 
	 * @param collisions the index of the ContactSet to remove
	 */
	
	public void removeContactSet(int collisions) {
		if (isExecuting)
			throw new IllegalStateException("ContactSets may not be removed while the PhysicsStage is executing");
		contactSets.remove(collisions);
		bodiesModified = true;
	}
	
	/**
	 * If a physics simulation is already running, iterrupting it and removing a ContactSet is
	 * an unsupported operation.  You should only call this method from within a custom
	 * subclass of Stage, specifically from its preExecute() method.  Calling it from any
	 * other context results in an IllegalStateException being thrown.
	 * 
	 * @param collisions the ContactSet to remove
	 */
	
	public void removeContactSet(ContactSet collisions) {
		if (isExecuting)
			throw new IllegalStateException("ContactSets may not be removed while the PhysicsStage is executing");
		contactSets.remove(collisions);
		bodiesModified = true;
	}
	
	/**
	 * Get a List containing the forces which should be simulated during execution.
	 */
	
	public List<Force> getForces() {
		return unmodifiableForces;
	}
	
	/**
	 * If a physics simulation is already running, iterrupting it and adding a new Force
	 * is an unsupported operation.  You should only call this method from within a custom
	 * subclass of Stage, specifically from its preExecute() method.  Calling it from any
	 * other context results in an IllegalStateException being thrown.
	 * 
	 * @param force the Force to add.
	 */
	
	public void addForce(Force force) {
		if (isExecuting)
			throw new IllegalStateException("Forces may not be added while the PhysicsStage is executing");
		forces.add(force);
		bodiesModified = true;
	}
	
	/**
	 * If a physics simulation is already running, iterrupting it and removing a Force is
	 * an unsupported operation.  You should only call this method from within a custom
	 * subclass of Stage, specifically from its preExecute() method.  Calling it from any
	 * other context results in an IllegalStateException being thrown.
	 * 
	 * @param force the index of the Force to remove
	 */
	
	public void removeForce(int force) {
		if (isExecuting)
			throw new IllegalStateException("Forces may not be removed while the PhysicsStage is executing");
		forces.remove(force);
		bodiesModified = true;
	}
	
	/**
	 * If a physics simulation is already running, iterrupting it and removing a Force is
	 * an unsupported operation.  You should only call this method from within a custom
	 * subclass of Stage, specifically from its preExecute() method.  Calling it from any
	 * other context results in an IllegalStateException being thrown.
	 * 
	 * @param force the Force to remove
	 */
	
	public void removeForce(Force force) {
		if (isExecuting)
			throw new IllegalStateException("Forces may not be removed while the PhysicsStage is executing");
		forces.remove(force);
		bodiesModified = true;
	}

	/**
	 * Get the tolerable local error in the integrator.  This is the maximum error allowed
	 * in a single simulation step, divided by the step size.
	 */
	
	public float getErrorTolerance() {
		return errorTolerance;
	}

	/**
	 * Set the tolerable local error in the integrator.  This is the maximum error allowed
	 * in a single simulation step, divided by the step size.
	 * 
	 * @param errorTolerance
	 */
	
	public void setErrorTolerance(float errorTolerance) {
		this.errorTolerance = errorTolerance;
	}

	/**
	 * Simulate the motion of the system.
	 */
	
	@Override
	protected void execute(float totalTime, float totalDT, GL11 gl) {
		// Compute the current state.
		
		isExecuting = true;
		// Lists are read through locals below, which is safe only because add/remove methods throw
		// while isExecuting is true.
		ArrayList<BodySet> bodiesList = bodySets;
		int numBodies = bodiesList.size();
		int numCollision = contactSets.size();
		// Any add or remove of a body, contact or force set sets bodiesModified, so layouts are
		// rebuilt before the next step.
		if (bodiesModified) {
			// The set of bodies has changed, so we need to initialize everything.
			
			int numU = 0;
			for (int i = 0; i < numBodies; i++) {
				BodySet bodySet = bodiesList.get(i);
				bodySet.setUStartIndex(numU);
				numU += bodySet.getUCount();
			}
			int numQ = 0;
			for (int i = 0; i < numBodies; i++) {
				BodySet bodySet = bodiesList.get(i);
				bodySet.setQStartIndex(numQ+numU);
				numQ += bodySet.getQCount();
			}
			// All four states share one layout because attemptStep swaps state1 and state4 and
			// reuses the others as scratch.
			state1.initialize(numQ, numU, numCollision);
			state2.initialize(numQ, numU, numCollision);
			state3.initialize(numQ, numU, numCollision);
			state4.initialize(numQ, numU, numCollision);
		}
		for (int i = 0; i < numBodies; i++) {
			BodySet bodySet = bodiesList.get(i);
			// Only sets whose Q or U changed outside the simulation are copied in, so an unchanged
			// set keeps the integrated values in state1.
			if (bodiesModified || bodySet.isQChanged()) 
				bodySet.getQ(state1);
			if (bodiesModified || bodySet.isUChanged()) 
				bodySet.getU(state1);
		}
		state1.time = totalTime;
		bodiesModified = false;
		// Derivatives at state1 are computed here so the first attemptStep can pass validStart as
		// true and skip recomputing them.
		computeStateDerivatives(state1);
		ArrayList<ContactSet> collisionList = contactSets;
		for (int i = collisionList.size()-1; i >= 0; i--) {
			ContactSet collision = collisionList.get(i);
			collision.initializeCollisionDetection(state1);
		}
		// A zero step size would never advance time, so the first call seeds it with the whole
		// frame interval.
		if (nextStepSize == 0)
			nextStepSize = totalDT;

		// Attempt to move forward in time, possibly adjusting the step size if the first attempt fails.
		
		float dt = totalDT;
		boolean validStart = true;
		// A rejected attempt returns 0 and shrinks nextStepSize; validStart then stays true,
		// because state1 was not moved and its derivatives still hold.
		while (dt > 0) {
			float step = attemptStep(dt, validStart);
			dt -= step;
			// After an accepted step state1 is new, so its derivatives must be recomputed at the
			// start of the next attempt.
			validStart = (step == 0);
		}
		
		// Record collisions and notify the ContactSets.
		
		findContacts(state1, true);
		recordCollisions(state1);
		
		// Save the state back into the BodySets.
		
		for (int i = 0; i < numBodies; i++) {
			BodySet bodySet = bodiesList.get(i);
			bodySet.setQ(state1);
			bodySet.setU(state1);
		}
		isExecuting = false;
	}
	
	/**
	 * Attempt to take a single step forward, possibly adjusting the step size if the initial attempt fails.
	 * 
	 * @param maxDT the maximum size of the step to take
	 * @param validStart true if state1 is already initialized to the correct values, or false if it needs to be recomputed
	 * @return the size of the step which was actually taken
	 */
	
	private float attemptStep(float maxDT, boolean validStart) {
		// The step is clipped to the time left in the frame; with nextStepSize 0.02 and 0.005
		// left, dt becomes 0.005.
		float dt = Math.min(nextStepSize, maxDT);
		float[] y1 = state1.y;
		float[] ydot1 = state1.ydot;
		float[] y2 = state2.y;
		float[] ydot2 = state2.ydot;
		float[] y3 = state3.y;
		float[] ydot3 = state3.ydot;
		float[] y4 = state4.y;
		int stateSize = y1.length;
		
		// Compute state derivatives.
		
		if (!validStart)
			computeStateDerivatives(state1);
		float halfdt = 0.5f*dt;
		
		for (int i = stateSize-1; i >= 0; i--)
			y2[i] = y1[i] + halfdt*ydot1[i];
		state2.time = state1.time + halfdt;
		computeStateDerivatives(state2);
		// A step cut short by the frame end is at most half the suggested size, so a cheap
		// midpoint (second-order) step is tried before full RK3.
		if (dt < 0.5f*nextStepSize) {
			
			// Evaluate the truncation error.
			
			float error = 0;
			float norm = 0;
			for (int i = stateSize-1; i >= 0; i--) {
				float y = y1[i] + dt*ydot2[i];
				// The midpoint slope minus the start slope, times dt, serves as the local error
				// estimate of this short step.
				float ydot = dt*(ydot1[i] - ydot2[i]);
				error += ydot*ydot;
				norm += y*y;
			}
			// The norm is clamped to 1 so that near-zero states use an absolute rather than
			// relative tolerance.
			if (norm < 1)
				norm = 1;
			
			// Squared values are compared, so no square root is needed; e.g. with tolerance 1e-3
			// the limit is 1e-6.
			if (error/norm < errorTolerance*errorTolerance) {
				
				// The truncation error is acceptably small, so perform the integration step.
				
				recordCollisions(state1);
				recordCollisions(state2);
				for (int i = stateSize-1; i >= 0; i--)
					y1[i] += dt*ydot2[i];
				state1.time += dt;
				enforceConstraints(state1);
				return dt;
			}
		}
		for (int i = stateSize-1; i >= 0; i--)
			y3[i] = y1[i] - dt*ydot1[i] + 2*dt*ydot2[i];
		state3.time = state1.time + dt;
		computeStateDerivatives(state3);
		float dt6 = dt/6;
		// dt4 is actually 4*dt/6, the weight of the midpoint slope in the third-order formula
		// (1/6, 4/6, 1/6).
		float dt4 = 2*dt/3;
		for (int i = stateSize-1; i >= 0; i--)
			y4[i] = y1[i] + dt6*ydot1[i] + dt4*ydot2[i] + dt6*ydot3[i];
		
		// Evaluate the truncation error.
		
		float error = 0;
		float norm = 0;
		for (int i = stateSize-1; i >= 0; i--) {
			float y = y4[i];
			// The error is the gap between the third-order result and the second-order midpoint
			// estimate.
			float diff = y - (y1[i] + dt*ydot2[i]);
			error += diff*diff;
			norm += y*y;
		}
		if (norm < 1)
			norm = 1;
		error = FloatMath.sqrt(error/norm);
		
		// Suggest a new step size for the next step.
		
		float nextDT;
		if (error == 0)
			nextDT = 5*nextStepSize;
		else
			nextDT = 0.9f*dt*FloatMath.sqrt(errorTolerance/error);
		if (nextDT > nextStepSize) {
			// Growth is refused after a clipped step or when the gain is under 20%, to keep the
			// step size from jittering.
			if (dt < nextStepSize || nextDT < 1.2f*dt)
				nextDT = nextStepSize;
		}
		// If the error is within tolerance the step is never shrunk, so an accepted step is never
		// also rejected.
		if (nextDT < nextStepSize && error <= errorTolerance)
			nextDT = nextStepSize;
		// Each change is limited to between 0.1 and 5 times the previous size.
		nextDT = Math.min(Math.max(nextDT, 0.1f*nextStepSize), 5*nextStepSize);
		if (nextDT < nextStepSize)
			nextDT = Math.min(nextDT, 0.9f*nextStepSize);
		boolean retry = (nextDT < nextStepSize);
		nextStepSize = nextDT;
		if (retry)
			return 0;
		
		// We successfully took a step, but now we check whether any collisions have occurred.
		
		state4.time = state1.time + dt;
		enforceConstraints(state4);
		// Collisions are reported for each intermediate state, and only after the step has been
		// accepted.
		recordCollisions(state1);
		recordCollisions(state2);
		recordCollisions(state3);
		// The swap makes state4 the new current state without copying; the old state1 arrays
		// become scratch for the next step.
		State temp = state1;
		state1 = state4;
		state4 = temp;
		return dt;
	}
	
	/**
	 * Compute the forces and derivatives at a state.
	 * 
	 * @param state the state to use
	 */
	
	private void computeStateDerivatives(State state) {
		// Constraints are enforced before contacts and forces, so those see normalized
		// quaternions.
		enforceConstraints(state);
		findContacts(state, false);
		// The force array is cleared before each evaluation because Force and BodySet code adds
		// into it with +=.
		Arrays.fill(state.force, 0);
		for (int i = forces.size()-1; i >= 0; i--)
			forces.get(i).applyForce(state);
		for (int i = bodySets.size()-1; i >= 0; i--)
			bodySets.get(i).computeDerivatives(state);
	}
	
	/**
	 * Enforce all internal constraints.
	 * 
	 * @param state the state to use
	 */
	
	private void enforceConstraints(State state) {
		for (int i = bodySets.size()-1; i >= 0; i--)
			bodySets.get(i).enforceInternalConstraints(state);
	}
	
	/**
	 * Find all points of contact at a given state.
	 * 
	 * @param state the state to use
	 * @param record true if the contact points should be recorded
	 */
	
	private void findContacts(State state, boolean record) {
		state.contactPool.reset();
		ArrayList<ContactSet> collisionList = contactSets;
		for (int i = collisionList.size()-1; i >= 0; i--) {
			ContactSet collision = collisionList.get(i);
			collision.findContacts(state);
		}
		if (record) {
			for (int i = collisionList.size()-1; i >= 0; i--) {
				ContactSet collision = collisionList.get(i);
				// Contact lists are indexed by ContactSet position, so order in contactSets must
				// match state.contacts.
				collision.setContacts(state.contacts.get(i));
			}
		}
	}
	
	/**
	 * Certian contacts may cause collisions between two objects.  Call "recordCollision"
	 * on them to let them know about this.
	 * 
	 * @param state the simulation state to use
	 */
	
	private void recordCollisions(State state) {
		ArrayList<ContactSet> collisionList = contactSets;
		for (int i = collisionList.size()-1; i >= 0; i--) {
			ContactSet collision = collisionList.get(i);
			collision.recordCollisions(state);
		}
	}
}
