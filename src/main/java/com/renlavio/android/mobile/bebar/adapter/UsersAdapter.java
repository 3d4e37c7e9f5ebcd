/*
 * Fills a ListView with users, each row showing an avatar, a username and an add button. The add
 * button sends a friend request using the token and user id stored in default shared preferences,
 * and drops the row on success. Tapping the avatar or the name fetches the full user record and
 * opens UserProfileActivity with it. Rows are recycled through a Holder kept in each view's tag.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsersAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<User> items = new ArrayList<>();
	private SharedPreferences prefs;
	private Map<Long, User> toLoad = new HashMap<>();

	public UsersAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public void addItems(List<User> users){
		items.addAll(users);
		notifyDataSetChanged();
	}
	
	/**
	 * Removes the first user with a matching id; the break right after the removal ends the
	 * for-each loop before its iterator advances, which would otherwise throw a
	 * ConcurrentModificationException.
	 */
	public void removeItem(User user){
		for (User item : items){
			if (item.getId() == user.getId()){
				items.remove(item);
				notifyDataSetChanged();
				break;
			}
		}
	}
	 
	public void clear(){
		if (items != null){
			items.clear();
			notifyDataSetChanged();
		}
	
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public List<User> getItems(){
		return items;
	}

	@Override
	public User getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		return getItem(index).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup container){
		final User item = items.get(position);
		final Holder holder;
		View v = convertView;
		// A new row is inflated only when there is no recycled view; otherwise the cached Holder
		// avoids calling findViewById again.
		if (v == null){
			holder = new Holder();
			v = inflater.inflate(R.layout.item_user, null);
			holder.ivAvatar = (ImageView) v.findViewById(R.id.ivNoteIcon);
			holder.tvName = (TextView) v.findViewById(R.id.userNameTV);
			holder.ivAdd = (ImageView) v.findViewById(R.id.ivAdd);
			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}

		holder.tvName.setText(item.getUsername());
		// The default icon is set before any Glide load so that a recycled row does not keep
		// showing the previous user's avatar while the new one loads.
		holder.ivAvatar.setImageResource(R.drawable.ic_def_icon);
		if (!items.get(position).getAvatar().isEmpty()){
			Glide.with(context).load(items.get(position).getThumb_100()).error(R.drawable.ic_def_icon).into(holder.ivAvatar);
		} else {
			holder.ivAvatar.setImageResource(R.drawable.ic_def_icon);
		}

		holder.ivAdd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				// The button stays disabled while the request is in flight, which blocks duplicate
				// requests, and it is re-enabled on either outcome.
				v.setEnabled(false);
				// The token defaults to an empty string and the sender id to -1 when the
				// preferences hold no value.
				HttpClient.getInstance(context).sendFriendRequest(
						prefs.getString("token", ""),
						prefs.getLong("userId", -1), item.getId(),
						new AsyncResponseHandler(){
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								// Removes this row's user by id, so rows removed while the request
								// ran do not matter.
								removeItem(item);
								Utils.toast(context, context.getString(R.string.friend_request_sent));
								v.setEnabled(true);
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								super.onFailure(statusCode, headers, responseBody, error);
								Utils.toast(context, context.getString(R.string.error_request_friendship));
								v.setEnabled(true);
							}
						});
			}
		});

		// The avatar and the name share one listener, and only the tapped view is disabled during
		// the fetch. If parsing gives null, no screen opens, but the view is still re-enabled.
		View.OnClickListener openProfile = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				v.setEnabled(false);
				HttpClient.getInstance(context).getUser(item.getId(), new AsyncResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						User user = JsonParser.parseUser(new String(responseBody));
						if (user != null){
							Intent intent = new Intent(context, UserProfileActivity.class);
							intent.putExtra("user", (Parcelable) user);
							context.startActivity(intent);
						}
						v.setEnabled(true);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						v.setEnabled(true);
					}
				});
			}
		};
		holder.ivAvatar.setOnClickListener(openProfile);
		holder.tvName.setOnClickListener(openProfile);
		return v;
	}

	
	/**
	 * Removes by position, unlike removeItem, which matches by id; a position out of range throws.
	 */
	public void deleteItem(int position){
		items.remove(position);
		notifyDataSetChanged();
	}
	
	/**
	 * Holds a row's child views so they are looked up only once, and is stored as that row's tag.
	 */
	private static class Holder {
		ImageView ivAvatar, ivAdd;
		TextView tvName;
	}
}
