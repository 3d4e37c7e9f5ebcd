/*
 * Comment record whose id, author id, name, image, message and date are fixed at construction;
 * only the User sender can be attached later.
 */
package com.renlavio.android.mobile.bebar.model;

public class Comment {

	public static final int UNCONFIRMED_ID = -876;
	private long id, date, userId;
	private String username, message, userImg;
	/**
	 * Stays null until setSender is called, independent of the userId and username fields.
	 */
	private User sender;

	public Comment(long id, long userId, String username, String userImg, String message, long date) {
		this.id = id;
		this.userId = userId;
		this.username = username;
		this.userImg = userImg;
		this.message = message;
		this.date = date;
	}

	public long getId() {
		return id;
	}

	public long getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public String getMessage() {
		return message;
	}

	public long getDate() {
		return date;
	}

	public String getUserImg() {
		return userImg;
	}

	public User getSender() {
		return sender;
	}

	public void setSender(User sender) {
		this.sender = sender;
	}
}
