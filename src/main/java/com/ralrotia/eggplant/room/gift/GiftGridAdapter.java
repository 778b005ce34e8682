/*
 * Backs a grid of gift cells from a caller-supplied list of GiftItem. Each getView call fills a
 * cell's icon, optional tag badge, name, price and selection background from the item at that
 * position. A tap first reports the cell's selection background and item to the GiftClickListener,
 * then reads item.selected to start or stop a looping pulse on the icon. One Animation field is
 * shared by all cells, and starting a pulse cancels the previous one, so at most one icon pulses
 * at a time.
 */
package com.ralrotia.eggplant.room.gift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.layout.UILinearLayout;

import java.util.List;

public class GiftGridAdapter extends BaseAdapter {
    private List<GiftItem> gifts;
    private Context context;
    private GiftClickListener listener;
    private Animation selectedAnimation;

    public interface GiftClickListener {
        void onGiftClick(View view, GiftItem item);
    }

    public GiftGridAdapter(Context context, List<GiftItem> gifts, GiftClickListener listener) {
        this.context = context;
        this.gifts = gifts;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return gifts.size();
    }

    @Override
    public Object getItem(int position) {
        return gifts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call and convertView is not reused, so no state carries
        // over from another position.
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_room_panel_gift_item_gift, null);
        final GiftItem item = (GiftItem) getItem(position);
        if (itemView != null) {
            final ImageView icon = itemView.findViewById(R.id.room_panel_item_gift_icon);
            SafeImageLoader.loadImage(context, item.iconUrl, icon);

            ImageView tag = itemView.findViewById(R.id.room_panel_item_gift_tag);
            // The tag image is shown only when tagUrl is neither null nor empty; otherwise it is
            // hidden.
            if (!com.google.common.base.Strings.isNullOrEmpty(item.tagUrl)) {
                tag.setVisibility(View.VISIBLE);
                SafeImageLoader.loadImage(context, item.tagUrl, tag);
            } else {
                tag.setVisibility(View.GONE);
            }

            final TextView name = itemView.findViewById(R.id.room_panel_item_gift_name);
            name.setText(item.name);

            TextView price = itemView.findViewById(R.id.room_panel_item_gift_price);
            // The price is shown as the number followed by a fixed text suffix.
            price.setText(item.price + "金币");

            final UILinearLayout selectedBkg = itemView.findViewById(R.id.room_panel_item_gift_selected_bkg);
            if (item.selected) {
                selectedBkg.setVisibility(View.VISIBLE);
            } else {
                selectedBkg.setVisibility(View.GONE);
            }

            // Each cell is forced to full width and a height of 98dp, converted to pixels for the
            // device density.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    DensityUtils.dp2px(context, 98));
            itemView.setLayoutParams(lp);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The listener gets the selection background rather than the whole cell,
                        // and item.selected is read only after it returns, so any value the
                        // listener sets there decides whether the pulse starts or stops.
                        listener.onGiftClick(selectedBkg, item);
                    }

                    if (item.selected) {
                        startSelectedAnimation(icon);
                    } else {
                        stopSelectedAnimation();
                    }
                }
            });
        }
        return itemView;
    }

    private void startSelectedAnimation(ImageView icon) {
        stopSelectedAnimation();

        // Grows the icon to 110% around its centre, with the pivot taken from the icon's current
        // size; an icon not yet measured (0 x 0) scales from its top-left corner.
        selectedAnimation = new ScaleAnimation(
                1.0f, 1.1f, 1.0f, 1.1f, Animation.ABSOLUTE, icon.getWidth() / 2.0f,
                Animation.ABSOLUTE, icon.getHeight() / 2.0f);
        selectedAnimation.setDuration(300);
        selectedAnimation.setRepeatMode(Animation.REVERSE);
        // A repeat count of -1 repeats forever, and REVERSE makes the icon grow and shrink in
        // turn, 300ms each way, until stopSelectedAnimation cancels it.
        selectedAnimation.setRepeatCount(-1);
        icon.startAnimation(selectedAnimation);
    }

    private void stopSelectedAnimation() {
        // Does nothing when no pulse is running; nulling the field marks that none is active.
        if (selectedAnimation != null) {
            selectedAnimation.cancel();
            selectedAnimation = null;
        }
    }
}
