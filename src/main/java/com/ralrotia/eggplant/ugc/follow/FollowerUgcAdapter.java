/*
 * Shows the posts of followed users in a RecyclerView, with one extra footer row after them. The
 * footer is added only when there is at least one post, and its binding is left to the
 * ItemListener so the owner controls the load-more state. Post rows load the avatar and first
 * thumbnail and hide empty text or image views. Taps on the user area or on the whole row go to
 * the listener.
 */
package com.ralrotia.eggplant.ugc.follow;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.ugc.publish.data.UgcPostInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts of followed users, then a footer with the load-more progress bar.
 */
public class FollowerUgcAdapter extends RecyclerView.Adapter<FollowerUgcAdapter.FollowerUgcViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    public interface ItemListener {
        void onItemClick(UgcPostInfo postInfo);

        void onUserClick(UgcPostInfo postInfo);

        void onBindFooter(FollowerUgcViewHolder holder);
    }

    /**
     * Rows look up their views by id on each bind; no views are cached.
     */
    public static class FollowerUgcViewHolder extends RecyclerView.ViewHolder {
        public FollowerUgcViewHolder(View itemView) {
            super(itemView);
        }

        public View findView(int id) {
            return itemView.findViewById(id);
        }
    }

    private List<UgcPostInfo> posts;
    private ItemListener listener;

    /**
     * A null list becomes an empty one. The given list is kept, not copied, so later changes to it
     * show up after a notify.
     */
    public FollowerUgcAdapter(List<UgcPostInfo> posts) {
        this.posts = posts != null ? posts : new ArrayList<>();
    }

    public FollowerUgcAdapter setItemListener(ItemListener listener) {
        this.listener = listener;
        return this;
    }

    public void setData(List<UgcPostInfo> posts) {
        this.posts = posts != null ? posts : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the last post are the footer; with 3 posts, position 3 is the footer.
        return position < posts.size() ? TYPE_ITEM : TYPE_FOOTER;
    }

    @Override
    public FollowerUgcViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_FOOTER ? R.layout.layout_ugc_list_footer : R.layout.layout_follower_ugc_item;
        return new FollowerUgcViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(FollowerUgcViewHolder holder, int position) {
        // The footer has no post. Without a listener it stays as inflated.
        if (getItemViewType(position) == TYPE_FOOTER) {
            if (listener != null) {
                listener.onBindFooter(holder);
            }
            return;
        }
        UgcPostInfo post = posts.get(position);
        SafeImageLoader.loadImage(holder.itemView.getContext(), post.getAuthor().getAvatarUri(),
                (ImageView) holder.findView(R.id.ugc_item_avatar));
        ((TextView) holder.findView(R.id.ugc_item_name)).setText(post.getAuthorName());
        ((TextView) holder.findView(R.id.ugc_item_time)).setText(post.getCreateTimeText());
        TextView text = (TextView) holder.findView(R.id.ugc_item_text);
        text.setText(post.getContent());
        // Null or empty text hides the view so it takes no space.
        text.setVisibility(TextUtils.isEmpty(post.getContent()) ? View.GONE : View.VISIBLE);
        ImageView image = (ImageView) holder.findView(R.id.ugc_item_image);
        // Visibility follows the image url list, and the thumbnail is loaded either way.
        image.setVisibility(post.getImageUrls().isEmpty() ? View.GONE : View.VISIBLE);
        SafeImageLoader.loadImage(holder.itemView.getContext(), post.getFirstThumbnailUrl(), image);
        // Listeners are set again on every bind and capture this post, so a recycled row reports
        // the post it now shows. With no listener, taps do nothing.
        holder.findView(R.id.ugc_item_user).setOnClickListener(v -> {
            if (listener != null) listener.onUserClick(post);
        });
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(post);
        });
    }

    @Override
    public int getItemCount() {
        // 3 posts give 4 rows. No posts give 0, so an empty list shows no footer.
        return posts.isEmpty() ? 0 : posts.size() + 1;
    }
}
