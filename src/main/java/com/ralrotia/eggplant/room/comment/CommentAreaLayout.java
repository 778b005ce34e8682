/*
 * Shows a scrolling list of room events, each drawn with a layout chosen from the event's numeric
 * type. The constructor inflates the layout and wires a single-column RecyclerView to a
 * CommentAdapter that shares the items list. It then seeds that list with one warning row. Callers
 * append rows through addComment, which changes the shared list and then notifies the adapter.
 * Taps on a row's avatar go to the listener set with setCallback, which is read at click time, so
 * it can be set after rows are bound.
 */
package com.ralrotia.eggplant.room.comment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.adapter.BaseListAdapter;
import com.ralrotia.eggplant.common.DrawableItem;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.MemberEvent;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.imageview.UIImageView;
import com.ralrotia.ui.layout.UILinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CommentAreaLayout extends LinearLayout {

    /**
     * Receives the member whose avatar was tapped in a text, tip or gift row.
     */
    public interface CommentClickListener {
        void onCommentClickProfile(RoomMember member);
    }

    private RecyclerView recyclerView;

    /**
     * The adapter holds this same list, so rows are only appended here, and each append must be
     * followed by an adapter notification.
     */
    private List<MemberEvent> items;

    private CommentAdapter adapter;

    private CommentClickListener listener;

    public CommentAreaLayout(Context context) {
        this(context, null);
    }

    public CommentAreaLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentAreaLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_room_area_comment, this);
        recyclerView = findViewById(R.id.room_comment_recyclerview);

        // Replaces any layout params with ViewPager params, so this view is laid out as a page of
        // an enclosing ViewPager.
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        setLayoutParams(params);
        setClipToPadding(false);

        // A grid with one span lays the rows out as a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
        recyclerView.addItemDecoration(new SpacingDecoration());

        items = new ArrayList<>();
        adapter = new CommentAdapter(items);
        recyclerView.setAdapter(adapter);

        // Runs after the adapter is attached, so the warning row goes through the normal
        // insert-and-notify path.
        addWarning();
    }

    public void addWarning() {
        // Type 4 maps to the warning layout. Its member is null and its content empty, and
        // bindItem never reads either because type 4 sets neither an avatar nor a label.
        MemberEvent event = new MemberEvent(4, null, "");
        addComment(event);
    }

    public void addComment(MemberEvent info) {
        if (info == null) {
            return;
        }
        // The old size is the index of the new item: with three rows, old is 3, the item lands at
        // index 3 and the list scrolls to it.
        int old = items.size();
        items.add(info);
        adapter.notifyItemInserted(old);
        recyclerView.smoothScrollToPosition(old);
    }

    public void setCallback(CommentClickListener callback) {
        this.listener = callback;
    }

    public class CommentAdapter extends BaseListAdapter<MemberEvent> {

        public CommentAdapter(List<MemberEvent> list) {
            super(list);
        }

        /**
         * Finds the views for the row's type and wires the avatar tap, then loads the avatar and
         * sets the text in one shared step at the end. When content is left null that final
         * setText is skipped, which the gift path relies on to keep its spanned text.
         */
        @Override
        public void bindItem(ItemViewHolder holder, MemberEvent item, int position) {
            CharSequence content = null;
            TextView label = null;
            UIImageView avatar = null;

            // Type 0 is a regular comment carrying a nickname, an age and a gender badge.
            if (item.eventType == 0) {
                content = item.content;
                avatar = (UIImageView) holder.findView(R.id.room_comment_def_img);
                avatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCommentClickProfile(item.member);
                        }
                    }
                });
                label = (TextView) holder.findView(R.id.room_comment_def_txt);

                TextView ageTextView = (TextView) holder.findView(R.id.user_age_text_view);
                TextView userNickNameTextView = (TextView) holder.findView(R.id.room_comment_def_nick_name);
                UIImageView genderIcon = (UIImageView) holder.findView(R.id.user_gender_img_view);
                UILinearLayout linearLayout = (UILinearLayout) holder.findView(R.id.room_comment_def_age_layout);

                userNickNameTextView.setText(item.member.userInfo.nickName);
                ageTextView.setText(item.member.userInfo.getAge() + "");
                // Any gender value other than 1 gets the blue badge and the male icon; only 1 gets
                // the pink badge and the female icon.
                if (item.member.userInfo.gender != 1) {
                    linearLayout.setBackgroundColor(Color.parseColor("#9BD1FF"));
                    linearLayout.setGradient_backgroundColor(Color.parseColor("#59B3FF"));
                    genderIcon.setImageResource(R.drawable.my_tab_icon_male);
                } else {
                    linearLayout.setBackgroundColor(Color.parseColor("#FF94A9"));
                    linearLayout.setGradient_backgroundColor(Color.parseColor("#FF6784"));
                    genderIcon.setImageResource(R.drawable.my_tab_icon_female);
                }
            } else if (item.eventType == 1) {
                content = item.content;
                avatar = (UIImageView) holder.findView(R.id.room_comment_tip_img);
                avatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCommentClickProfile(item.member);
                        }
                    }
                });
                label = (TextView) holder.findView(R.id.room_comment_tip_txt);
            } else if (item.eventType == 2) {

                // Type 2 is a gift row, and its text is built below rather than taken straight
                // from content.
                avatar = (UIImageView) holder.findView(R.id.room_comment_gift_img);
                avatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCommentClickProfile(item.member);
                        }
                    }
                });
                label = (TextView) holder.findView(R.id.room_comment_gift_txt);

                // Only items that are also DrawableItem carry the gift title, icon and count;
                // other type 2 items fall back to plain content.
                if (item instanceof DrawableItem) {
                    DrawableItem gift = (DrawableItem) item;

                    try {
                        String contentString = String.format("%s 送给 %s   x%d", gift.member.userInfo.nickName, gift.title, gift.badgeCount);
                        String nameString = String.format("%s 送给 %s ", gift.member.userInfo.nickName, gift.title);
                        // Example: nickname "Al" and title "Rose" give a name part of 11
                        // characters, so the span covers index 11, the second of the three spaces
                        // before "x" and the count.
                        int pos = nameString.length();

                        // the icon replaces the character right after the name part
                        SpannableString spannedString = new SpannableString(contentString);
                        ImageSpan imageSpan = new ImageSpan(getContext(), gift.icon.getBitmap());
                        // Scales the icon drawable to a 20 dp square so it sits in line with the
                        // text.
                        imageSpan.getDrawable().setBounds(0, 0, DensityUtils.dpToPx(getContext(), 20), DensityUtils.dpToPx(getContext(), 20));
                        spannedString.setSpan(imageSpan, pos, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        label.setText(spannedString);
                    } catch (Exception e) {
                        Logger.error("GiftCommentInfo", "show exception:" + e.toString());
                        // If building the span throws, content is set here so the shared step
                        // below shows a plain-text version with the subtitle instead of the icon.
                        content = String.format("%s 送给 %s%s x%d", gift.member.userInfo.nickName, gift.title, gift.subtitle, gift.badgeCount);
                    }
                } else {
                    content = item.content;
                }
            }


            if (avatar != null) {
                // Clears the recycled view's previous image first, so an old avatar is not shown
                // while the new one loads.
                avatar.setImageBitmap(null);
                SafeImageLoader.loadImage(getContext(), item.member.userInfo.getAvatarUri(), avatar);
            }
            if (label != null && content != null) {
                label.setText(content);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the event type makes the RecyclerView pick layouts by type and recycle
            // rows only among rows of the same type.
            MemberEvent info = items.get(position);
            return info.eventType;
        }

        @Override
        public int getItemLayoutId(int viewType) {

            // Any type not listed here returns 0.
            switch (viewType) {
                case 4:
                    return R.layout.layout_room_comment_waring;
                case 0:
                    return R.layout.layout_room_comment_def;
                case 2:
                    return R.layout.layout_room_comment_gift;
                case 1:
                    return R.layout.layout_room_comment_tip;
            }

            return 0;
        }
    }

    private class SpacingDecoration extends RecyclerView.ItemDecoration {

        public SpacingDecoration() {
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // Only the bottom offset is set, computed from 0 dp.
            outRect.bottom = DensityUtils.dpToPx(getContext(), 0);
        }
    }
}
