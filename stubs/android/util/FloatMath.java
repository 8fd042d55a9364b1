/*
 * Stand-in for android.util.FloatMath, which the engine calls and which Android removed from its
 * SDK (API 23); the SDK the project builds against no longer has it. Float versions of
 * java.lang.Math's functions.
 */
package android.util;

public class FloatMath {
	private FloatMath() {
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}

	public static float sin(float angle) {
		return (float) Math.sin(angle);
	}

	public static float cos(float angle) {
		return (float) Math.cos(angle);
	}
}
