package com.renlavio.android.mobile.bebar.adapter.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.model.media.VideoItem;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.ui.RoundedCornerLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Row view for one video: thumbnail, title and view count. The context passed in is kept for image
 * loading and for reading plural strings.
 */
public class VideoHolder extends RecyclerView.ViewHolder {

    public View root;
    public ImageView thumb;
    public TextView tvTitle, tvViews;

    public int MARGIN;
    public int ROW_HEIGHT;

    private Context context;

    public VideoHolder(View view, Context context) {
        super(view);

        this.context = context;
        root = view;
        thumb = view.findViewById(R.id.ivThumb);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvViews = view.findViewById(R.id.tvViews);

        MARGIN = Utils.dpToPix(3, context);
        // Row height is a sixth of the screen height, passed back through dpToPix, so it is
        // derived once for each holder rather than for each bind.
        ROW_HEIGHT = Utils.dpToPix(Utils.screenHeight(context) / 6, context);
    }

    public void onBind(VideoItem video) {
        // The corner radius is set again on every bind, so a recycled view always ends up with the
        // same rounding.
        RoundedCornerLayout rounded = root.findViewById(R.id.roundedLayout);
        rounded.setCornerRadius(5);

        // The thumbnail is loaded as a bitmap, with the source cached on disk; if loading fails,
        // ic_def_icon is shown.
        Glide.with(context)
            .load(video.getThumb())
            .asBitmap()
            .error(R.drawable.ic_def_icon)
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .into(thumb);

        tvTitle.setText(video.getTitle());

        // Views; a negative count leaves the label empty
        // Zero counts as a real count; only a negative value clears the label. The else branch
        // must stay, or a recycled row would keep the previous video's count.
        if (video.getViews() > -1) {
            // The count is cast to int only to choose the plural form; the text shown is the
            // formatted value from handleCountsFull.
            tvViews.setText(context.getResources().getQuantityString(
                    R.plurals.views_s, (int) video.getViews(), Utils.handleCountsFull(video.getViews())));
        } else
            tvViews.setText("");
    }
}
