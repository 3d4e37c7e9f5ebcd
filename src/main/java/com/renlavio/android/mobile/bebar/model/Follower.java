/*
 * Parcelable record of one follower of a bar, holding both ids, a username, an avatar and an admin
 * flag that can be changed after construction. The parcel writes and reads the fields in the order
 * barId, followerId, username, admin as an int, avatar. equals and hashCode cover all five fields,
 * so calling setAdmin changes both. A follower should not be changed while it sits in a hash-based
 * collection. Both methods dereference username, so it must be non-null.
 */
package com.renlavio.android.mobile.bebar.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Follower implements Parcelable {


	private long followerId;
	private long barId;
	private String username, avatar;
	private boolean isAdmin;

	/**
	 * Note the argument order: barId comes before followerId.
	 */
	public Follower(long barId, long followerId, String username, boolean isAdmin, String avatar) {
		this.barId = barId;
		this.followerId = followerId;
		this.username = username;
		this.isAdmin = isAdmin;
		this.avatar = avatar;
	}

	protected Follower(Parcel in) {
		barId = in.readLong();
		followerId = in.readLong();
		username = in.readString();
		// Only the value 1 reads as admin, matching the 1 or 0 written in writeToParcel.
		isAdmin = in.readInt() == 1;
		avatar = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeLong(barId);
		parcel.writeLong(followerId);
		parcel.writeString(username);
		parcel.writeInt(isAdmin ? 1 : 0);
		parcel.writeString(avatar);
	}

	public static final Parcelable.Creator<Follower> CREATOR = new Parcelable.Creator<Follower>() {
		public Follower createFromParcel(Parcel in) {
			return new Follower(in);
		}

		public Follower[] newArray(int size) {
			return new Follower[size];
		}
	};

	public String getUsername() {
		return username;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	/**
	 * Changing this alters equality and the hash code.
	 */
	public void setAdmin(boolean admin) {
		isAdmin = admin;
	}

	public String getAvatar() {
		return avatar;
	}

	public long getFollowerId() {
		return followerId;
	}

	public long getBarId() {
		return barId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Follower follower = (Follower) o;

		if (barId != follower.barId) return false;
		if (followerId != follower.followerId) return false;
		if (isAdmin != follower.isAdmin) return false;
		// username is dereferenced without a null check, so a null username throws here. avatar,
		// checked below, may be null.
		if (!username.equals(follower.username)) return false;
		return avatar != null ? avatar.equals(follower.avatar) : follower.avatar == null;
	}

	@Override
	public int hashCode() {
		// Each long is folded into an int by XOR-ing its high and low halves. For example, barId
		// 2^32+5 gives 1 XOR 5 = 4.
		int result = (int) (barId ^ (barId >>> 32));
		result = 31 * result + (int) (followerId ^ (followerId >>> 32));
		result = 31 * result + username.hashCode();
		result = 31 * result + (isAdmin ? 1 : 0);
		result = 31 * result + (avatar != null ? avatar.hashCode() : 0);
		return result;
	}
}
