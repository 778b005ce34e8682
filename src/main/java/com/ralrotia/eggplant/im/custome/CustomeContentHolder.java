/*
 * Renders custom IM messages in the chat list. layoutVariableViews first tries to decode the
 * message's custom element as JSON and, if that fails, as a serialized ShareInfo, producing one of
 * three message kinds. It then looks up the views in rootView and binds one of three looks: share
 * icons with an enter-room button, an apprenticeship cover image, or text with a clickable link.
 * Click handlers reach the activity, the MessageInfo and the chat layout through weak references
 * set by setActivity, setChatLayout and layoutVariableViews, and they do nothing once those are
 * gone.
 */
package com.ralrotia.eggplant.im.custome;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.ResourceUtil;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.im.DMChatLayout;
import com.ralrotia.eggplant.im.ShareMessageSender;
import com.ralrotia.eggplant.im.custome.apprenticeship.ApprenticeshipController;
import com.ralrotia.eggplant.im.custome.apprenticeship.ApprenticeshipMessage;
import com.ralrotia.eggplant.im.custome.message.ShareMessage;
import com.ralrotia.eggplant.im.custome.official.OfficialLinkMessage;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.ThisApplication;
import com.ralrotia.eggplant.commonUI.WebViewActivity;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imageview.RoundedImageView;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.holder.MessageCustomHolder;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义消息的显示
 */
public class CustomeContentHolder extends MessageCustomHolder {
    /**
     * Weak references keep the holder from holding the activity, message or chat layout alive;
     * every use checks get() for null.
     */
    private WeakReference<Activity> activityRef = null;
    private WeakReference<MessageInfo> infoRef = null;
    private WeakReference<DMChatLayout> chatLayoutRef;

    private ImageView coverImage;
    private TextView contentView;
    private UIButton actionButton;

    private ViewGroup iconContainer;
    private RoundedImageView iconView1;
    private RoundedImageView iconView2;
    private RoundedImageView iconView3;

    public CustomeContentHolder(View itemView) {
        super(itemView);
    }


    /**
     * A null layout is ignored, so any earlier reference is kept.
     */
    public void setChatLayout(DMChatLayout layout) {

        if(layout == null)
            return;
        chatLayoutRef = new WeakReference<>(layout);
    }
    /**
     * A null reference turns off share, apprenticeship and link clicks.
     */
    public void setActivity(WeakReference<Activity> ref) {
        activityRef = ref;
    }

    /**
     * Returns null for anything that is not a type-128 message with non-null custom data, and also
     * when neither decoding works.
     */
    protected CustomeMessageBase parseContent(MessageInfo msgInfo) {
        // 128: custom IM message type
        if (msgInfo.getMsgType() != 128)
            return null;

        TIMElem elem = msgInfo.getElement();
        if (elem == null)
            return null;

        if (elem.getType() != TIMElemType.Custom)
            return null;

        TIMCustomElem customeElem = (TIMCustomElem) elem;
        byte[] data = customeElem.getData();
        if (data == null)
            return null;

        // The bytes are decoded with the platform default charset; if they do not parse as JSON,
        // they are read as a serialized ShareInfo instead.
        JSONObject object = CustomeMessageBase.parseJson(new String(data));
        if (object == null) {
            try {
                // If deserialize returns null, reading info.message throws. The catch logs it, and
                // the method then falls through to parseJson(null), which returns null.
                ShareMessageSender.ShareInfo info = ShareMessageSender.ShareInfo.deserialize(data);
                ShareMessage msg = new ShareMessage();
                msg.type = ShareMessage.ContentType.SHARE;
                msg.text = info.message;
                // ShareInfo values are stored in reused ShareMessage fields: the three icon URLs
                // go to title, description and link, userId goes to createdAt and roomId to
                // updatedAt. The JSON branch uses the same mapping.
                msg.title = info.iconUrl1;
                msg.description = info.iconUrl2;
                msg.link = info.iconUrl3;
                msg.createdAt = info.userId;
                msg.updatedAt = info.roomId;
                return msg;
            } catch (Exception e) {
                Logger.warn("CustomeContentHolder", e.toString());
            }
        }

        return parseJson(object);

    }

