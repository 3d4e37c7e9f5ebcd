/*
 * Chat message model that Android can parcel between components. It holds a sender, creation time,
 * text, a type (TYPE_PIN or TYPE_COMMENT), an optional resource, a read flag and a list of
 * mentions. writeToParcel and the Parcel constructor must keep the same field order. The mentions
 * list is not written, so a copy rebuilt from a parcel has null mentions. The read flag starts
 * false from both public constructors.
 */
package com.renlavio.android.mobile.bebar.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ChatMessage implements Parcelable {

	public static final String TYPE_PIN = "pin";
	public static final String TYPE_COMMENT = "comment";

	private Member sender;
	private String text, type;
	private long creationDate;
	private Resource resource;
	private boolean isRead;
	private List<UserMention> mentions;

	public ChatMessage(Member sender, long creationDate, String text, String type, Resource resource) {
		this.sender = sender;
		this.creationDate = creationDate;
		this.text = text;
		this.type = type;
		this.resource = resource;
	}

	public ChatMessage(Member sender, long creationDate, String text) {
		// Plain text messages default to the comment type with no resource.
		this(sender, creationDate, text, ChatMessage.TYPE_COMMENT, null);
	}

	public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
		@Override
		public ChatMessage createFromParcel(Parcel in) {
			return new ChatMessage(in);
		}

		@Override
		public ChatMessage[] newArray(int size) {
			return new ChatMessage[size];
		}
	};
	
	/**
	 * The read order must mirror writeToParcel exactly: sender, date, text, type, resource, read
	 * byte. Any mismatch corrupts every later field.
	 */
	protected ChatMessage(Parcel in) {
		this.sender = in.readParcelable(Member.class.getClassLoader());
		this.creationDate = in.readLong();
		this.text = in.readString();
		this.type = in.readString();
		this.resource = in.readParcelable(Resource.class.getClassLoader());
		// Any nonzero byte reads as true, matching the 1 or 0 written below.
		this.isRead = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(sender, flags);
		dest.writeLong(creationDate);
		dest.writeString(text);
		dest.writeString(type);
		dest.writeParcelable(resource, flags);
		dest.writeByte((byte) (isRead ? 1 : 0));
	}

	public Member getSender() {
		return sender;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public Resource getResource() {
		return resource;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public List<UserMention> getMentions() {
		return mentions;
	}

	public void setMentions(List<UserMention> mentions) {
		this.mentions = mentions;
	}
}
