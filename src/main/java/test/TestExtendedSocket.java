/*
 * Drives a two-motor EV3 robot from either the brick's arrow buttons or text lines read from one
 * TCP client on port 19231. The button listeners and the read loop act on the same two motors, so
 * whichever input came last decides the motion. Each press starts the motors at speed 1500, and
 * each release stops them. Reading ends when the client closes the stream, sends STOP, or Escape
 * was pressed, after which the socket and then the motors are closed.
 */
package test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import lejos.hardware.Button;
import lejos.hardware.Key;
import lejos.hardware.KeyListener;
import lejos.hardware.motor.EV3LargeRegulatedMotor;
import lejos.hardware.port.MotorPort;
import lejos.utility.Delay;

public class TestExtendedSocket {
	
	/**
	 * Cleared by the Escape listener, but the read loop tests it only after a line arrives, so
	 * Escape takes effect with the next command or end of stream.
	 */
	static boolean isRunning = true;
	
	public static void main(String[] args) throws IOException {


		// The motors on ports B and C are opened first and closed last, after the inner block's
		// socket resources.
		try(EV3LargeRegulatedMotor leftMottor = new EV3LargeRegulatedMotor(MotorPort.B);
			EV3LargeRegulatedMotor rightMottor = new EV3LargeRegulatedMotor(MotorPort.C)) {

			// accept blocks until a single client connects; no later client is accepted.
			try (ServerSocket serv = new ServerSocket(19231);
					Socket socket = serv.accept();
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {

				// Start motors
				Button.UP.addKeyListener(new KeyListener() {

					@Override
					public void keyReleased(Key k) {
						leftMottor.stop(true);
						rightMottor.stop(true);
					}

					@Override
					public void keyPressed(Key k) {
						leftMottor.setSpeed(1500);
						leftMottor.setAcceleration(150);
						leftMottor.forward();

						rightMottor.setSpeed(1500);
						rightMottor.setAcceleration(150);
						rightMottor.forward();

					}
				});
				Button.DOWN.addKeyListener(new KeyListener() {

					@Override
					public void keyReleased(Key k) {
						leftMottor.stop(true);
						rightMottor.stop(true);

					}

					@Override
					public void keyPressed(Key k) {
						leftMottor.setSpeed(1500);
						leftMottor.setAcceleration(150);
						leftMottor.backward();

						rightMottor.setSpeed(1500);
						rightMottor.setAcceleration(150);
						rightMottor.backward();

					}
				});

				// Right and Left turn the two motors in opposite directions, so the robot spins in
				// place.
				Button.RIGHT.addKeyListener(new KeyListener() {

					@Override
					public void keyReleased(Key k) {
						rightMottor.stop(true);
						leftMottor.stop(true);

					}

					@Override
					public void keyPressed(Key k) {
						rightMottor.setSpeed(1500);
						rightMottor.setAcceleration(150);
						rightMottor.forward();

						leftMottor.setSpeed(1500);
						leftMottor.setAcceleration(150);
						leftMottor.backward();

					}
				});

				Button.LEFT.addKeyListener(new KeyListener() {

					@Override
					public void keyReleased(Key k) {
						rightMottor.stop(true);
						leftMottor.stop(true);

					}

					@Override
					public void keyPressed(Key k) {

						rightMottor.setSpeed(1500);

						rightMottor.setAcceleration(150);
						rightMottor.backward();

						leftMottor.setSpeed(1500);

						leftMottor.setAcceleration(150);
						leftMottor.forward();

					}
				});

				// Escape only clears the flag and stops no motor itself.
				Button.ESCAPE.addKeyListener(new KeyListener() {

					@Override
					public void keyReleased(Key k) {

					}

					@Override
					public void keyPressed(Key k) {
						isRunning = false;
					}
				});

				// Lines sent during this three-second pause stay buffered in the socket and are
				// read afterwards.
				Delay.msDelay(3000);
				String line;
				while ((line = reader.readLine()) != null && !"STOP".equals(line) && isRunning) {
					System.out.println("RECIEVED " + line);
					// Network commands set speed but not acceleration, so they use whatever
					// acceleration was last set, such as 150 after a button press.
					switch (line) {
					case "UP-PRESS":
						leftMottor.setSpeed(1500);
						leftMottor.forward();
						rightMottor.setSpeed(1500);
						rightMottor.forward();
						break;

					case "DOWN-PRESS":
						leftMottor.setSpeed(1500);
						leftMottor.backward();
						rightMottor.setSpeed(1500);
						rightMottor.backward();
						break;

					case "RIGHT-PRESS":
						rightMottor.setSpeed(1500);
						rightMottor.forward();
						leftMottor.setSpeed(1500);
						leftMottor.backward();
						break;

					case "LEFT-PRESS":
						rightMottor.setSpeed(1500);
						rightMottor.backward();
						leftMottor.setSpeed(1500);
						leftMottor.forward();
						break;

					// stop(true) returns without waiting for the motor to halt, so both motors
					// brake together.
					case "UP-RELEASE":
						leftMottor.stop(true);
						rightMottor.stop(true);
						break;

					case "DOWN-RELEASE":
						leftMottor.stop(true);
						rightMottor.stop(true);
						break;

					case "RIGHT-RELEASE":
						rightMottor.stop(true);
						leftMottor.stop(true);
						break;

					case "LEFT-RELEASE":
						rightMottor.stop(true);
						leftMottor.stop(true);
						break;
					case "STOP":
						break;
					// Any other line is only echoed above and otherwise ignored.
					default:

					}

				}

			}
		}

	}

}
