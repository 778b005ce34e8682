/*
 * Lets the user type a text-only post and publish it through UgcPostApi.publishPost, then closes
 * the hosting activity. The publishing flag is shared between publish and its callback, so only
 * one request is in flight at a time. The back button, whether from the navigation bar or
 * forwarded by the host, closes at once on empty text and otherwise asks before discarding what
 * was typed.
 */
package com.ralrotia.eggplant.ugc.publish;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.utils.ToastUtils;

import java.util.ArrayList;

/**
 * Writes a post and publishes it; a published post is announced on "event_person_page_post" as
 * (true, post id), the way a deletion is announced as (false, post).
 */
public class PublishFragment extends Fragment {
    private EditText textView;
    /**
     * True from the moment a request is sent until its callback runs, on success or failure;
     * publish ignores taps while it is set.
     */
    private boolean publishing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_publish, container, false);
        NavigationBar navBar = root.findViewById(R.id.publish_nav_bar);
        navBar.setTitle("发布动态").setOnBackClickListener(v -> onBackPressed());
        textView = root.findViewById(R.id.publish_text);
        root.findViewById(R.id.publish_button).setOnClickListener(v -> publish());
        return root;
    }

    private void publish() {
        // Trimmed so that text made only of spaces or line breaks counts as empty and is not sent.
        String text = textView.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            ToastUtils.show(getActivity(), "说点什么吧");
            return;
        }
        // Checked after the empty-text check, so an empty tap still shows the hint even while a
        // request is running.
        if (publishing) {
            return;
        }
        publishing = true;
        UgcPostApi.publishPost(text, new ArrayList<>(), (postId, error) -> {
            // Cleared before looking at the result, so a failed attempt can be retried with the
            // same text.
            publishing = false;
            if (error != null) {
                ToastUtils.show(getActivity(), "发布失败，请重试");
                return;
            }
            ToastUtils.show(getActivity(), "发布成功");
            // Sent before the activity finishes, carrying the id the server returned for the new
            // post.
            LiveEventBus.get("event_person_page_post").post(new Pair<>(true, postId));
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
    }

    /**
     * Leaves at once when nothing was written, else asks before dropping the text.
     */
    public void onBackPressed() {
        // textView is null before onCreateView has run, and that case is handled like empty text,
        // closing at once.
        if (textView == null || TextUtils.isEmpty(textView.getText().toString().trim())) {
            getActivity().finish();
            return;
        }
        new ConfirmDialog(getActivity(), "放弃编辑的内容？", null, "取消", "放弃").show(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                getActivity().finish();
            }
        });
    }
}
