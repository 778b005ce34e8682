/*
 * Lists received likes in a RecyclerView, followed by one footer row when the list is not empty.
 * Each row shows the liker's avatar and name next to a thumbnail of the liked post. The footer is
 * handed to the listener once, when it is created, so the owner can keep it and drive the
 * load-more bar; it is never bound. Taps on the avatar, the user area and the post image go to
 * three separate listener methods.
 */
package com.ralrotia.eggplant.ugc.priseList;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The likes received, then a footer with the load-more progress bar.
 */
public class PriseListAdapter extends RecyclerView.Adapter<PriseListAdapter.PriseViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    public interface PriseListListener {
        void onAvatarClick(PriseItem item);

        void onMyPageClick(PriseItem item);

        void onPostClick(PriseItem item);

        /**
         * Called only for the footer, right after it is inflated.
         */
        void onViewHolderCreated(PriseViewHolder viewHolder);
    }

    public static class PriseViewHolder extends RecyclerView.ViewHolder {
        public PriseViewHolder(View itemView) {
            super(itemView);
        }

        public View findView(int id) {
            return itemView.findViewById(id);
        }
    }

    /**
     * Used for every image load instead of each row's own context.
     */
    private final Context context;
    private List<PriseItem> items = new ArrayList<>();
    private PriseListListener listener;

    public PriseListAdapter(Context context) {
        this.context = context;
    }

    public void setListener(PriseListListener listener) {
        this.listener = listener;
    }

    public void setItems(List<PriseItem> items) {
        // The list is kept, not copied, and a null list becomes empty.
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 likes, position 5 is the footer.
        return position < items.size() ? TYPE_ITEM : TYPE_FOOTER;
    }

    @Override
    public PriseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            PriseViewHolder footer = new PriseViewHolder(inflater.inflate(R.layout.layout_ugc_list_footer, parent, false));
            // A listener set after the footer was created never receives it, so setListener has to
            // come before the list is shown.
            if (listener != null) {
                listener.onViewHolderCreated(footer);
            }
            return footer;
        }
        return new PriseViewHolder(inflater.inflate(R.layout.layout_prise_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PriseViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FOOTER) {
            // The footer has no item, so nothing is bound to it.
            return;
        }
        PriseItem item = items.get(position);
        ImageView avatar = (ImageView) holder.findView(R.id.prise_item_avatar);
        // item.user and item.post must be non-null for an item row.
        SafeImageLoader.loadImage(context, item.user.getAvatarUri(), avatar);
        ((TextView) holder.findView(R.id.prise_item_name)).setText(item.user.nickName);
        ImageView postImage = (ImageView) holder.findView(R.id.prise_item_post_image);
        SafeImageLoader.loadImage(context, item.post.getFirstThumbnailUrl(), postImage);
        avatar.setOnClickListener(v -> {
            if (listener != null) listener.onAvatarClick(item);
        });
        holder.findView(R.id.prise_item_user).setOnClickListener(v -> {
            if (listener != null) listener.onMyPageClick(item);
        });
        postImage.setOnClickListener(v -> {
            if (listener != null) listener.onPostClick(item);
        });
    }

    @Override
    public int getItemCount() {
        // Five likes give six rows. No likes give zero rows, so no footer.
        return items.isEmpty() ? 0 : items.size() + 1;
    }
}
