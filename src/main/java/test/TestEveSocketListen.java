/*
 * Shows a message on the LCD, waits five seconds, then accepts one connection on TCP port 5123 and
 * closes it and the listening socket at once.
 */
package test;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import lejos.hardware.lcd.LCD;
import lejos.utility.Delay;

public class TestEveSocketListen {

	public static void main(String[] args) {

		LCD.drawString("listening to socket", 0, 4);
		Delay.msDelay(5000);

		try {
			ServerSocket cmdSock = new ServerSocket(5123);
			Socket s = cmdSock.accept();
			s.close();
			cmdSock.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
