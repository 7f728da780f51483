/*
 * Decodes a packet payload into a ServiceCommand, rejecting with IOException any payload that is
 * not exactly eight bytes.
 */
package com.brinetec.ttslib.engine;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Makes a ServiceCommand of a packet's payload: type and message id, two 4-byte big-endian ints.
 */
class ServiceCommandFactory {
	private final byte[] payload;

	ServiceCommandFactory(final byte[] payload) {
		this.payload = payload;
	}

	ServiceCommand create() throws IOException {
		if (payload.length != 8) {
			throw new IOException("Command payload of " + payload.length + " bytes");
		}
		final ByteBuffer buffer = ByteBuffer.wrap(payload);
		// ByteBuffer's default big-endian order applies: bytes 0–3 give the type, bytes 4–7 the
		// message id.
		return new ServiceCommand(buffer.getInt(), buffer.getInt());
	}
}
