/*
 * Validates a raw packet's length prefix against the bytes that follow it and keeps a copy of
 * those bytes as the payload.
 */
package com.brinetec.ttslib.engine;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A packet read from the activation socket: a 4-byte big-endian payload length, then the payload.
 */
class ServiceCommandPacket {
	private final ByteBuffer payload;

	ServiceCommandPacket(final byte[] data) throws IOException {
		if (data.length < 4) {
			throw new IOException("Packet too short: " + data.length);
		}
		final int length = ByteBuffer.wrap(data).getInt();
		// Example: twelve bytes with prefix 8 pass, four bytes with prefix 0 give an empty
		// payload, and a prefix of 9 or any negative one throws before copying.
		if (length != data.length - 4) {
			throw new IOException("Packet length " + length + " does not match " + (data.length - 4));
		}
		final byte[] bytes = new byte[length];
		System.arraycopy(data, 4, bytes, 0, length);
		payload = ByteBuffer.wrap(bytes);
	}

	ByteBuffer getPayload() {
		return payload;
	}
}
