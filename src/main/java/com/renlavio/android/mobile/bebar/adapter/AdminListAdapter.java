/*
 * Shows a list of members as rows with a name, an avatar loaded through Glide and a delete button.
 * The adapter deletes nothing itself. A tap hands the member's user id and row position to the
 * registered OnDeleteClickListener. The owner then calls removeItem with that position to drop the
 * row, or setItems to replace the whole list.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.model.Member;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;

public class AdminListAdapter extends BaseAdapter {

    /**
     * Held by reference, so removeItem and setItems change what the list shows.
     */
    private ArrayList<Member> items;
    /**
     * Bound to the context once in the constructor and reused for every row's avatar.
     */
    private RequestManager glide;
    private LayoutInflater inflater;
    private OnDeleteClickListener listener;

    public AdminListAdapter(Context context, ArrayList<Member> items) {
        this.items = items;
        this.glide = Glide.with(context);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Does nothing when the list is null or empty; otherwise the position must lie within
     * 0..size-1.
     */
    public void removeItem(int position) {
        if (items != null && items.size() > 0) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    public void setItems(ArrayList<Member> list) {
        items = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are member user ids, the same value passed to onDelete.
        return items.get(i).getUserId();
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        Holder holder;
        // A recycled row keeps its Holder in the view tag, so the findViewById lookups run only
        // when a row is first inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.item_admin, viewGroup, false);
            holder = new Holder();
            holder.tvName = view.findViewById(R.id.tvName);
            holder.ivAdminAvatar = view.findViewById(R.id.ivNoteIcon);
            holder.ibDeleteAdmin = view.findViewById(R.id.ibDeleteAdmin);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        final Member member = items.get(i);
        holder.tvName.setText(member.getName());
        // A new listener is set on every bind, so a recycled button reports the member and
        // position it now shows; setListener must have been called before the first tap.
        holder.ibDeleteAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete(member.getUserId(), i);
            }
        });
        // If the thumbnail fails to load, the default icon is shown; animation is off so recycled
        // rows swap images without a transition.
        glide.load(member.getThumb_100())
                .error(R.drawable.ic_def_icon)
                .dontAnimate()
                .into(holder.ivAdminAvatar);
        return view;
    }

    public void setListener(OnDeleteClickListener listener) {
        this.listener = listener;
    }

    public interface OnDeleteClickListener {
        void onDelete(long userId, int position);
    }

    private class Holder {
        TextView tvName;
        ImageView ivAdminAvatar;
        ImageButton ibDeleteAdmin;
    }
}
