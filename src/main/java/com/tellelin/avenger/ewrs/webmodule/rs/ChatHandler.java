/*
 * Runs one chat session over a request's transport: handle reads an opening PDU, parses it into
 * ChatParams, replies, and relays each incoming text PDU to the chat screen held in the static
 * activity field until the peer ends the chat. startChatActivity opens that screen and waits for
 * it to register there, and ChatPDU builds outgoing text frames.
 */
package com.tellelin.avenger.ewrs.webmodule.rs;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.tellelin.avenger.ewrs.ewlog;
import com.tellelin.avenger.ewrs.webserver.IRequest;
import com.tellelin.avenger.ewrs.webserver.IResponse;

import java.io.IOException;

public class ChatHandler extends CommandHandler {

	public static ChatActivity activity = null;

	/**
	 * Taken from the peer's opening PDU; unicodeSupported is true only for values above 1.
	 */
	public int remote_pdu_version = 1;

	public ChatHandler(Context ctx, int cmd, IRequest req, IResponse res) {
		super(ctx, cmd, req, res);
	}

	public boolean unicodeSupported() {
		return (remote_pdu_version > 1);
	}

	@Override
	public boolean handle() throws IOException {

		ChatPDU pdu = new ChatPDU();
		ChatParams param = readInitPdu(pdu);
		if (param != null) {
			remote_pdu_version = pdu.ver;

			// A screen already in a session gets a type-4 reply, and the handler returns before
			// onChatStarted, so no onChatStopped is owed.
			if (activity != null && activity.isConnected()) {
				pdu.type = 4;
				pdu.len = 0;
				pdu.serializeTo(transport);
				return false;
			} else {
				pdu.type = ChatPDU.TYPE_CHATINIT;
				pdu.len = 0;
				pdu.serializeTo(transport);
			}
			
			SyncSession.onChatStarted();
			
			// In passive mode with no started screen, the loop runs without launching one, and the
			// first data PDU then tries startChatActivity.
			if ((param.passive_mode && (activity == null || !activity
					.isStarted()))
					|| startChatActivity(param)) {

				while (pdu.serializeFrom(transport)) {
					if (pdu.type == ChatPDU.TYPE_CHATDATA
							|| pdu.type == ChatPDU.TYPE_CHATDATAUNICODE) {
						// If the screen is gone and cannot be restarted, the peer is sent an end
						// PDU and the loop stops.
						if (!(activity != null && activity.isConnected())
								&& !startChatActivity(param)) {
							ChatPDU end_pdu = new ChatPDU(ChatPDU.TYPE_CHATEND);
							end_pdu.serializeTo(transport);
							break;
						}

						Message msg = new Message();
						msg.what = ChatActivity.CM_CHATDATA;
						msg.obj = pdu;
						activity.sendMessage(msg);
					} else if (pdu.type == ChatPDU.TYPE_CHATEND) {
						break;
					}
				}
				
				SyncSession.onChatStopped();
				if (activity != null) activity.sendMessage(102);
				ewlog.trace("Chat exit....");
			} else {
				SyncSession.onChatStopped();
			}
		}

		return false;
	}

	private ChatParams readInitPdu(ChatPDU pdu) {
		if (!pdu.serializeFrom(transport))
			return null;

		ChatParams param = null;

		try {
			param = new ChatParams(pdu);
		} catch (Exception e) {
		}

		return param;
	}

	private boolean startChatActivity(ChatParams param) {
		Intent it = new Intent(context, ChatActivity.class);
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
		// A missing screen is launched in a new task, an unstarted one is relaunched with
		// CLEAR_TOP, and a started one is reused.
		if (activity == null) {
			it.setFlags(flags);
			context.startActivity(it);
		}
		else if (!activity.isStarted()) {
			flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP;
			it.setFlags(flags);
			context.startActivity(it);
		}

		// wait for the activity to register itself, giving up after 11 tries
		for (int i = 10; activity == null; --i) {
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
			}

			if (i == 0)
				return false;
		}

		Message msg;
		msg = new Message();
		msg.what = ChatActivity.CM_CHATSTART;
		msg.obj = this;
		// CHATSTART hands over this handler before CHATPARAM hands over the settings, and a
		// refused send on either aborts the start.
		if (!activity.sendMessage(msg))
			return false;

		msg = new Message();
		msg.what = ChatActivity.CM_CHATPARAM;
		msg.obj = param;
		if (!activity.sendMessage(msg))
			return false;

		return true;
	}

	public static class ChatParams {
		String name = null;
		boolean passive_mode = false;

		/**
		 * The bytes before the first zero byte form the name, which stays null if the zero comes
		 * first, and the next byte is the mode, where only 1 means active. For example 'bob',0,1
		 * gives name bob and not passive, while data with no zero or no byte after it throws.
		 */
		private ChatParams(ChatPDU pdu) {
			if (pdu.type != ChatPDU.TYPE_CHATINIT)
				throw new IllegalArgumentException("Incorrect PDU type.");

			for (int i = 0; i < pdu.len; ++i) {
				if (pdu.data[i] == 0) {
					if (i > 0)
						name = new String(pdu.data, 0, i);

					if (++i < pdu.len) {
						passive_mode = pdu.data[i] == 1 ? false : true;
						return;
					} else
						throw new IllegalArgumentException("Corrupt PDU data.");
				}
			}
			throw new IllegalArgumentException("Corrupt PDU data.");
		}
	}

	public static class ChatPDU extends Command.PDU {
		public static final byte TYPE_CHATINIT = 5;
		public static final byte TYPE_CHATDATA = 6;
		public static final byte TYPE_CHATRICHDATA = 7;
		public static final byte TYPE_CHATEND = 8;
		public static final byte TYPE_CHATDATAUNICODE = 9;

		public ChatPDU() {
			ver = 2;
		}
		
		public ChatPDU(byte type) {
			ver = 2;
			this.type = type;
		}

		public ChatPDU(String msg) {
			this(msg, false);
		}

		/**
		 * Unicode text is UTF-16LE ended by two zero bytes, otherwise default-charset bytes ended
		 * by one, so 'hi' gives len 6 or 3. An encoding failure falls back to the single-byte
		 * form.
		 */
		public ChatPDU(String msg, boolean unicode_supported) {
			ver = 2;

			if (unicode_supported)
				type = TYPE_CHATDATAUNICODE;
			else
				type = TYPE_CHATDATA;

			byte[] b;

			try {
				if (type == TYPE_CHATDATAUNICODE)
					b = msg.getBytes("UTF-16LE");
				else
					b = msg.getBytes();
			} catch (Exception e) {
				type = TYPE_CHATDATA;
				b = msg.getBytes();
			}

			if (type == TYPE_CHATDATAUNICODE)
				len = (short) (b.length + 2);
			else
				len = (short) (b.length + 1);
			data = new byte[len];

			System.arraycopy(b, 0, data, 0, b.length);
			data[len - 1] = 0;
			
			if (type == TYPE_CHATDATAUNICODE)
				data[len - 2] = 0;
		}
	}
}
