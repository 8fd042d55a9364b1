/*
 * Provides a table-based sine for whole degrees. It stores sin for 0 to 179 degrees and uses
 * sin(d) = -sin(d - 180) for the other half turn; fsin first wraps any int angle into 0 to 359,
 * while ffsin leaves the wrapping to its caller.
 */
package com.elvavel.cuberunner;

public class MathHelper {

	static final float ZERO = 0.000001f;

	/**
	 * Entry i is the sine of i degrees, rounded to six places; only the first half turn is stored.
	 */
	static final float[] s_sin_tbl = { 
		0.000000f, 0.017452f, 0.034899f, 0.052336f, 0.069756f,
		0.087156f, 0.104528f, 0.121869f, 0.139173f, 0.156434f,
		0.173648f, 0.190809f, 0.207912f, 0.224951f, 0.241922f,
		0.258819f, 0.275637f, 0.292372f, 0.309017f, 0.325568f,
		0.342020f, 0.358368f, 0.374607f, 0.390731f, 0.406737f,
		0.422618f, 0.438371f, 0.453991f, 0.469472f, 0.484810f,
		0.500000f, 0.515038f, 0.529919f, 0.544639f, 0.559193f,
		0.573576f, 0.587785f, 0.601815f, 0.615662f, 0.629320f,
		0.642788f, 0.656059f, 0.669131f, 0.681998f, 0.694658f,
		0.707107f, 0.719340f, 0.731354f, 0.743145f, 0.754710f,
		0.766044f, 0.777146f, 0.788011f, 0.798636f, 0.809017f,
		0.819152f, 0.829038f, 0.838671f, 0.848048f, 0.857167f,
		0.866025f, 0.874620f, 0.882948f, 0.891007f, 0.898794f,
		0.906308f, 0.913545f, 0.920505f, 0.927184f, 0.933580f,
		0.939693f, 0.945519f, 0.951057f, 0.956305f, 0.961262f,
		0.965926f, 0.970296f, 0.974370f, 0.978148f, 0.981627f,
		0.984808f, 0.987688f, 0.990268f, 0.992546f, 0.994522f,
		0.996195f, 0.997564f, 0.998630f, 0.999391f, 0.999848f,
		1.000000f, 0.999848f, 0.999391f, 0.998630f, 0.997564f,
		0.996195f, 0.994522f, 0.992546f, 0.990268f, 0.987688f,
		0.984808f, 0.981627f, 0.978148f, 0.974370f, 0.970296f,
		0.965926f, 0.961262f, 0.956305f, 0.951056f, 0.945519f,
		0.939693f, 0.933580f, 0.927184f, 0.920505f, 0.913545f,
		0.906308f, 0.898794f, 0.891006f, 0.882948f, 0.874620f,
		0.866025f, 0.857167f, 0.848048f, 0.838671f, 0.829037f,
		0.819152f, 0.809017f, 0.798635f, 0.788011f, 0.777146f,
		0.766044f, 0.754709f, 0.743145f, 0.731354f, 0.719340f,
		0.707107f, 0.694658f, 0.681998f, 0.669130f, 0.656059f,
		0.642788f, 0.629320f, 0.615661f, 0.601815f, 0.587785f,
		0.573576f, 0.559193f, 0.544639f, 0.529919f, 0.515038f,
		0.500000f, 0.484810f, 0.469472f, 0.453990f, 0.438371f,
		0.422618f, 0.406737f, 0.390731f, 0.374606f, 0.358368f,
		0.342020f, 0.325568f, 0.309017f, 0.292372f, 0.275637f,
		0.258819f, 0.241922f, 0.224951f, 0.207912f, 0.190809f,
		0.173648f, 0.156434f, 0.139173f, 0.121869f, 0.104528f,
		0.087156f, 0.069756f, 0.052336f, 0.034899f, 0.017452f
	};
	
	// expects deg already in [0, 360)
	static float ffsin(int deg) 
	{
		if (deg < 180)
		{
			return s_sin_tbl[deg];
		}
		else 
		{
			// For 180 to 359, for example 210: sin(210) = -sin(30) = -table[30].
			return -s_sin_tbl[deg - 180];
		}
	}


	static float fsin(int deg) 
	{
		// shift negative angles into the positive range before wrapping
		if (deg < 0) 
		{
			// Java division truncates toward zero, so -30 gives 0 - 1 = -1 and deg becomes 330,
			// while -400 gives -2 and deg becomes 320; the result is non-negative but may be 360
			// or more.
			deg -= (deg / 360 - 1) * 360;
		}
		// Folds any angle of 360 or more back into 0 to 359; for example, 725 becomes 5 and the
		// wrapped -360 becomes 0.
		deg %= 360;
		
		if (deg < 180) 
		{
			return s_sin_tbl[deg];
		}
		else
		{
			return -s_sin_tbl[deg - 180];
		}
	}
}
