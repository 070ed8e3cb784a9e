package ie.tordenor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import com.google.android.gcm.GCMRegistrar;

/**
 * Sends each message to the server as one UDP datagram: type, APP_ID, USER_ID and registration id,
 * then the body. The sending is done off the calling thread.
 */
public class ElementWaveCommUdp {
	private static final String TAG = "ElementWaveCommUdp";

	/** The server's address, which the app may set. */
	public static String SERVER_HOST = "localhost";
	public static int SERVER_PORT = 5050;

	public static void sendMessage(final byte type, final byte[] body, final Context context) {
		final byte[] packet = ElementWavePacketGenerator.build(out -> {
			out.writeByte(type);
			out.writeUTF(ElementWavePrefs.getPreference(context, "APP_ID"));
			out.writeUTF(ElementWavePrefs.getPreference(context, "USER_ID"));
			out.writeUTF(GCMRegistrar.getRegistrationId(context));
			out.write(body);
		});
		final String host = SERVER_HOST;
		final int port = SERVER_PORT;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try (DatagramSocket socket = new DatagramSocket()) {
					socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(host), port));
				} catch (IOException e) {
					Log.e(TAG, "Message not sent: " + e);
				}
				return null;
			}
		}.execute();
	}
}