    /**
     * The integer "type" is compared with ContentType ordinals, so reordering that enum changes
     * which stored values match. A missing key or a wrong value type throws JSONException and
     * returns null, and so does an unknown type.
     */
    private CustomeMessageBase parseJson(JSONObject object) {
        if (object == null)
            return null;


        try {
            int type = object.getInt("type");
            if (type == CustomeMessageBase.ContentType.SHARE.ordinal()) {
                ShareMessage msg = new ShareMessage();
                msg.type = CustomeMessageBase.ContentType.SHARE;
                msg.text = object.getString("message");
                msg.title = object.getString("ICON_URL_1");
                msg.description = object.getString("ICON_URL_2");
                msg.link = object.getString("ICON_URL_3");
                msg.createdAt = object.getLong("USER_ID");
                msg.updatedAt = object.getLong("ROOM_ID");

                return msg;
            } else if (type == CustomeMessageBase.ContentType.APPRENTICESHIP.ordinal()) {
                ApprenticeshipMessage msg = new ApprenticeshipMessage();
                msg.type = CustomeMessageBase.ContentType.APPRENTICESHIP;
                msg.text = object.getString("message");
                // The cover always comes from this local drawable, not from the JSON; masterId is
                // stored as apprenticeId.
                msg.iconRes = R.drawable.admission_invitation;
                msg.apprenticeId = object.getLong("masterId");

                return msg;
            } else if (type == CustomeMessageBase.ContentType.OFFICIAL_LINK.ordinal()) {
                OfficialLinkMessage msg = new OfficialLinkMessage();
                msg.type = CustomeMessageBase.ContentType.OFFICIAL_LINK;
                msg.text = object.getString("message");
                msg.url = object.getString("linkUrl");
                return msg;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("CustomeContentholder", e.toString());
        }

        return null;

    }

    @Override
    public void initVariableViews() {
        super.initVariableViews();
    }

    @Override
    public int getVariableLayout() {
        // bindViews looks up the share, icon, cover and button ids in rootView, so this layout
        // must contain them.
        return R.layout.chat_shareinfo_holer;
    }

    @Override
    public void layoutVariableViews(MessageInfo msg, int position) {



        // Messages that decode to nothing return here and leave the variable views as they were.
        CustomeMessageBase base = parseContent(msg);
        if(base == null)
            return;
        // infoRef is stored before binding so the apprenticeship click handler can read this
        // message.
        infoRef = new WeakReference<>(msg);
        // Views are looked up on every call, before any bind method uses them.
        bindViews();

        if(base instanceof ShareMessage) {
            bindShare((ShareMessage) base);
            contentView.setText(base.text);
        }
        else if (base instanceof ApprenticeshipMessage) {
            bindApprenticeship((ApprenticeshipMessage) base);
            contentView.setText(base.text);
        }
        else if(base instanceof OfficialLinkMessage) {

            // The link branch sets contentView's text itself, with spans, so no setText follows
            // here.
            bindOfficialLink((OfficialLinkMessage) base);
        }
    }


    @Override
    public void layoutViews(MessageInfo msg, int position) {
        super.layoutViews(msg, position);
        // This runs after the base layout pass, so super does not set the background again
        // afterwards.
        msgContentFrame.setBackground(null);

    }

    private void bindViews() {

        contentView = rootView.findViewById(R.id.share_contentt);
        iconContainer = rootView.findViewById(R.id.share_icon_container);

        iconView1 = rootView.findViewById(R.id.share_icon_1);
        iconView2 = rootView.findViewById(R.id.share_icon_2);
        iconView3 = rootView.findViewById(R.id.share_icon_3);

        actionButton = rootView.findViewById(R.id.chat_share_look);
        coverImage = rootView.findViewById(R.id.cover);
    }

    private void bindShare(ShareMessage msg) {

        if(msg == null)
            return;

        // Every visibility is set explicitly because the other bind methods hide these same views.
        // For example, views that last showed an apprenticeship cover get the cover hidden and the
        // icon row shown again.
        coverImage.setVisibility(View.GONE);
        iconContainer.setVisibility(View.VISIBLE);
        iconView1.setVisibility(View.VISIBLE);
        iconView2.setVisibility(View.VISIBLE);
        iconView3.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(view -> onShareClick(msg, view));

        if(!TextUtils.isEmpty(msg.title)) {

            SafeImageLoader.loadImage(ThisApplication.getInstance(), msg.title, iconView1);
        }

        // A missing second or third icon URL leaves an INVISIBLE slot, so the remaining icons keep
        // their places.
        if(!TextUtils.isEmpty(msg.description)) {

            SafeImageLoader.loadImage(ThisApplication.getInstance(), msg.description, iconView2);
        }
        else {

            iconView2.setVisibility(View.INVISIBLE);
        }

        if(!TextUtils.isEmpty(msg.link)) {

            SafeImageLoader.loadImage(ThisApplication.getInstance(), msg.link, iconView3);
        }
        else {

            iconView3.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * updatedAt holds the ShareInfo roomId, so this enters that room and then finishes the current
     * activity.
     */
    private void onShareClick(ShareMessage msg, View view) {

        if(activityRef != null && activityRef.get() != null) {

            RoomHelper.getInstance().enterRoomById(activityRef.get(), msg.updatedAt, 4);
            activityRef.get().finish();
        }
    }

    /**
     * Shows only the cover drawable and hides actionButton. contentView visibility is left as it
     * was.
     */
    private void bindApprenticeship(ApprenticeshipMessage msg) {

        if(msg == null)
            return;
        iconContainer.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        coverImage.setVisibility(View.VISIBLE);

        // The drawable resource id is boxed as an Integer so Glide loads it as a resource.
        com.bumptech.glide.Glide.with(AppContext.getContext())
                .load(Integer.valueOf(msg.iconRes))
                .into(coverImage);

        // In this look only the cover responds to clicks.
        coverImage.setOnClickListener(view -> onApprenticeshipClick(msg, view)) ;
    }

    /**
     * Both the MessageInfo and the activity are required; the chat layout is optional and is
     * passed as null once it is gone.
     */
    private void onApprenticeshipClick(ApprenticeshipMessage msg, View view) {

        if(infoRef == null || infoRef.get()==null)
            return;
        if(activityRef == null || activityRef.get() == null)
            return;
        MessageInfo msgInfo = infoRef.get();
        DMChatLayout chatLayout = null;
        if(chatLayoutRef != null && chatLayoutRef.get() != null)
            chatLayout = chatLayoutRef.get();


        ApprenticeshipController controller = new ApprenticeshipController(msg.apprenticeId, msgInfo, activityRef.get(), chatLayout);
        controller.handleMessage();
    }

    /**
     * A null or empty text or URL becomes an empty string, and any exception while building spans
     * falls back to plain text.
     */
    private void bindOfficialLink(OfficialLinkMessage msg) {

        if(msg == null)
            return;
        iconContainer.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        coverImage.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        String text = msg.text;
        if(TextUtils.isEmpty(text))
            text = "";

        String url = msg.url;
        if(TextUtils.isEmpty(url))
            url = "";

        try {

            bindLinkText(text, url);
        } catch (Exception e) {

            contentView.setText(text);
        }
    }

    /**
     * For example, a 20-character text containing a 6-character URL at index 8 gets both spans on
     * 8..14. A URL longer than the text cannot occur in it, so the text is shown plain.
     */
    private void bindLinkText(String text, String url) {

        int textLen = text.length();
        int urlLen = url.length();

        if(urlLen > textLen) {

            contentView.setText(text);
            return;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(text);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens WebViewActivity with a fixed title and the captured url; does nothing if
                // the activity is gone.
                if(activityRef != null && activityRef.get() != null) {
                    Intent intent = new Intent(activityRef.get(), WebViewActivity.class);
                    intent.putExtra("title", "官方网站");
                    intent.putExtra("url", url);
                    activityRef.get().startActivity(intent);
                }
            }
        };

        // A URL not found in the text gives startIndex -1, so setSpan throws and bindOfficialLink
        // shows plain text. An empty URL gives a zero-length range, so no text becomes clickable.
        int startIndex = text.indexOf(url);
        int endIndex = startIndex + urlLen;

        builder.setSpan(clickableSpan, startIndex , endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.setText(builder);

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ResourceUtil.getColor(R.color.TC_Confirm));
        builder.setSpan(foregroundColorSpan, startIndex, endIndex,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod passes touches on to the ClickableSpan. The second setText shows the
        // color span that was added after the first one.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setText(builder);
    }
}
