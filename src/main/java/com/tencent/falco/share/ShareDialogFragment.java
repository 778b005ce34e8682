/*
 * Builds the bottom-anchored share sheet that ShareAssistActivity shows and runs the chosen
 * channel. onCreate pulls the ShareEntity from the fragment arguments. onCreateDialog builds the
 * window and wires four buttons; each tags the entity's URL with a source number and hands it to a
 * channel object configured with an app ID from ShareServiceComponent's static config. Each
 * channel reports through a listener that broadcasts "falco.share.result" with the channel and
 * status, which ShareServiceComponent relays to the caller, and then finishes the hosting
 * activity.
 */
package com.tencent.falco.share;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.falco.base.IShareService;
import com.tencent.falco.share.channel.ShareBase;
import com.tencent.falco.share.channel.ShareToQQ;
import com.tencent.falco.share.channel.ShareToQZone;
import com.tencent.falco.share.channel.ShareToWechat;
import com.tencent.falco.share.channel.ShareToWechatCircle;

public class ShareDialogFragment extends DialogFragment {

    View mRootView;
    private String title;
    String desc;
    private String jumpUrl;// 分享之后的跳转页面
    String headerUrl;// 封面图片
    String audioUrl;
    IShareService.ShareEntity shareEntity;
    // The QQ or QZone share under way; its answer arrives as the activity's result.
    ShareBase share;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 拿到一键分享Activity传进来的参数
        Bundle bundle = getArguments();
        // ShareAssistActivity puts only "data" into the arguments, so these string keys read as
        // null unless another caller supplies them.
        title = bundle.getString("title");
        desc = bundle.getString("desc");
        jumpUrl = bundle.getString("share_url");
        headerUrl = bundle.getString("image_url");
        audioUrl = bundle.getString("flash_url");
        // onCreateDialog reads this entity, and the framework calls it after onCreate, so the
        // entity is in place by then.
        shareEntity = (IShareService.ShareEntity)bundle.getSerializable("data");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // windows无标题栏
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 加载DialogView
        mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.share_dialog_layout,null,false);
        dialog.setContentView(mRootView);
        Window window = dialog.getWindow();

        // window为null 其他操作无意义
        if(window == null){
            return dialog;
        }
        // Dims what lies behind to half strength and gives the window an opaque background. The
        // layout params then pin it to the bottom edge at full width and content height.
        window.setDimAmount(0.5f);
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff000000")));
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // 底部显示
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // Lets a back press or an outside touch dismiss the dialog.
        setCancelable(true);

        final String url = shareEntity.getUrl();
        // Checked before any button is wired, so a missing URL fails while the dialog is built
        // rather than on a tap.
        if(url == null)
            throw new RuntimeException("分享的目的url为null");
        final String url2 = url.contains("?")?url:url+"?";
        mRootView.findViewById(R.id.share_qq_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built from url2 rather than the entity's current URL, so tapping several buttons
                // in turn never stacks source parameters. The numbers 1 to 4 match the channel
                // codes that ShareServiceComponent.share uses for the same targets.
                shareEntity.setUrl(url2+"&source=1");
                // Stored in the field because this channel answers through the host activity's
                // onActivityResult, which ShareAssistActivity forwards to this object.
                share = new ShareToQQ(getActivity(), ShareServiceComponent.shareConfig.qqShare_AppID);
                share.share(shareEntity, new IShareService.OnShareListener() {
                    @Override
                    public void onShare(int channel, int status) {
                        Intent intent = new Intent("falco.share.result");
                        intent.putExtra("channel",channel);
                        intent.putExtra("status",status);
                        // This broadcast is the only path from the dialog back to the caller's
                        // listener, and finishing the host closes the dialog with it.
                        getActivity().sendBroadcast(intent);
                        getActivity().finish();
                    }
                });

            }
        });
        mRootView.findViewById(R.id.share_qz_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareEntity.setUrl(url2+"&source=2");
                // Overwrites any QQ share stored earlier, so only the latest of the two receives
                // activity results.
                share = new ShareToQZone(getActivity(), ShareServiceComponent.shareConfig.qqShare_AppID);
                share.share(shareEntity, new IShareService.OnShareListener() {
                    @Override
                    public void onShare(int channel, int status) {
                        Intent intent = new Intent("falco.share.result");
                        intent.putExtra("channel",channel);
                        intent.putExtra("status",status);
                        getActivity().sendBroadcast(intent);
                        getActivity().finish();
                    }
                });
            }
        });
        mRootView.findViewById(R.id.share_wx_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareEntity.setUrl(url2+"&source=3");
                // ShareToWechat and ShareToWechatCircle are not stored in share, so
                // ShareAssistActivity never forwards activity results to them.
                new ShareToWechat(getActivity(), ShareServiceComponent.shareConfig.wxShare_AppID).share(shareEntity, new IShareService.OnShareListener() {
                    @Override
                    public void onShare(int channel, int status) {
                        Intent intent = new Intent("falco.share.result");
                        intent.putExtra("channel",channel);
                        intent.putExtra("status",status);
                        getActivity().sendBroadcast(intent);
                        getActivity().finish();
                    }
                });

            }
        });
        mRootView.findViewById(R.id.share_pyq_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareEntity.setUrl(url2+"&source=4");
                new ShareToWechatCircle(getActivity(), ShareServiceComponent.shareConfig.wxShare_AppID).share(shareEntity, new IShareService.OnShareListener() {
                    @Override
                    public void onShare(int channel, int status) {
                        Intent intent = new Intent("falco.share.result");
                        intent.putExtra("channel",channel);
                        intent.putExtra("status",status);
                        getActivity().sendBroadcast(intent);
                        getActivity().finish();
                    }
                });
            }
        });

        // The buttons act later, through listeners that hold url2 and the entity rather than this
        // dialog.
        return dialog;
    }
}
