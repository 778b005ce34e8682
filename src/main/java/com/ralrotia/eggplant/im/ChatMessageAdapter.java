/*
 * Adapts the UI kit's message list adapter to this app. View type 128 gets a CustomeContentHolder
 * wired to the activity, this adapter and the chat layout. Every other type uses the kit's holder,
 * whose icon image scale is adjusted once at creation. On each bind, the send-progress and read
 * indicators are hidden, the failure icon is filtered by custom type, icon radii are set and face
 * URLs come from the chat info. setActivity and setChatLayout should be called before holders are
 * created, because onCreateViewHolder reads both references at that point.
 */
package com.ralrotia.eggplant.im;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.ThisApplication;
import com.ralrotia.eggplant.im.custome.CustomeContentHolder;
import com.tencent.qcloud.tim.uikit.component.gatherimage.SynthesizedImageView;
import com.tencent.qcloud.tim.uikit.component.gatherimage.UserIconView;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.MessageListAdapter;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.holder.MessageContentHolder;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChatMessageAdapter extends MessageListAdapter {

    private DMChatInfo chatInfo;
    /**
     * Weak, so the adapter doesn't keep the activity alive. It stays null until setActivity is
     * called, and then the custom holder receives a null reference.
     */
    private WeakReference<Activity> activityRef = null;
    private WeakReference<DMChatLayout> chatLayoutRef;

    public void setChatInfo(DMChatInfo chatInfo) {
        this.chatInfo = chatInfo;
    }

    /**
     * A null layout is ignored and leaves any earlier reference in place.
     */
    public void setChatLayout(DMChatLayout chatLayout) {
        if (null == chatLayout) {
            return;
        } else {
            chatLayoutRef = new WeakReference<>(chatLayout);
        }
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // view type of the app's custom messages
        if (viewType == 128) {
            View contentView = LayoutInflater.from(ThisApplication.getInstance()).inflate(R.layout.message_adapter_item_content, parent, false);
            CustomeContentHolder contentHolder = new CustomeContentHolder(contentView);
            contentHolder.setActivity(activityRef);
            // Custom holders are kept out of RecyclerView's reuse pool, so each custom row gets a
            // holder of its own.
            contentHolder.setIsRecyclable(false);
            contentHolder.setAdapter(this);

            // The layout is handed over only if it is still reachable; otherwise the holder is
            // built without one.
            if (null != this.chatLayoutRef && null != this.chatLayoutRef.get()) {
                contentHolder.setChatLayout(this.chatLayoutRef.get());
            }
            return contentHolder;
        }

        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);

        if (holder instanceof MessageContentHolder) {
            // Done at creation, not on bind, since the scale type of a holder's image view
            // persists across rebinds.
            adjustUserIcons((MessageContentHolder) holder);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (holder instanceof MessageContentHolder) {
            final MessageContentHolder contentHolder = (MessageContentHolder) holder;

            // These run after super.onBindViewHolder, so they override whatever visibility the kit
            // set for progress and read state.
            if (null != contentHolder.sendingProgress) {
                contentHolder.sendingProgress.setVisibility(View.GONE);
            }

            if (null != contentHolder.isReadText) {
                contentHolder.isReadText.setVisibility(View.GONE);
            }

            final MessageInfo info = getItem(position);

            // For any status other than send failure, statusImage keeps whatever the kit's binding
            // set.
            if (info != null && info.getStatus() == MessageInfo.MSG_STATUS_SEND_FAIL) {
                // these custom message types never show the failure icon
                if (info.getCustomInt() != 80001
                        && info.getCustomInt() != 20006) {
                    contentHolder.statusImage.setVisibility(View.VISIBLE);
                } else {
                    contentHolder.statusImage.setVisibility(View.GONE);
                }
            }

            // 头像统一直径40
            contentHolder.leftUserIcon.setRadius(20);
            // Applied on every bind, because holders are reused across rows.
            contentHolder.rightUserIcon.setRadius(20);

            bindUserIconUrls(contentHolder, position);
        }
    }

    private void adjustUserIcons(MessageContentHolder holder) {
        adjustIconScaleType(holder.leftUserIcon);
        adjustIconScaleType(holder.rightUserIcon);
    }

    /**
     * Walks into the icon's first child; if that child is a ViewGroup, the first
     * SynthesizedImageView inside it gets CENTER scaling. If the view tree is shaped differently,
     * the method does nothing.
     */
    private void adjustIconScaleType(UserIconView iconView) {
        int childCount = iconView.getChildCount();
        if (childCount <= 0) {
            return;
        }

        View child0 = iconView.getChildAt(0);
        if (!(child0 instanceof ViewGroup)) {
            return;
        }

        ViewGroup group = (ViewGroup) child0;

        for (int i = 0; i < group.getChildCount(); i++) {
            View childView = group.getChildAt(i);
            if (childView instanceof SynthesizedImageView) {
                SynthesizedImageView synthesizedImageView = (SynthesizedImageView) childView;
                synthesizedImageView.setScaleType(ImageView.ScaleType.CENTER);
                break;
            }
        }
    }

    /**
     * Own messages use the right icon with selfFaceUrl, and others use the left icon with
     * targetFaceUrl. An empty URL leaves the kit's icon unchanged.
     */
    private void bindUserIconUrls(MessageContentHolder holder, int position) {
        if (null == chatInfo) {
            return;
        }

        MessageInfo info = getItem(position);
        if (info == null) {
            return;
        }

        if (info.isSelf()) {
            if (!TextUtils.isEmpty(chatInfo.selfFaceUrl)) {
                // A new single-element list per bind; the face URL is the only icon source.
                List<String> urls = new ArrayList<>();
                urls.add(chatInfo.selfFaceUrl);

                if (null != holder.rightUserIcon) {
                    holder.rightUserIcon.setIconUrls(urls);
                }
            }
        } else {
            if (!TextUtils.isEmpty(chatInfo.targetFaceUrl)) {
                List<String> urls = new ArrayList<>();
                urls.add(chatInfo.targetFaceUrl);

                if (null != holder.leftUserIcon) {
                    holder.leftUserIcon.setIconUrls(urls);
                }
            }
        }
    }
}
