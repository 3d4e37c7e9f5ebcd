/*
 * Shows users as checkable rows in a ListView and keeps the selection in a map keyed by user id,
 * so it does not depend on which recycled row shows a user. Every change goes through setChecked,
 * which updates the map, tells the hosting SendInvitationActivity, and refreshes the list so
 * getView re-applies the map to each checkbox. The Context given to the constructor must be that
 * activity.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.SendInvitationActivity;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublishFrinedsAdapter extends BaseAdapter {
    private Context context;
    private List<User> items;
    /**
     * Selected users keyed by id; getChecked returns a copy of the values, in no defined order.
     */
    private HashMap<Long, User> checked_items;

    public PublishFrinedsAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        checked_items = new HashMap<>();
    }

    public void addItems(List<User> newItems) {
        // Users are appended as given, with no duplicate check.
        for (User user : newItems) {
            items.add(user);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        if (items != null && items.size() > 0) {
            items.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public List<User> getItems() {
        // Returns the adapter's own list, not a copy.
        return items;
    }

    public List<User> getChecked() {
        return new ArrayList<>(checked_items.values());
    }

    public void setChecked(final User group, boolean isChecked) {
        if (isChecked) {
            Utils.log("CHECK add", String.valueOf(group.getId()));
            // Checking an id that is already present replaces the stored user, so the map holds
            // one entry per id.
            checked_items.put(group.getId(), group);
            ((SendInvitationActivity) context).addSelected(group);
        } else {
            Utils.log("CHECK remove", String.valueOf(group.getId()));
            checked_items.remove(group.getId());
            ((SendInvitationActivity) context).removeSelected(group);
        }
        notifyDataSetChanged();
    }

    @Override
    public User getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final User item = getItem(position);
        View view = convertView;
        Holder holder;
        // A row is inflated only when no recycled view is offered; its holder is cached in the
        // view tag for reuse.
        if (view == null) {
            holder = new Holder();

            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.item_friend_publish, parent, false);

            holder.ivAvatar = (CircleImageView) view.findViewById(R.id.ivFriendAvatar);
            holder.tvName = view.findViewById(R.id.tvFrinedName);
            holder.check = view.findViewById(R.id.checkBoxFriend);

            holder.tvName.setTypeface(BeBarApp.semiboldTypeface);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // An empty avatar string shows the default icon without a request; otherwise the 100-pixel
        // thumbnail is loaded, with the default icon on error.
        if (!item.getAvatar().isEmpty()) {
            Glide.with(context)
                    .load(item.getThumb_100())
                    .error(R.drawable.ic_def_icon)
                    .into(holder.ivAvatar);
        } else {
            holder.ivAvatar.setImageResource(R.drawable.ic_def_icon);
        }
        holder.tvName.setText(item.getUsername());

        Utils.log("CHECK check", String.valueOf(item.getId()) + "  " + checked_items.containsKey(item.getId()));
        // State is set from the map on every bind because a recycled row still shows the previous
        // user's checkbox state.
        holder.check.setChecked(checked_items.containsKey(item.getId()));

        final Holder finalHolder = holder;
        // A tap on the row has not toggled the checkbox, so the opposite of its current state is
        // passed.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(item, !finalHolder.check.isChecked());
            }
        };

        // A tap on the checkbox has already toggled it before onClick runs, so its new state is
        // passed as is.
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(item, finalHolder.check.isChecked());
            }
        });

        view.setOnClickListener(clickListener);

        return view;
    }

    class Holder {
        ImageView ivAvatar;
        TextView tvName;
        CheckBox check;
    }
}
