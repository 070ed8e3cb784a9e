package ie.tordenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.meldetec.MainActivity;

/** Plays GCM's part for the app in Robolectric, and reads on a local UDP socket what reaches the server. */
public class AppHost implements Closeable {
	private final DatagramSocket socket;

	public AppHost() throws IOException {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(5000);
		ElementWaveCommUdp.SERVER_HOST = "127.0.0.1";
		ElementWaveCommUdp.SERVER_PORT = socket.getLocalPort();
	}

	/** Launches the app as Android does and reads its first open, which carries no id. */
	public Application launch() throws IOException {
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		assertEquals(0, next(3).available());
		return RuntimeEnvironment.getApplication();
	}

	/** The body of the next message, which must be of this type and carry the app's ids. */
	public DataInputStream next(int type) throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
		socket.receive(packet);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
		assertEquals(type, in.readByte());
		assertEquals(MainActivity.APP_ID, in.readUTF());
		assertEquals(MainActivity.USER_ID, in.readUTF());
		in.readUTF();
		return in;
	}

	public void assertNothingSent() throws IOException {
		socket.setSoTimeout(300);
		try {
			socket.receive(new DatagramPacket(new byte[1500], 1500));
			fail("a message was sent");
		} catch (SocketTimeoutException expected) {
		} finally {
			socket.setSoTimeout(5000);
		}
	}

	@Override
	public void close() {
		socket.close();
	}

	/** Broadcasts a GCM intent and runs the service that the app's receiver starts for it, as Android would. */
	public static void deliver(Intent broadcast) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<ElementWaveGcmService> service = Robolectric
				.buildService(ElementWaveGcmService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1);
		for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++)
			Thread.sleep(10);
	}
}
