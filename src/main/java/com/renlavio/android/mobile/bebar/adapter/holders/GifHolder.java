/*
 * Shows one GifItem in a grid cell half the screen wide. onBind stores the item and starts a Glide
 * load of its URL, showing ic_def_icon on error. onAttachedToWindow later sets the cell height
 * from the stored item, so onBind must run before the view is attached.
 */
package com.renlavio.android.mobile.bebar.adapter.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.model.media.GifItem;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class GifHolder extends RecyclerView.ViewHolder {

    private GifItem item;
    private Context context;

    public View root;
    public ImageView gif;
    public int ROW_WIDTH;

    public GifHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        root = itemView;
        gif = (ImageView) itemView.findViewById(R.id.gvImage);

        // Cell width in pixels, half the screen width, fixed at construction.
        ROW_WIDTH = Utils.screenWidth(context) / 2;
    }

    public void onAttachedToWindow() {
        itemView.getLayoutParams().height = countItemHeight(item);
    }

    public void onBind(GifItem item) {
        this.item = item;

        Glide.with(context)
                .load(item.getUrl())
                .error(R.drawable.ic_def_icon)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(gif);
    }

    /**
     * Both branches scale the height by ROW_WIDTH / width, keeping the aspect ratio. With
     * ROW_WIDTH 540, a 270x200 item gives percent 0.5 and height 400, and a 1080x600 item gives
     * 0.5 and height 300. The int cast truncates.
     */
    int countItemHeight(GifItem item) {
        float percent;

        if (ROW_WIDTH > item.getWidth()) {
            percent = (float) item.getWidth() / ROW_WIDTH;
        } else {
            percent = (float) ROW_WIDTH / item.getWidth();
        }

        return ROW_WIDTH > item.getWidth()
                ? (int) (item.getHeight() / percent)
                : (int) (item.getHeight() * percent);
    }
}
