/*
 * Shows a summary of a finished live session from the RoomStats held by a Builder: start–end time,
 * two head counts, duration and earnings. The user can dismiss it with OK or save an image of it
 * to the gallery. To make that image, getBitmapFromView renders the snapshot view onto a taller
 * bitmap and adds a footer with a logo image on the left and a slogan image on the right. onCreate
 * fills the text only when both the builder and its data are non-null; otherwise the layout's own
 * text stays. A tap outside the dialog does not close it.
 */
package com.ralrotia.eggplant.room.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.image.ImageUtil;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.RoomStats;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LiveResultDialog extends UIDialog implements View.OnClickListener {

    private ImageView trophyImgView;
    private TextView timeTV;
    private TextView ggCountTV;
    private TextView mmCountTV;
    private TextView durationTV;
    private TextView earnsTV;

    private TextView savePhotoTV;
    private UIButton okBtn;

    private View snapshotView;

    /**
     * Only its data field is read, once, in onCreate.
     */
    private Builder builder;

    public LiveResultDialog(Context context, Builder builder) {
        super(context);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        snapshotView = findViewById(R.id.live_result_dialog_snapshot);
        trophyImgView = findViewById(R.id.live_result_dialog_trophy);
        SafeImageLoader.loadImage(getContext(), R.drawable.live_result_trophy, trophyImgView);
        timeTV = findViewById(R.id.live_result_dialog_time);
        ggCountTV = findViewById(R.id.live_result_dialog_table_gg_count);
        mmCountTV = findViewById(R.id.live_result_dialog_table_mm_count);
        durationTV = findViewById(R.id.live_result_dialog_table_duration);
        earnsTV = findViewById(R.id.live_result_dialog_table_earns);
        savePhotoTV = findViewById(R.id.live_result_dialog_save_photo);
        // setFlags replaces the paint's whole flag set with the underline flag alone.
        savePhotoTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        savePhotoTV.setOnClickListener(this);
        okBtn = findViewById(R.id.live_result_dialog_ok_btn);
        okBtn.setOnClickListener(this);

        if (builder != null && builder.data != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
            // startTime and endTime are treated as epoch milliseconds and formatted in China
            // locale with minute precision.
            String start = dateFormat.format(new Date(builder.data.startTime));
            String end = dateFormat.format(new Date(builder.data.endTime));
            timeTV.setText(String.format("%s - %s", start, end));
            ggCountTV.setText(String.format("%s人", builder.data.count));
            mmCountTV.setText(String.format("%s人", builder.data.kind));
            // score is read as total minutes; for example 135 gives 135/60 = 2 and 135%60 = 15,
            // shown as 2时15分.
            durationTV.setText(String.format("%d时%d分", builder.data.score / 60, builder.data.score % 60));
            // updateTime is divided by 100 and shown with two decimals, so 1234 is displayed as
            // 12.34元.
            earnsTV.setText(String.format("%.2f元", builder.data.updateTime / 100.0f));
        }
    }

    @Override
    protected int getResId() {
        return R.layout.layout_live_result_dialog;
    }

    @Override
    protected int getMargin() {
        // Gives UIDialog a 20dp margin.
        return DensityUtils.dp2px(getContext(), 20);
    }

    @Override
    protected boolean isCancelTouchout() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.live_result_dialog_save_photo:
                savePhoto();
                break;

            case R.id.live_result_dialog_ok_btn:
                dismiss();
                break;
        }
    }

    private void savePhoto() {
        // The bitmap is rendered synchronously on this thread, and only the save result comes back
        // through the callback. The toasts use the application context.
        ImageUtil.saveToGallery(getBitmapFromView(snapshotView), new ImageUtil.SaveCallback() {
            @Override
            public void onSaved() {
                new ToastMessage(AppContext.getContext(), "保存图片成功", ToastMessage.ToastType.OK).show();
            }

            @Override
            public void onSaveFailed(int errCode) {
                new ToastMessage(AppContext.getContext(), "保存图片失败", ToastMessage.ToastType.ERROR).show();
            }
        });
    }

    /**
     * The output keeps the view's width, and its height is the view height plus a 24dp footer plus
     * two 32dp gaps. With a density of 2 and a 1000px view, that is 1000 + 48 + 128 = 1176px. The
     * footer's top sits at height − 32dp − 24dp, which is 32dp below the view's bottom, and 32dp
     * is left under the footer.
     */
    public Bitmap getBitmapFromView(final View view) {
        int padding = DensityUtils.dp2px(getContext(), 16);
        int paddingBottom = DensityUtils.dp2px(getContext(), 32);
        int footerMaxHeight = DensityUtils.dp2px(getContext(), 24);
        int width = view.getWidth();
        int height = view.getHeight() + footerMaxHeight + paddingBottom * 2;

        // build bitmap
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);

        // draw background
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        // draw view
        view.draw(canvas);

        int logoWidth = DensityUtils.dp2px(getContext(), 68);
        // draw slogan logo
        Bitmap logoBitmap = ImageUtil.decodeResource(getContext(), R.drawable.live_result_slogan_img,
                logoWidth, footerMaxHeight);
        // A null source rectangle means the whole bitmap is stretched into the destination
        // rectangle.
        canvas.drawBitmap(logoBitmap, null,
                new Rect(padding, canvas.getHeight() - paddingBottom - footerMaxHeight,
                        logoWidth + padding, canvas.getHeight() - paddingBottom), null);

        int textWidth = DensityUtils.dp2px(getContext(), 200);
        // draw slogan text
        Bitmap textBitmap = ImageUtil.decodeResource(getContext(), R.drawable.live_result_slogan_txt,
                textWidth, footerMaxHeight);
        // The 200dp-wide slogan image is right-aligned 16dp from the right edge, on the same band
        // as the logo.
        canvas.drawBitmap(textBitmap, null, new Rect(canvas.getWidth() - padding - textWidth,
                canvas.getHeight() - paddingBottom - footerMaxHeight, canvas.getWidth() - padding,
                canvas.getHeight() - paddingBottom), null);

        return targetBitmap;
    }

    /**
     * Set data before create(); the dialog keeps this Builder and reads data when its layout is
     * built.
     */
    public static class Builder {
        public RoomStats data;

        public LiveResultDialog create(Context context) {
            return new LiveResultDialog(context, this);
        }
    }
}
