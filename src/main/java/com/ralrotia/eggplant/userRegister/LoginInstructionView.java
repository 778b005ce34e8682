package com.ralrotia.eggplant.userRegister;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ralrotia.eggplant.R;

/**
 * Small instructional overlay bubble displayed during login flows, used to
 * guide the user through the login process via a tip text near a highlighted element.
 * 登录流程中显示的小型引导气泡浮层，通过高亮元素附近的提示文本引导用户完成登录流程。
 */
public class LoginInstructionView extends LinearLayout {

    // Constructs a new LoginInstructionView programmatically and initializes its children.
    // 以编程方式构造新的 LoginInstructionView 并初始化其子视图。
    public LoginInstructionView(Context context) {
        super(context);
        initView(context);
    }

    // Constructs a new LoginInstructionView from an XML attribute set and initializes its children.
    // 从 XML 属性集构造新的 LoginInstructionView 并初始化其子视图。
    public LoginInstructionView(Context context, @Nullable AttributeSet attrs) {
        // This constructor is used when the view is declared in XML, which is how LoginActivity
        // finds the bubbles by id.
        super(context, attrs);
        initView(context);
    }

    // Inflates the login_instruction_bubble.xml layout, which contains the tip text
    // and the triangle arrows pointing to the relevant login button.
    // 加载 login_instruction_bubble.xml 布局，其中包含提示文本和指向相关登录按钮的三角箭头。
    private void initView(Context context) {
        // Inflating with this as root adds the bubble's children directly into this LinearLayout.
        // findViewById on the instance therefore reaches triangle_up, triangle_bottom and
        // login_hint.
        LayoutInflater.from(context).inflate(R.layout.login_instruction_bubble, this);
    }
}
