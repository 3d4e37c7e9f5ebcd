/*
 * Shows one ImageItem in a grid cell half the screen wide and takes its Context from the item
 * view. onBind stores the item and has Glide load its URL as a still bitmap, showing ic_def_icon
 * on failure. onAttachedToWindow sets the cell height from the stored item, so binding must come
 * first.
 */
package com.renlavio.android.mobile.bebar.adapter.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.model.media.ImageItem;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class GoogleImageHolder extends RecyclerView.ViewHolder {

    public ImageView image;

    public int ROW_WIDTH;
    public int PADDING;

    private ImageItem item;
    private Context context;

    public GoogleImageHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        image = (ImageView) itemView.findViewById(R.id.image);

        ROW_WIDTH = Utils.screenWidth(itemView.getContext()) / 2;
        // Holds the pixel value that Utils.dpToPix returns for 2 dp.
        PADDING = Utils.dpToPix(2.0F, context);
    }

    public void onAttachedToWindow() {
        itemView.getLayoutParams().height = countItemHeight(item);
    }

    public void onBind(ImageItem item) {
        this.item = item;

        Glide.with(context)
                .load(item.getUrl())
                .asBitmap()
                .error(R.drawable.ic_def_icon)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(image);
    }

    /**
     * Uses the same rule as GifHolder: height times ROW_WIDTH / width. With ROW_WIDTH 540, a
     * 540x300 item takes the else branch with percent 1 and keeps its height of 300.
     */
    private int countItemHeight(ImageItem item) {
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
