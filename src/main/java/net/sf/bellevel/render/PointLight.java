package net.sf.bellevel.render;

import javax.microedition.khronos.opengles.GL11;

import net.sf.bellevel.common.Float3;

/**
 * A light placed at some point in space.
 */
public class PointLight extends Light {

    private final Float3 position;
    private final float[] tempArray;
    private float constantAttenuation;
    private float linearAttenuation;
    private float quadraticAttenuation;

    public PointLight() {
        position = new Float3(0f, 0f, 0f);
        // A w of 1 makes OpenGL treat the light as positional rather than directional.
        tempArray = new float[]{0f, 0f, 0f, 1f};
        constantAttenuation = 1f;
        // Linear attenuation stays 0, so the intensity factor is 1 / (1 + d*d); at distance 3 that
        // is 0.1.
        quadraticAttenuation = 1f;
    }

    /**
     * Returns a copy of the light's position.
     */
    public Float3 getPosition(final Float3 result) {
        result.set(position);
        return result;
    }

    /**
     * Sets the light's position.
     */
    public PointLight setPosition(final Float3 pos) {
        position.set(pos);
        return this;
    }

    /**
     * Returns the constant coefficient of the light's attenuation (falloff) based on distance.
     */
    public float getConstantAttenuation() {
        return constantAttenuation;
    }

    /**
     * Sets the constant coefficient of the light's attenuation (falloff) based on distance.
     */
    public PointLight setConstantAttenuation(final float attenuation) {
        constantAttenuation = attenuation;
        return this;
    }

    /**
     * Returns the linear coefficient of the light's attenuation (falloff) based on distance.
     */
    public float getLinearAttenuation() {
        return linearAttenuation;
    }

    /**
     * Sets the linear coefficient of the light's attenuation (falloff) based on distance.
     */
    public PointLight setLinearAttenuation(final float attenuation) {
        linearAttenuation = attenuation;
        return this;
    }

    /**
     * Returns the quadratic coefficient of the light's attenuation (falloff) based on distance.
     */
    public float getQuadraticAttenuation() {
        return quadraticAttenuation;
    }

    /**
     * Sets the quadratic coefficient of the light's attenuation (falloff) based on distance.
     */
    public PointLight setQuadraticAttenuation(final float attenuation) {
        quadraticAttenuation = attenuation;
        return this;
    }

    @Override
    public void prepareLight(final RenderContext renderContext, final int lightIndex) {
        super.prepareLight(renderContext, lightIndex);
        final GL11 gl = renderContext.getGL();
        tempArray[0] = position.x;
        tempArray[1] = position.y;
        tempArray[2] = position.z;
        // OpenGL transforms GL_POSITION by the modelview matrix current at this call, so the
        // intended view must already be loaded.
        gl.glLightfv(lightIndex, GL11.GL_POSITION, tempArray, 0);
        gl.glLightf(lightIndex, GL11.GL_CONSTANT_ATTENUATION, constantAttenuation);
        gl.glLightf(lightIndex, GL11.GL_LINEAR_ATTENUATION, linearAttenuation);
        gl.glLightf(lightIndex, GL11.GL_QUADRATIC_ATTENUATION, quadraticAttenuation);
    }

}
