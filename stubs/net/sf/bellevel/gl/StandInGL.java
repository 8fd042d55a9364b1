/*
 * Stand-in for the device's OpenGL ES 1.1, which a GLSurfaceView hands its renderer on a device
 * (under Robolectric it never does). The start example and the tests hand gl to
 * SequenceView.onDrawFrame. It draws nothing: it answers what the engine asks (glGetIntegerv for
 * GL_MAX_LIGHTS and GL_MAX_TEXTURE_UNITS, fresh ids from glGen*) and keeps the calls it gets so
 * that they can be counted. The engine itself never creates it.
 */
package net.sf.bellevel.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

public class StandInGL implements InvocationHandler {
	private static final int MAX_LIGHTS = 8;
	private static final int MAX_TEXTURE_UNITS = 2;

	public final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
			new Class<?>[] { GL11.class }, this);
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<Object[]> arguments = new ArrayList<Object[]>();
	private int lastId;

	public synchronized Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		names.add(name);
		arguments.add(args);
		if (name.equals("glGetIntegerv") && args[1] instanceof int[]) {
			int pname = (Integer) args[0];
			((int[]) args[1])[(Integer) args[2]] = pname == GL11.GL_MAX_LIGHTS ? MAX_LIGHTS
					: pname == GL11.GL_MAX_TEXTURE_UNITS ? MAX_TEXTURE_UNITS : 0;
		} else if (name.startsWith("glGen") && args.length == 3 && args[1] instanceof int[]) {
			for (int i = 0; i < (Integer) args[0]; i++)
				((int[]) args[1])[(Integer) args[2] + i] = ++lastId;
		}
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
			return Boolean.FALSE;
		return type == int.class ? Integer.valueOf(0) : null;
	}

	/**
	 * The arguments of each call of the named method since the last clear, in order.
	 */
	public synchronized List<Object[]> calls(String name) {
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		for (int i = 0; i < names.size(); i++)
			if (names.get(i).equals(name))
				result.add(arguments.get(i));
		return result;
	}

	public synchronized void clear() {
		names.clear();
		arguments.clear();
	}
}
