/*
 * Shows a message dialog with a title, a body and a single OK button. The body is either the plain
 * content string or a list of colored text segments added through addContent. When the list exists
 * it takes the place of content. updateUI copies these values into the views at onCreate and again
 * after every show, so segments added before a show appear in that show. Clicking OK dismisses the
 * dialog, then calls the MessageCallback if one was set.
 */
package com.ralrotia.eggplant.commonUI.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.base.DisplayUtils;
import com.ralrotia.ui.button.UIButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息对话框
 * 只有确定按钮
 */
public class MessageDialog extends UIDialog implements View.OnClickListener {

    protected String title;
    protected String content;

    protected String okTitle = "确定";

    private TextView titleTextView;
    private TextView contentTextView;
    /**
     * Stays null until the first accepted addContent call; updateUI treats null as meaning there
     * are no colored segments.
     */
    private List<ContentItem> contentItems;
    protected UIButton okBtn;

    protected MessageCallback callback;

    public MessageDialog(Context context, String title) {
        super(context);
        this.title = title;
    }

    public MessageDialog(Context context, String title, String okTitle) {
        super(context);
        this.title = title;
        this.content = null;
        this.okTitle = okTitle;
    }

    public MessageDialog(Context context, String title, String content, String okTitle) {
        super(context);
        this.title = title;
        this.content = content;
        this.okTitle = okTitle;
    }


    @Override
    protected int getMargin() {
        return DisplayUtils.dipToPx(getContext(),20);
    }

    @Override
    protected boolean isCancelTouchOut() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleTextView = findViewById(R.id.room_message_dialog_title);
        contentTextView = findViewById(R.id.room_message_dialog_content);
        okBtn = findViewById(R.id.room_message_dialog_ok_btn);
        okBtn.setOnClickListener(this);
        updateUI();
    }

    /**
     * 可以直接对内容设置颜色，其中第1个参数是传入的字符串，第2个是颜色值
     * 该函数内部不会进行字符串匹配，需要外部自己自行截取
     */
    public MessageDialog addContent(String text, int textColor){
        // A null or empty text is dropped, so every stored segment has at least one character.
        if(TextUtils.isEmpty(text)){
            return this;
        }
        if(contentItems == null){
            contentItems = new ArrayList<>();
        }

        contentItems.add(new ContentItem(text, textColor));
        // Returns this, so calls can be chained, for example dialog.addContent("Hi ",
        // red).addContent("Bob", blue).
        return this;
    }


    private void updateUI(){
        if(titleTextView!= null) {
            titleTextView.setText(title);
        }

        if(okBtn!=null) {
            if(okTitle == null) {
                okBtn.setVisibility(View.GONE);
            }
            else {
                okBtn.setVisibility(View.VISIBLE);
                okBtn.setText(okTitle);
            }
        }

        if(contentTextView != null) {
            // The content view is hidden only when content is empty and no segments were added; if
            // any segment exists, the plain content string is ignored.
            if(TextUtils.isEmpty(content) && contentItems == null) {
                contentTextView.setVisibility(View.GONE);
            } else {
                contentTextView.setVisibility(View.VISIBLE);
                if(contentItems == null){
                    contentTextView.setText(content);
                }else{
                    SpannableString spannableString = buildContent();
                    contentTextView.setText(spannableString);
                }
            }
        }
    }

    /**
     * Joins all segment texts into one string, then colors each range in the same order. Example:
     * "Hi " in red and "Bob" in blue give "Hi Bob", with red on 0 to 3 and blue on 3 to 6.
     */
    private SpannableString buildContent() {
        StringBuffer stringBuffer = new StringBuffer();
        for(ContentItem contentItem : contentItems){
            stringBuffer.append(contentItem.text);
        }

        SpannableString spannableString = new SpannableString(stringBuffer.toString());
        int start = 0;
        for(ContentItem contentItem : contentItems){
            if(!TextUtils.isEmpty(contentItem.text)){
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from spreading to text inserted at
                // either edge.
                spannableString.setSpan(new ForegroundColorSpan(contentItem.color), start, start+contentItem.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // start only advances past text that was colored, so each range begins where the
                // previous segment ended.
                start += contentItem.text.length();
            }
        }
        return spannableString;
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show, so content set or added between creation and this call is shown.
        // On the first show, Dialog runs onCreate inside super.show, so updateUI runs twice that
        // time.
        updateUI();
    }

    public void show(MessageCallback callback) {
        // The callback is stored before showing, so a click on the dialog always sees it.
        this.callback = callback;
        show();
    }


    @Override
    public void onClick(View view) {
        // Dismisses first, so the dialog closes even without a callback; onOk runs only for the OK
        // button id.
        dismiss();
        if(callback==null) {
            return;
        }

        if(view.getId() == R.id.room_message_dialog_ok_btn) {
            callback.onOk();
        }
    }

    @Override
    protected int getResId() {
        return R.layout.layout_base_ui_message_dialog;
    }

    public interface MessageCallback {
        void onOk();
    }

    /**
     * One body segment: its text and the color value passed to ForegroundColorSpan.
     */
    private class ContentItem {
        public String text;
        public int color;

        public ContentItem(String text, int color) {
            this.text = text;
            this.color = color;
        }
    }
}
