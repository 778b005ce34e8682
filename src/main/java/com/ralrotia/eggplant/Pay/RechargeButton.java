/*
 * Draws one recharge option as a tile: the coin count sits in the centre and its price in yuan
 * sits in the bottom text, at 10 coins per yuan. setState switches the tile between a normal look
 * and a selected look by changing its background, its text colours and its border colour. The tile
 * keeps the selection state and coin value but does not handle clicks; the owner does that.
 */
package com.ralrotia.eggplant.Pay;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.layout.UIRelativeLayout;

public class RechargeButton extends UIRelativeLayout {
    public enum ButtonState {
        NORMAL,
        SELECTED,
    }

    private TextView topText;
    private TextView bottomText;
    private TextView centerText;
    private int coinValue;

    private ButtonState state = ButtonState.NORMAL;

    public RechargeButton(Context context) {
        super(context);
        init(context);
    }

    public RechargeButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_recharge_button, this);
        topText = findViewById(R.id.recharge_button_top_text);
        centerText = findViewById(R.id.recharge_button_center_text);
        bottomText = findViewById(R.id.recharge_button_bottom_text);

        // Applies the normal colours during construction, so the tile is styled before anyone
        // calls setState.
        setState(ButtonState.NORMAL);
    }

    public void setCoinValue(int value) {
        coinValue = value;
        centerText.setText(String.valueOf(value));

        // A whole-yuan price is shown without decimals. For example, 60 coins gives "￥6", and 65
        // coins fails this test and takes the else branch.
        boolean isInteger = value % 10 == 0;
        if (isInteger) {
            bottomText.setText(String.format("￥%d", value / 10));
        } else {
            // Divides in float to keep one decimal: 65 / 10.0f = 6.5, shown as "￥6.5".
            bottomText.setText(String.format("￥%.1f", value / 10.0f));
        }
    }


    public void setState(ButtonState state) {
        this.state = state;

        if (state == ButtonState.SELECTED) {
            setBackground(new ColorDrawable(getResources().getColor(R.color.rechaargeButtonSelected)));
            setGradientBackground(new ColorDrawable(getResources().getColor(R.color.rechaargeButtonSelected)));
            centerText.setTextColor(getResources().getColor(R.color.cfg_common_c13));
            topText.setTextColor(getResources().getColor(R.color.cfg_common_c13));
            setBorderColor(new ColorDrawable(getResources().getColor(R.color.cfg_common_c13)));
            // The border is 2dp in both states and only its colour changes (transparent when
            // normal), so selecting a tile does not change its size.
            setBorderWidth(DensityUtils.dp2px(getContext(), 2.0f));
        } else {
            setBackground(new ColorDrawable(getResources().getColor(R.color.rechaargeButtonNormal)));
            setGradientBackground(new ColorDrawable(getResources().getColor(R.color.rechaargeButtonNormal)));
            centerText.setTextColor(getResources().getColor(R.color.cfg_common_font_black));
            topText.setTextColor(getResources().getColor(R.color.cfg_common_font_black));
            setBorderColor(new ColorDrawable(getResources().getColor(R.color.transparent)));
            setBorderWidth(DensityUtils.dp2px(getContext(), 2.0f));
        }
        // Forces a redraw, since the border and gradient are set through custom UIRelativeLayout
        // setters.
        invalidate();
    }
}
