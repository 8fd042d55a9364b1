/*
 * Holds the settings of a cone-shaped light and copies them into an OpenGL fixed-function light
 * slot. The setters check their ranges and return this, so calls can be chained. prepareLight runs
 * the base class setup first, then sends the position, direction, attenuation, cutoff and falloff
 * to the light at lightIndex, reusing one scratch array.
 */
package net.sf.bellevel.render;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import net.sf.bellevel.common.Float3;

public class SpotLight extends Light {
    private final Float3 position;
    private final Float3 direction;
    /**
     * Scratch buffer for glLightfv; its fourth element stays 1 from the constructor, so the
     * position is sent as a point light (w = 1).
     */
    private final float[] tempArray;
    private float constantAttenuation;
    private float linearAttenuation;
    private float quadraticAttenuation;
    /**
     * Kept in radians; prepareLight converts it to degrees for OpenGL.
     */
    private float cutoffAngle;
    private float falloffExponent;

    /**
     * Returns a new Float3 copy; the overload below fills a caller-supplied object instead, which
     * avoids an allocation.
     */
    public Float3 getPosition() {
	return new Float3(position);
    }

    public Float3 getPosition(Float3 pos) {
	pos.set(position);
	return pos;
    }

    public SpotLight setPosition(Float3 pos) {
	position.set(pos);
	return this;
    }

    public Float3 getDirection(Float3 dir) {
	dir.set(direction);
	return dir;
    }

    public SpotLight setDirection(Float3 dir) {
	direction.set(dir);
	return this;
    }

    public float getConstantAttenuation() {
	return constantAttenuation;
    }

    public SpotLight setConstantAttenuation(float constantAttenuation) {
	this.constantAttenuation = constantAttenuation;
	return this;
    }

    public float getLinearAttenuation() {
	return linearAttenuation;
    }

    public SpotLight setLinearAttenuation(float linearAttenuation) {
	this.linearAttenuation = linearAttenuation;
	return this;
    }

    public float getQuadraticAttenuation() {
	return quadraticAttenuation;
    }

    public SpotLight setQuadraticAttenuation(float quadraticAttenuation) {
	this.quadraticAttenuation = quadraticAttenuation;
	return this;
    }

    public float getCutoffAngle() {
	return cutoffAngle;
    }

    public SpotLight setCutoffAngle(float angle) {
	// A range of 0..PI/2 radians becomes 0..90 degrees after the conversion in prepareLight; the
	// field is left unchanged when this throws.
	if (angle < 0 || angle > Math.PI / 2) {
	    throw new IllegalArgumentException(
		    "The cutoff angle must be between 0 and PI/2");
	}
	cutoffAngle = angle;
	return this;
    }

    public float getFalloffExponent() {
	return falloffExponent;
    }

    public SpotLight setFalloffExponent(float exponent) {
	if (exponent < 0 || exponent > 128) {
	    throw new IllegalArgumentException(
		    "The falloff exponent must be between 0 and 128");
	}
	falloffExponent = exponent;
	return this;
    }

    public SpotLight() {
	position = new Float3(0, 0, 0);
	direction = new Float3(0, 0, -1);
	tempArray = new float[] { 0, 0, 0, 1 };
	// linearAttenuation keeps its field default of 0, so the factor is 1/(1 + d²); at distance 2
	// that gives 1/(1 + 4) = 0.2.
	constantAttenuation = 1;
	quadraticAttenuation = 1;
	cutoffAngle = 45f * (float) (Math.PI / 180);
	falloffExponent = 10;
    }

    @Override
    public void prepareLight(RenderContext context, int lightIndex) {
	super.prepareLight(context, lightIndex);
	GL11 gl = context.getGL();
	tempArray[0] = position.x;
	tempArray[1] = position.y;
	tempArray[2] = position.z;
	gl.glLightfv(lightIndex, GL10.GL_POSITION, tempArray, 0);

	tempArray[0] = direction.x;
	tempArray[1] = direction.y;
	tempArray[2] = direction.z;
	gl.glLightfv(lightIndex, GL10.GL_SPOT_DIRECTION, tempArray, 0);

	gl.glLightf(lightIndex, GL10.GL_CONSTANT_ATTENUATION,
		constantAttenuation);
	gl.glLightf(lightIndex, GL10.GL_LINEAR_ATTENUATION, linearAttenuation);
	gl.glLightf(lightIndex, GL10.GL_QUADRATIC_ATTENUATION,
		quadraticAttenuation);
	// 57.2957795 is 180/PI; the default 0.7854 rad × 57.2958 ≈ 45 degrees.
	gl.glLightf(lightIndex, GL10.GL_SPOT_CUTOFF, cutoffAngle * 57.2957795f);
	gl.glLightf(lightIndex, GL10.GL_SPOT_EXPONENT, falloffExponent);
    }
}
