package com.brinetec.ttslib.engine;

/**
 * A command sent by the engine over the activation socket.
 */
public class ServiceCommand {
	private final int type;
	private final int messageId;

	ServiceCommand(final int type, final int messageId) {
		this.type = type;
		this.messageId = messageId;
	}

	public int getType() {
		return type;
	}

	public int getMessageId() {
		return messageId;
	}
}
