/*
 * Asks the user to pick reasons about one room member, for either a report or a kick, and passes
 * the chosen reason texts to a ComplaintCallback. The title and left title must be set with their
 * setters before the dialog is first created, because onCreate reads them only there. show stores
 * the callback and displays the dialog. The ok button gathers reasons from the buttons in the
 * reasons group and keeps the dialog open while none is chosen.
 */
package com.ralrotia.eggplant.room.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.utils.text.StringUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.button.UITapButton;
import com.ralrotia.ui.imageview.UIImageView;

import java.util.ArrayList;
import java.util.List;

public class ComplaintDialog extends UIDialog implements View.OnClickListener {

    /**
     * type is compared against COMPLAINT_TYPE_KICK only to choose the toast shown when no reason
     * is picked.
     */
    public ComplaintDialog(Context context, RoomMember roomUser, int type) {
        super(context);
        this.roomUser = roomUser;
        this.dialogType = type;
    }

    private ComplaintCallback callback;
    private RoomMember roomUser;
    private String title;
    private String leftTitle;
    private int dialogType;
    private TextView titleView;
    private TextView leftTitleView;
    private TextView nameTextView;
    private UIButton cancelBtn;
    private UIButton okBtn;
    private UIImageView iconImgView;
    private ViewGroup reasonsViewGroup;

    public static final int COMPLAINT_TYPE_REPORT = 0;
    public static final int COMPLAINT_TYPE_KICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView = findViewById(R.id.room_dialog_complaint_title);
        leftTitleView = findViewById(R.id.room_dialog_complaint_obj);
        iconImgView = findViewById(R.id.room_dialog_complaint_icon);
        nameTextView = findViewById(R.id.room_dialog_complaint_name);
        cancelBtn = findViewById(R.id.room_dialog_complaint_cancel_btn);
        cancelBtn.setOnClickListener(this);

        okBtn = findViewById(R.id.room_dialog_complaint_ok_btn);
        okBtn.setOnClickListener(this);
        reasonsViewGroup = findViewById(R.id.room_dialog_complaint_reasons);

        // A null or empty title or left title leaves the layout's own text in place.
        if(!StringUtils.isEmpty(title)){
            titleView.setText(title);
        }

        if(!StringUtils.isEmpty(leftTitle)){
            leftTitleView.setText(leftTitle);
        }

        // A null member leaves the icon and name blank; a non-null one must carry userInfo.
        if (null != roomUser) {
            SafeImageLoader.loadImage(getContext(), roomUser.userInfo.iconUrl, iconImgView);
            nameTextView.setText(roomUser.userInfo.nickName);
        }
    }

    public void show(ComplaintCallback callback) {
        this.callback = callback;
        show();
    }

    public void setComplaintTitle(String complaintTitle){
        this.title = complaintTitle;
    }

    public void setLeftTitle(String leftTitle){
        this.leftTitle = leftTitle;
    }


    @Override
    public void onClick(View v) {
        // Cancel dismisses first, then calls onCancel if a callback is set.
        int id = v.getId();
        if (id == R.id.room_dialog_complaint_cancel_btn) {
            dismiss();
            if (null != callback) {
                callback.onCancel();
            }
        } else if (id == R.id.room_dialog_complaint_ok_btn) {
            List<String> data = new ArrayList<>();
            // Every child of the reasons group is cast to UITapButton, so any other view type
            // there throws ClassCastException. Only buttons with state 1 and non-empty text are
            // collected, in layout order.
            for (int i = 0; i < reasonsViewGroup.getChildCount(); i++) {
                UITapButton btn = (UITapButton) reasonsViewGroup.getChildAt(i);
                if (btn.getState() == 1) {
                    String content = btn.getText();
                    if (!StringUtils.isEmpty(content)) {
                        data.add(content);
                    }
                }
            }

            // With nothing collected the dialog stays open and a toast asks for a kick reason for
            // COMPLAINT_TYPE_KICK, or a report reason otherwise.
            if (data.size() == 0) {
                if (dialogType == COMPLAINT_TYPE_KICK) {
                    new ToastMessage(context, "请选择踢Ta理由").show();
                } else {
                    new ToastMessage(context, "请选择举报理由").show();
                }
                return;
            }
            dismiss();
            // With no callback a success toast is shown instead, so confirming still gives
            // feedback.
            if(callback != null){
                callback.onConfirm(data);
            } else {
                new ToastMessage(context, "举报成功").show();
            }
        }
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_complaint;
    }

    /**
     * onConfirm always receives at least one reason, because an empty selection returns early.
     */
    public interface ComplaintCallback {
        void onCancel();

        void onConfirm(List<String> data);
    }
}
