package test;

import static java.lang.String.format;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import lejos.hardware.BrickFinder;
import lejos.hardware.Button;
import lejos.hardware.Key;
import stubs.StandInBrick;

public class ProgramsTest {

	/**
	 * Static because System.out is replaced once for the whole class; tests call reset() so
	 * assertions see only output produced after that point.
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	Future<?> main;

	@BeforeClass
	public static void installStandInBrick() {
		BrickFinder.setDefault(StandInBrick.BRICK);
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void keepRunning() {
		// Sets the program's static running flag back to true after each test, since that flag
		// outlives the main each test starts.
		TestExtendedSocket.isRunning = true;
	}

	static Socket connect(int port) throws Exception {
		// Retries every 50 ms while the program is not yet listening; the 201st failure, about ten
		// seconds in, rethrows its ConnectException.
		for (int i = 0;; i++) {
			try {
				return new Socket("localhost", port);
			} catch (ConnectException e) {
				if (i == 200) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	static void waitFor(String text) throws InterruptedException {
		// Polls up to 200 times at 50 ms; the assertion after the loop fails with the whole buffer
		// shown if the text never appeared.
		for (int i = 0; i < 200 && !out.toString().contains(text); i++) {
			Thread.sleep(50);
		}
		assertThat(out.toString(), containsString(text));
	}

	PrintWriter startExtendedSocket() throws Exception {
		out.reset();
		// The program's main blocks, so it runs on another thread while this one connects as
		// client on port 19231.
		main = Executors.newSingleThreadExecutor().submit(() -> {
			TestExtendedSocket.main(new String[0]);
			return null;
		});
		return new PrintWriter(connect(19231).getOutputStream(), true);
	}

	@Test
	public void eveSocketListenShowsItsLineThenAcceptsOneClient() throws Exception {
		out.reset();
		main = Executors.newSingleThreadExecutor().submit(() -> TestEveSocketListen.main(new String[0]));
		waitFor("LCD: listening to socket");
		try (Socket client = connect(5123)) {
			client.setSoTimeout(10000);
			// A read of -1 means the program accepted the client and closed the stream without
			// sending any byte.
			assertEquals(-1, client.getInputStream().read());
		}
		// Fails with a timeout if the program's main has not returned within ten seconds of the
		// client closing.
		main.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void extendedSocketDrivesMotorsFromNetworkLines() throws Exception {
		PrintWriter client = startExtendedSocket();
		client.println("UP-PRESS");
		waitFor("Motor C: forward 1500");
		assertThat(out.toString(), containsString("Motor B: forward 1500"));
		out.reset();
		client.println("LEFT-PRESS");
		waitFor("Motor B: forward 1500");
		assertThat(out.toString(), containsString("Motor C: backward 1500"));
		out.reset();
		client.println("BEEP");
		client.println("LEFT-RELEASE");
		waitFor("Motor B: stop");
		// The exact match also checks order: both lines are echoed before the motors stop, and C
		// stops before B.
		assertEquals(format("RECIEVED BEEP%nRECIEVED LEFT-RELEASE%nMotor C: stop%nMotor B: stop%n"), out.toString());
		client.println("STOP");
		main.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void extendedSocketDrivesMotorsFromButtons() throws Exception {
		PrintWriter client = startExtendedSocket();
		client.println("UP-RELEASE");
		waitFor("Motor C: stop");
		out.reset();
		Button.DOWN.simulateEvent(Key.KEY_PRESSED);
		// The stub runs key listeners on the calling thread, so their output is already in the
		// buffer and needs no waiting.
		assertThat(out.toString(), containsString(format(
				"Motor B: acceleration 150%nMotor B: backward 1500%nMotor C: acceleration 150%nMotor C: backward 1500%n")));
		out.reset();
		Button.DOWN.simulateEvent(Key.KEY_RELEASED);
		assertThat(out.toString(), containsString(format("Motor B: stop%nMotor C: stop%n")));
		client.println("STOP");
		main.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void escapeEndsExtendedSocketBeforeTheNextLine() throws Exception {
		PrintWriter client = startExtendedSocket();
		client.println("UP-PRESS");
		waitFor("Motor C: forward 1500");
		Button.ESCAPE.simulateEvent(Key.KEY_PRESSED);
		out.reset();
		client.println("DOWN-PRESS");
		main.get(10, TimeUnit.SECONDS);
		// Only the two stop lines follow the reset, so DOWN-PRESS, sent after ESCAPE, never moved
		// a motor before main returned.
		assertEquals(format("Motor C: stop%nMotor B: stop%n"), out.toString());
	}
}
