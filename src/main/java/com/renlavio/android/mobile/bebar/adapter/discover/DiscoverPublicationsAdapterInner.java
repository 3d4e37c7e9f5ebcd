/*
 * Fills the publications strip of the discover screen with tiles sized from the screen width. Each
 * tile shows the image of the publication's message resource, or a default icon, along with the
 * message text. Tapping a tile opens GroupActivity for the group the publication belongs to,
 * passing that group's id.
 */
package com.renlavio.android.mobile.bebar.adapter.discover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.activity.PublicationsActivity;
import com.renlavio.android.mobile.bebar.adapter.holders.discover.PublicationDiscoverHolderInner;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class DiscoverPublicationsAdapterInner extends RecyclerView.Adapter<PublicationDiscoverHolderInner>{

    private Context context;
    private List<Publication> items;

    private int itemWidth = 0;

    /**
     * Tile width is half of Utils.screenWidth(context) and stays fixed for the adapter's life.
     */
    public DiscoverPublicationsAdapterInner(Context context) {
        this.context = context;

        items = new ArrayList<>();

        itemWidth = (int) (Utils.screenWidth(context) * 0.50);
    }

    /**
     * Copies the given publications into the adapter's own list, so later changes to the caller's
     * list do not alter what is shown.
     */
    public void setItems(List<Publication> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public PublicationDiscoverHolderInner onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PublicationDiscoverHolderInner(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_publication_discover, parent, false));
    }

    @Override
    public void onBindViewHolder(PublicationDiscoverHolderInner holder, final int position) {
        final Publication item = items.get(position);

        // Each tile is 1.5 times as tall as it is wide: a screen width of 1080 gives a tile of 540
        // by 810.
        holder.itemView.getLayoutParams().width = itemWidth;
        holder.itemView.getLayoutParams().height = (int) (itemWidth * 1.5);
        holder.itemView.requestLayout();

        // Clearing first keeps a recycled tile from showing the previous image during the load.
        holder.ivPreview.setImageBitmap(null);

        // A message with no resource, or with an empty resource image string, gets the default
        // icon. Glide shows that icon only on error, with no placeholder while loading.
        if (item.getMessage().getResource() != null && !item.getMessage().getResource().getImage().isEmpty())
            Glide.with(context.getApplicationContext())
                    .load(item.getMessage().getResource().getMediumImage())
                    .asBitmap()
                    .error(R.drawable.ic_def_icon)
                    .into(holder.ivPreview);
        else
            holder.ivPreview.setImageResource(R.drawable.ic_def_icon);


        holder.tvTitle.setText(item.getMessage().getText());

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reads the publication at the position captured when the tile was bound.
                showGroup(items.get(position).getBar());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void showPublication(int position, long pubId) {
        Publication publication = items.get(position);
        Intent i = new Intent(context, PublicationsActivity.class);
        i.putExtra("fromGlobalFeed", false);
        i.putExtra("single", true);
        i.putExtra("contentPage", 0);
        i.putExtra("pinId", pubId);
        i.putExtra("page", 0);
        ((Activity) context).startActivityForResult(i, 1333);
    }

    /**
     * Sends only the group's id and an empty hash string, not the group object.
     */
    private void showGroup(Group group) {
        ((Activity) context).startActivityForResult(new Intent(context, GroupActivity.class)
                .putExtra("barId", group.getId()).putExtra("hash", ""), 55055);
    }
}
