/*
 * Lists the groups the user may publish to as checkable rows, keeping only groups that allow
 * publishing or that the user administers. Selection is single-choice: setChecked empties the map
 * before adding, so at most one group stays checked, and the hosting CreatePinActivity is told of
 * each change. getView rebuilds every checkbox from the map, and setChecked refreshes the list, so
 * checking one group visibly unchecks the previous one.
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
import com.renlavio.android.mobile.bebar.activity.CreatePinActivity;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublishGroupsAdapter extends BaseAdapter {

    private Context context;
    private List<Group> items;
    /**
     * Holds at most one entry, keyed by group id, because setChecked clears it first.
     */
    private HashMap<Long, Group> checked_items;

    public PublishGroupsAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        checked_items = new HashMap<>();
    }

    public void addItems(List<Group> newItems) {
        for (Group group : newItems) {
            // Groups that neither allow publishing nor are administered by the user are left out
            // and never shown.
            if (group.isAllowedToPublish() || group.isAdministrated()) {
                items.add(group);
            }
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

    public List<Group> getChecked() {
        return new ArrayList<>(checked_items.values());
    }

    public void setChecked(final Group group, boolean isChecked) {
        // Clearing first makes the choice exclusive: checking group B while A is checked leaves
        // only B in the map.
        checked_items.clear();
        if (isChecked) {
            Utils.log("CHECK add", String.valueOf(group.getId()));
            checked_items.put(group.getId(), group);
            ((CreatePinActivity) context).addSelected(group);
        } else {
            Utils.log("CHECK remove", String.valueOf(group.getId()));
            checked_items.remove(group.getId());
            ((CreatePinActivity) context).removeSelected(group);
        }
        notifyDataSetChanged();
    }

    @Override
    public Group getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Group item = getItem(position);
        View view = convertView;
        Holder holder;
        if (view == null) {
            holder = new Holder();

            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.item_group_publish, parent, false);

            holder.ivAvatar = (CircleImageView) view.findViewById(R.id.ivGroupAvatar);
            holder.tvGroupName = view.findViewById(R.id.tvGroupName);
            holder.check = view.findViewById(R.id.cbMuteGroup);

            holder.tvGroupName.setTypeface(BeBarApp.semiboldTypeface);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // An empty image string shows the default icon without a request; otherwise the thumbnail
        // loads with no fade and the default icon as placeholder and on error.
        if (!item.getImage().isEmpty()) {
            Glide.with(context)
                    .load(item.getThumb_100())
                    .dontAnimate()
                    .placeholder(R.drawable.ic_def_icon)
                    .error(R.drawable.ic_def_icon)
                    .into(holder.ivAvatar);
        } else {
            holder.ivAvatar.setImageResource(R.drawable.ic_def_icon);
        }
        holder.tvGroupName.setText(item.getName());

        Utils.log("CHECK check", String.valueOf(item.getId()) + "  " + checked_items.containsKey(item.getId()));
        // State is set from the map on every bind because a recycled row still shows the previous
        // group's checkbox state.
        holder.check.setChecked(checked_items.containsKey(item.getId()));

        final Holder finalHolder = holder;
        // A tap on the row has not toggled the checkbox, so the opposite of its current state is
        // passed.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(item, !finalHolder.check.isChecked());
                Utils.log("Selection", item.getName() + "  " + String.valueOf(item));
            }
        };

        // A tap on the checkbox has already toggled it before onClick runs, so its new state is
        // passed as is.
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(item, finalHolder.check.isChecked());
                Utils.log("Selection", item.getName() + "  " + String.valueOf(item));
            }
        });

        view.setOnClickListener(clickListener);

        return view;
    }

    class Holder {
        ImageView ivAvatar;
        TextView tvGroupName;
        CheckBox check;
    }
}
