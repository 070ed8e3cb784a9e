package ie.tordenor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds the message bodies sent to the server (big-endian, java.io.DataOutputStream).
 * Message ids travel as ints.
 */
public class ElementWavePacketGenerator {

	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	static byte[] build(Body body) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			body.write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** Type 3: the message id, or nothing when msgId is null. */
	public static byte[] buildAppOpens(final String msgId) {
		return build(out -> {
			if (msgId != null)
				out.writeInt(Integer.parseInt(msgId));
		});
	}

	/** Type 4. */
	public static byte[] buildReadReceipt(final String msgId) {
		return build(out -> out.writeInt(Integer.parseInt(msgId)));
	}

	/** Type 6. */
	public static byte[] buildAddTag(final String tagName, final String tagId) {
		return build(out -> {
			out.writeUTF(tagName);
			out.writeUTF(tagId);
		});
	}

	/** Type 7. */
	public static byte[] buildRemoveTag(final String tagName) {
		return build(out -> out.writeUTF(tagName));
	}

	/** Type 10. */
	public static byte[] buildRemoveAllTags() {
		return new byte[0];
	}

	/** Type 1: a null user name goes as "". */
	public static byte[] buildRegistration(final String regId, final String userName, final boolean enabled) {
		return build(out -> {
			out.writeUTF(regId);
			out.writeUTF(userName == null ? "" : userName);
			out.writeBoolean(enabled);
		});
	}

	/** Type 2. */
	public static byte[] buildUnregistration(final String regId) {
		return build(out -> out.writeUTF(regId));
	}

	/** Type 5. */
	public static byte[] buildLocation(final double latitude, final double longitude) {
		return build(out -> {
			out.writeDouble(latitude);
			out.writeDouble(longitude);
		});
	}

	/** Type 8: the session's time in app in milliseconds. */
	public static byte[] buildTimeInApp(final long millis) {
		return build(out -> out.writeLong(millis));
	}
}
