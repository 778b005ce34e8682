/*
 * Shows a confirmation card for a pairing between two users: each user's avatar, a "name(ID:n)"
 * label for each, and a tip sentence with the master's name coloured apart from the text around
 * it. Both constructors run init, which inflates the layout and caches the child views. setData
 * then fills every view from a ShipCheckData. It does nothing when the data is null or the weakly
 * held context has been cleared.
 */
package com.ralrotia.eggplant.im.custome.apprenticeship;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.ResourceHelper;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.ui.imageview.RoundedImageView;

import java.lang.ref.WeakReference;

public class ShipCheckView extends LinearLayout {

    /**
     * Held weakly, so setData skips all updates once this reference is cleared.
     */
    private WeakReference<Context> contextRef;
    private TextView shipCheckTip;
    private RoundedImageView masterIcon;
    private TextView masterInfo;
    private RoundedImageView apprenticeIcon;
    private TextView apprenticeInfo;

    public ShipCheckView(Context context) {
        super(context);
        init(context);
    }

    public ShipCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors call this. The layout is inflated into this view, so every id looked up
     * below must exist in ship_check_view.
     */
    private void init(Context context) {
        contextRef = new WeakReference<>(context);
        LayoutInflater.from(context).inflate(R.layout.ship_check_view, this);
        shipCheckTip = findViewById(R.id.ship_check_tip);
        masterIcon = findViewById(R.id.master_icon);
        masterInfo = findViewById(R.id.master_info);
        apprenticeIcon = findViewById(R.id.apprentice_icon);
        apprenticeInfo = findViewById(R.id.apprentice_info);
    }

    public void setData(final ShipCheckData data) {
        if (data == null) {
            return;
        }
        if (contextRef!=null && contextRef.get()!=null){
            // A null or empty URL falls back to the default avatar drawable instead of loading a
            // URL.
            if(TextUtils.isEmpty(data.masterIconUrl)){
                SafeImageLoader.loadImage(contextRef.get(), R.drawable.default_user_icon, masterIcon);
            } else {
                SafeImageLoader.loadImage(contextRef.get(), data.masterIconUrl, masterIcon);
            }

            if(TextUtils.isEmpty(data.apprenticeIconUrl)){
                SafeImageLoader.loadImage(contextRef.get(), R.drawable.default_user_icon, apprenticeIcon);
            } else {
                SafeImageLoader.loadImage(contextRef.get(), data.apprenticeIconUrl, apprenticeIcon);
            }

            // Null names become "", and this changes the caller's data object. Without it, the
            // length() and indexOf() calls below would throw on null, and the labels would show
            // "null".
            if(TextUtils.isEmpty(data.masterName)){
                data.masterName = "";
            }

            if(TextUtils.isEmpty(data.apprenticeName)){
                data.apprenticeName = "";
            }

            //高亮显示名字
            String content = String.format(ResourceHelper.getString(R.string.ship_check_tip),data.masterName);
            // Worked example: if content is "abc Tom xyz" and the name is "Tom", start1index is 4
            // and the three spans cover 0–4, 4–7 and 7–11. indexOf finds the first match, so any
            // earlier copy of the name in the text moves the highlight there. With an empty name,
            // start1index is 0, the first two spans are empty and the last span colours the whole
            // string.
            int strlen = data.masterName.length();
            int start1index = content.indexOf(data.masterName);
            SpannableStringBuilder build = new SpannableStringBuilder(content);
            build.setSpan(new ForegroundColorSpan(ResourceHelper.getColor(R.color.T5C))
                    , 0,
                    start1index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            build.setSpan(new ForegroundColorSpan(ResourceHelper.getColor(R.color.T0))
                    , start1index,
                    start1index + strlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            build.setSpan(new ForegroundColorSpan(ResourceHelper.getColor(R.color.T5C))
                    , start1index + strlen,
                    content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            shipCheckTip.setText(build);

            // %d takes the long ID, so a name of "Tom" and an ID of 42 give "Tom(ID:42)".
            String masterText = String.format("%s(ID:%d)",data.masterName,data.masterId);
            masterInfo.setText(masterText);

            String apText = String.format("%s(ID:%d)",data.apprenticeName,data.apprenticeId);
            apprenticeInfo.setText(apText);
        }
    }

    /**
     * Plain data holder with no defaults. The strings stay null until they are set, and setData
     * handles that case.
     */
    public static class ShipCheckData {
        public String masterIconUrl; //师父头像
        public long masterId; //师父ID
        public String masterName; //师父昵称
        public String apprenticeIconUrl;
        public long apprenticeId;
        public String apprenticeName;
    }
}
