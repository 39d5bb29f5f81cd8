// Stand-in for the EaseMob chat SDK's EMMessage: type, sender, receiver, time, body and string
// attributes. Parcelable, as CMD messages travel in a broadcast's "message" extra.
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class EMMessage implements Parcelable {
	/**
	 * This stub has only these four types; the SDK's EMMessage.Type also has VIDEO, LOCATION and
	 * FILE, so those messages cannot be built here, and fromJson throws on them through
	 * Type.valueOf.
	 */
	public enum Type {
		TXT, IMAGE, VOICE, CMD
	}

	public enum Status {
		SUCCESS, FAIL, INPROGRESS
	}

	public Status status = Status.INPROGRESS;
	Type type;
	String msgId, from, to;
	long msgTime;
	MessageBody body;
	final Map<String, String> attributes = new HashMap<String, String>();

	EMMessage(Type type) {
		this.type = type;
	}

	public static EMMessage createSendMessage(Type type) {
		EMMessage m = new EMMessage(type);
		m.msgId = UUID.randomUUID().toString();
		m.from = EMChatManager.getInstance().getCurrentUser();
		m.msgTime = System.currentTimeMillis();
		return m;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String getStringAttribute(String name) throws EaseMobException {
		String v = attributes.get(name);
		if (v == null) {
			throw new EaseMobException("attribute " + name + " not found");
		}
		return v;
	}

	public Type getType() {
		return type;
	}

	public MessageBody getBody() {
		return body;
	}

	public String getFrom() {
		return from;
	}

	public String getMsgId() {
		return msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	/** The relay's wire form of this message. */
	JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject().put("id", msgId).put("from", from).put("to", to)
				.put("type", type.name()).put("time", msgTime).put("attrs", new JSONObject(attributes));
		if (body instanceof TextMessageBody) {
			o.put("text", ((TextMessageBody) body).getMessage());
		} else if (body instanceof CmdMessageBody) {
			o.put("action", ((CmdMessageBody) body).action);
		} else if (body instanceof ImageMessageBody) {
			o.put("url", ((ImageMessageBody) body).remoteUrl);
		} else if (body instanceof VoiceMessageBody) {
			o.put("url", ((VoiceMessageBody) body).remoteUrl).put("length", ((VoiceMessageBody) body).length);
		}
		return o;
	}

	static EMMessage fromJson(JSONObject o) throws JSONException {
		EMMessage m = new EMMessage(Type.valueOf(o.getString("type")));
		m.msgId = o.getString("id");
		m.from = o.getString("from");
		m.to = o.optString("to");
		m.msgTime = o.getLong("time");
		m.status = Status.SUCCESS;
		JSONObject attrs = o.optJSONObject("attrs");
		for (Iterator<String> it = attrs == null ? null : attrs.keys(); it != null && it.hasNext();) {
			String k = it.next();
			m.attributes.put(k, attrs.getString(k));
		}
		switch (m.type) {
		case TXT:
			m.body = new TextMessageBody(o.optString("text"));
			break;
		case CMD:
			m.body = new CmdMessageBody(o.optString("action"));
			break;
		case IMAGE:
			ImageMessageBody ib = new ImageMessageBody();
			ib.remoteUrl = o.optString("url");
			m.body = ib;
			break;
		case VOICE:
			VoiceMessageBody vb = new VoiceMessageBody();
			vb.remoteUrl = o.optString("url");
			vb.length = o.optInt("length");
			m.body = vb;
			break;
		}
		return m;
	}

	@Override
	public String toString() {
		try {
			return toJson().toString();
		} catch (JSONException e) {
			return msgId;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toString());
		dest.writeString(status.name());
	}

	public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {
		public EMMessage createFromParcel(Parcel in) {
			try {
				EMMessage m = fromJson(new JSONObject(in.readString()));
				m.status = Status.valueOf(in.readString());
				return m;
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		public EMMessage[] newArray(int size) {
			return new EMMessage[size];
		}
	};
}
