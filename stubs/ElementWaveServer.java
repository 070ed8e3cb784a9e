/*
 * Stand-in for the SDK's server, which is not part of this project. It receives the SDK's UDP
 * datagrams, decodes each one by the message format and prints one line a message; it keeps each
 * device's tags and user name. Run: java stubs/ElementWaveServer.java [port] (default 5050, the
 * default of ElementWaveCommUdp.SERVER_PORT).
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ElementWaveServer {
	private final Map<String, Map<String, String>> tags = new HashMap<>();
	private final Map<String, String> userNames = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5050;
		ElementWaveServer server = new ElementWaveServer();
		try (DatagramSocket socket = new DatagramSocket(port)) {
			System.out.println("ElementWave server stand-in on UDP port " + port);
			byte[] buffer = new byte[65535];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String line;
				try {
					line = server.decode(new DataInputStream(
							new ByteArrayInputStream(packet.getData(), 0, packet.getLength())));
				} catch (IOException e) {
					line = "cannot decode a datagram of " + packet.getLength() + " bytes: " + e;
				}
				System.out.println(line);
			}
		}
	}

	String decode(DataInputStream in) throws IOException {
		byte type = in.readByte();
		String app = in.readUTF(), user = in.readUTF(), device = in.readUTF();
		String key = app + "/" + user + "/" + device;
		Map<String, String> deviceTags = tags.computeIfAbsent(key, k -> new TreeMap<>());
		String line;
		switch (type) {
		case 1:
			String regId = in.readUTF(), name = in.readUTF();
			if (!name.isEmpty())
				userNames.put(key, name);
			line = "registration reg_id=" + regId + " name=" + name + " enabled=" + in.readBoolean();
			break;
		case 2:
			line = "unregistration reg_id=" + in.readUTF();
			break;
		case 3:
			line = "app open" + (in.available() > 0 ? " msg_id=" + in.readInt() : "");
			break;
		case 4:
			line = "read receipt msg_id=" + in.readInt();
			break;
		case 5:
			line = "location latitude=" + in.readDouble() + " longitude=" + in.readDouble();
			break;
		case 6:
			String tag = in.readUTF();
			deviceTags.put(tag, in.readUTF());
			line = "add tag " + tag + " tags=" + deviceTags;
			break;
		case 7:
			String removed = in.readUTF();
			deviceTags.remove(removed);
			line = "remove tag " + removed + " tags=" + deviceTags;
			break;
		case 8:
			line = "time in app ms=" + in.readLong();
			break;
		case 10:
			deviceTags.clear();
			line = "remove all tags tags=" + deviceTags;
			break;
		default:
			throw new IOException("unknown type " + type);
		}
		if (in.available() > 0)
			throw new IOException(in.available() + " bytes left after type " + type);
		return line + " app=" + app + " user=" + user + " device=" + device + " user_name="
				+ userNames.getOrDefault(key, "");
	}
}
