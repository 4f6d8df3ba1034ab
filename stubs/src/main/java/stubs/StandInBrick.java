/*
 * Stands in for the EV3 brick, a device these machines lack. The screen and the motors print what
 * they are told; a key's listeners run on simulateEvent, or on a line such as "Up press" or
 * "Up release" on standard input. main(args) starts the program class args[0] on this brick.
 */
package stubs;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lejos.hardware.Brick;
import lejos.hardware.BrickFinder;
import lejos.hardware.Key;
import lejos.hardware.KeyListener;
import lejos.hardware.lcd.GraphicsLCD;
import lejos.hardware.lcd.TextLCD;
import lejos.hardware.motor.MotorRegulator;
import lejos.hardware.port.Port;

public class StandInBrick implements InvocationHandler {

	public static final Brick BRICK = proxy(Brick.class, "EV3");
	private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

	private final String name;
	private final List<KeyListener> listeners = new CopyOnWriteArrayList<>();

	private StandInBrick(String name) {
		this.name = name;
	}

	private static <T> T proxy(Class<T> type, String name) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new StandInBrick(name)));
	}

	@Override
	public Object invoke(Object self, Method method, Object[] args) {
		switch (method.getName()) {
		case "getPort":
			return proxy(Port.class, (String) args[0]);
		case "open":
			return proxy((Class<?>) args[0], name);
		case "getRegulator":
			return proxy(MotorRegulator.class, name);
		case "getTextLCD":
			return proxy(TextLCD.class, name);
		case "getGraphicsLCD":
			return proxy(GraphicsLCD.class, name);
		case "getKey":
			return KEYS.computeIfAbsent((String) args[0], key -> proxy(Key.class, key));
		case "drawString":
			System.out.println("LCD: " + args[0]);
			break;
		case "newMove":
			float speed = (Float) args[0];
			System.out.println("Motor " + name + ": " + (speed == 0 ? "stop"
					: ((Integer) args[2] < 0 ? "backward " : "forward ") + Math.round(speed)));
			break;
		case "adjustAcceleration":
			System.out.println("Motor " + name + ": acceleration " + args[0]);
			break;
		case "addKeyListener":
			listeners.add((KeyListener) args[0]);
			break;
		case "simulateEvent":
			for (KeyListener listener : listeners) {
				if (args[0].equals(Key.KEY_PRESSED)) {
					listener.keyPressed((Key) self);
				} else if (args[0].equals(Key.KEY_RELEASED)) {
					listener.keyReleased((Key) self);
				}
			}
			break;
		}
		Class<?> type = method.getReturnType();
		// Any other call does nothing here and returns zero, false or null, whereas leJOS reads or
		// acts on the real hardware.
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	}

	public static void main(String[] args) throws Exception {
		BrickFinder.setDefault(BRICK);
		Thread buttons = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine()) {
				String[] words = in.nextLine().trim().split(" +");
				if (words.length == 2) {
					BRICK.getKey(words[0]).simulateEvent("press".equals(words[1]) ? Key.KEY_PRESSED
							: "release".equals(words[1]) ? Key.KEY_RELEASED : 0);
				}
			}
		});
		buttons.setDaemon(true);
		buttons.start();
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}
}
