/*
 * Immutable pair of a command type and a message id, made by ServiceCommandFactory; showNotice
 * turns a known pair into a long toast.
 */
package com.brinetec.ttslib.engine;

import android.content.Context;
import android.widget.Toast;

import com.brinetec.tts.R;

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

	/**
	 * Shows the notice this command carries, if any.
	 */
	public void showNotice(final Context context) {
		// Only type 1 shows anything; message id 1 or 2 picks one of two notice strings, and any
		// other id is ignored.
		if(type == 1) {
			switch(messageId){
			case 1:
				Toast.makeText(context,
						context.getString(R.string.engine_notice_one),
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(context,
						context.getString(R.string.engine_notice_two),
						Toast.LENGTH_LONG).show();
				break;
			default:
				//do nothing
				break;
			}
		}
	}
}
