/*
 * Lists the members banned from one group and lets a tap on a row's remove icon lift each ban. The
 * tap sends a ban-status request for that member and group. Only a successful reply drops the
 * member from the list and adds its id to the unbanned record; a failure just shows a toast. Rows
 * arrive through addItems, which appends. getUnbanned hands the collected ids to the caller.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Member;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class BannedUsersAdapter extends BaseAdapter {

    /**
     * Starts empty; addItems appends, so repeated batches accumulate rather than replace.
     */
    private List<Member> items = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Created on the first successful unban; null means none yet, which getUnbanned turns into an
     * empty array.
     */
    private ArrayList<Long> unbanned;
    /**
     * Group whose ban list this is; sent with every status request.
     */
    private long groupId;

    public BannedUsersAdapter(Context context, long groupId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groupId = groupId;
    }

    public void addItems(List<Member> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Member getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from getId, not from getUserId, which is the value the request sends.
        return getItem(i).getId();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_blocked_user, viewGroup, false);
            holder = new Holder();
            holder.ivAvatar = view.findViewById(R.id.ivAvatar);
            holder.ivRemove = view.findViewById(R.id.ivRemove);
            holder.tvName = view.findViewById(R.id.userNameTV);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // Reset to the default icon first, so a recycled row never keeps the previous member's
        // avatar while Glide loads or when this member has none.
        holder.ivAvatar.setImageResource(R.drawable.ic_def_icon);
        final Member item = getItem(position);
        // Only a non-empty avatar triggers a load, and the load uses the thumbnail URL rather than
        // the avatar value checked here.
        if (!item.getAvatar().isEmpty()) {
            Glide.with(context).load(item.getThumb_100())
                    .error(R.drawable.ic_def_icon)
                    .into(holder.ivAvatar);
        }
        holder.tvName.setText(item.getName());
        holder.ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends 1 as the status for this member in this group; the row stays in place
                // until the server answers.
                HttpClient.getInstance(context).setUserBanStatus(
                        item.getUserId(),
                        groupId,
                        1,
                        new AsyncResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                if (unbanned == null) {
                                    unbanned = new ArrayList<>();
                                }
                                // Records and removes the member of this row, wherever rows
                                // shifted to before the reply arrived.
                                unbanned.add(item.getId());
                                items.remove(item);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                Utils.toast(context, R.string.error_removing_blocked_user);
                            }
                        });
            }
        });
        return view;
    }

    /**
     * Copies the recorded ids into a primitive array in unban order. For example, unbanning ids 7
     * then 3 yields {7, 3}. With no unbans the result is a zero-length array, never null.
     */
    public long[] getUnbanned() {
        long[] u;
        if (unbanned == null) {
            u = new long[0];
        } else {
            u = new long[unbanned.size()];
            for (int i = 0; i < unbanned.size(); i++) {
                u[i] = unbanned.get(i);
            }
        }
        return u;
    }

    private class Holder {
        ImageView ivRemove;
        ImageView ivAvatar;
        TextView tvName;
    }
}
