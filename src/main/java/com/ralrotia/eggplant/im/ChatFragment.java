/*
 * Shows a one-to-one chat built from a DMChatInfo passed in the fragment arguments, reusing the UI
 * kit chat layout but with its own top bar instead of the kit title bar. onCreateView reads the
 * info and inflates the layout, then initChatLayout wires up the layout, the top bar, message
 * click handling and disabled input actions in sequence. The chat layout is also registered with
 * the shared CustomeSendHelper instance. When the screen pauses, audio playback stops, and on
 * destroy the chat is exited if a layout was ever built.
 */
package com.ralrotia.eggplant.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.im.custome.CustomeSendHelper;
import com.ralrotia.eggplant.mineTab.MyHomePageActivity;
import com.ralrotia.eggplant.uibase.QueryDialog;
import com.tencent.qcloud.tim.uikit.base.BaseFragment;
import com.tencent.qcloud.tim.uikit.component.AudioPlayer;
import com.tencent.qcloud.tim.uikit.component.TitleBarLayout;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.input.InputLayout;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.MessageLayout;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;

/**
 * Chat screen on top of the UI kit fragment. It is built from the DMChatInfo stored under the
 * "chatInfo" argument.
 */
public class ChatFragment extends BaseFragment {

    /**
     * Set from the arguments in onCreateView; the other view fields stay null when it is missing.
     */
    private DMChatInfo chatInfo;
    private DMChatLayout chatLayout;
    private ChatTopBar topBar;
    private TitleBarLayout titleBar;
    private View chatView;

    public ChatFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be non-null here; a missing or null "chatInfo" entry makes the
        // method return no view and leaves chatLayout null, which is why onDestroy checks it.
        chatInfo = (DMChatInfo) getArguments().getSerializable("chatInfo");
        if (null == chatInfo) {
            return null;
        }

        chatView = inflater.inflate(R.layout.layout_im_chat_fragment, container, false);
        initChatLayout();
        return chatView;
    }

    private void initChatLayout() {
        chatLayout = chatView.findViewById(R.id.chat_layout);
        chatLayout.setDMChatInfo(chatInfo);
        chatLayout.initDefault();
        chatLayout.setActivity(getActivity());
        chatLayout.setChatInfo(chatInfo);
        // Registers this layout with the shared CustomeSendHelper singleton.
        CustomeSendHelper.getInstance().setChatLayout(chatLayout);

        // topBar must be found before setupTitleBar, which sets its title and back handler; the
        // helpers after it all read chatLayout, so they must run after it is set up.
        topBar = chatView.findViewById(R.id.chat_top_bar);
        setupTitleBar();
        hideNoticeLayout();
        setupMessageListener();
        disableInputActions();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any voice message still playing through the shared AudioPlayer when the screen
        // leaves the foreground.
        AudioPlayer.getInstance().stopPlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != chatLayout) {
            chatLayout.exitChat();
        }
    }

    private void setupTitleBar() {

        titleBar = chatLayout.getTitleBar();
        // The kit's own title bar is hidden; topBar takes its place and shows chatInfo.targetName.
        titleBar.setVisibility(View.GONE);

        topBar.setTitle(chatInfo.targetName);

        topBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (null != activity) {
                    // Listeners are told that messages may have changed before the activity
                    // closes; if the fragment is detached, the click does nothing.
                    MessageUpdateNotifier.getInstance().notifyMessageUpdate();
                    activity.finish();
                }
            }
        });
    }

    private void openUserHomePage() {
        Intent intent = new Intent(getActivity(), MyHomePageActivity.class);
        // The id string is parsed as a long, for example "42" becomes 42L; a non-numeric id throws
        // NumberFormatException and no activity starts.
        intent.putExtra("userID", Long.parseLong(chatInfo.getId()));
        startActivity(intent);
    }

    private void hideNoticeLayout() {
        chatLayout.getNoticeLayout().setVisibility(View.GONE);
    }

    private void setupMessageListener() {
        // Tap and long press behave the same: only the user's own messages with
        // MSG_STATUS_SEND_FAIL open a retry dialog, and any other message, or a detached fragment,
        // is ignored.
        chatLayout.getMessageLayout().setOnItemClickListener(new MessageLayout.OnItemClickListener() {
            @Override
            public void onMessageClick(View view, int position, MessageInfo info) {
                if (null == info) {
                    return;
                }

                if (!info.isSelf()) {
                    return;
                }

                if (info.getStatus() != MessageInfo.MSG_STATUS_SEND_FAIL) {
                    return;
                }

                BaseFragment fragment = ChatFragment.this;
                if (null == fragment) {
                    return;
                }

                Activity activity = fragment.getActivity();
                if (null == activity) {
                    return;
                }

                QueryDialog.show(true, activity, "", activity.getString(R.string.chat_message_title), activity.getString(R.string.chat_message_retry), activity.getString(R.string.chat_message_cancel), new QueryDialog.QueryDialogListener() {
                    @Override
                    public void onConfirm() {
                        // Confirming resends the same MessageInfo with the retry flag set to true;
                        // cancelling leaves the failed message as it is.
                        chatLayout.sendMessage(info, true);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }

            @Override
            public void onMessageLongClick(View view, int position, MessageInfo info) {
                if (null == info) {
                    return;
                }

                if (!info.isSelf()) {
                    return;
                }

                if (info.getStatus() != MessageInfo.MSG_STATUS_SEND_FAIL) {
                    return;
                }

                BaseFragment fragment = ChatFragment.this;
                if (null == fragment) {
                    return;
                }

                Activity activity = fragment.getActivity();
                if (null == activity) {
                    return;
                }

                QueryDialog.show(true, activity, "", activity.getString(R.string.chat_message_title), activity.getString(R.string.chat_message_retry), activity.getString(R.string.chat_message_cancel), new QueryDialog.QueryDialogListener() {
                    @Override
                    public void onConfirm() {
                        // Same resend as for a tap on a failed message.
                        chatLayout.sendMessage(info, true);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }

            @Override
            public void onUserIconClick(View view, int position, MessageInfo info) {
                if (null == info) {
                    return;
                }

                // The comparison is done as strings because getFromUser returns a String. For
                // example, userId 42 becomes "42". The home page opens only for icons whose sender
                // matches chatInfo.targetId.
                String selfUserID = "" + chatInfo.targetId;

                if (selfUserID.equals(info.getFromUser())) {
                    openUserHomePage();
                }
            }
        });
    }

    private void disableInputActions() {
        // Turns off the camera, file, video, audio and extra-panel inputs on the kit input bar;
        // inputs not listed here keep whatever state the kit gives them.
        InputLayout inputLayout = chatLayout.getInputLayout();
        inputLayout.disableCaptureAction(true);
        inputLayout.disableSendFileAction(true);
        inputLayout.disableVideoRecordAction(true);
        inputLayout.disableAudioInput(true);
        inputLayout.disableMoreInput(true);
    }
}
