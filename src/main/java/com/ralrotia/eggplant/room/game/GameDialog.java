/*
 * Shows one InteractiveTask in a dialog: its prompt and title, then either up to four lettered
 * choices or an answer area that depends on the task type. show(callback) stores the callback
 * before showing. onCreate then finds the views, plays the entry animation and fills them through
 * updateUI, which asks the callback for answer text on song and chat tasks. The close button
 * dismisses the dialog and tells the callback through onClose.
 */
package com.ralrotia.eggplant.room.game;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.room.dialog.UIDialog;

import java.util.ArrayList;
import java.util.List;

public class GameDialog extends UIDialog implements View.OnClickListener {
    private TextView titleTextView;
    private TextView contentTextView;
    private Button closeButton;
    /**
     * Task shown by the dialog; set in the constructor and read in updateUI.
     */
    private InteractiveTask gameInfo;

    public interface GameDialogCallback {
        void onClose();
        /**
         * Receives true when the task's getWhoAnswer() is 0; the returned text fills the answer
         * row.
         */
        String getAnswerText(boolean left);
    }

    private GameDialogCallback callback;
    public GameDialog(Context context,InteractiveTask gameInfo) {
        super(context);
        this.gameInfo = gameInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleTextView = findViewById(R.id.game_title_text_view);
        contentTextView = findViewById(R.id.game_answer_text_view);
        closeButton = findViewById(R.id.game_dialog_close);

        Animation showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.game_dialog_show_animation);
        // Entry animation runs on the layout's container view.
        findViewById(R.id.dialog_container_view).startAnimation(showAnimation);

        closeButton.setOnClickListener(this);


        // Views are filled here, once they have been found; for non-choice tasks the callback has
        // to be set by this point.
        updateUI();
    }

    private void updateUI() {
        titleTextView.setText(gameInfo.getPrompt());
        contentTextView.setText(gameInfo.getTitle());

        if(gameInfo.getType() == InteractiveTask.QuestionType.SELECT_QUESTION) {
            //选择题
            findViewById(R.id.game_answer_view).setVisibility(View.GONE);
            findViewById(R.id.game_select_answer_view).setVisibility(View.VISIBLE);

            List<View> keyViews = new ArrayList<>();
            keyViews.add(findViewById(R.id.game_item_select_a));
            keyViews.add(findViewById(R.id.game_item_select_b));
            keyViews.add(findViewById(R.id.game_item_select_c));
            keyViews.add(findViewById(R.id.game_item_select_d));

            List<View> valueViews = new ArrayList<>();
            valueViews.add(findViewById(R.id.game_item_answer_a));
            valueViews.add(findViewById(R.id.game_item_answer_b));
            valueViews.add(findViewById(R.id.game_item_answer_c));
            valueViews.add(findViewById(R.id.game_item_answer_d));

            //选择题，最多显示四个选项
            List<InteractiveTask.TaskOption> options = gameInfo.getChoices();
            // The loop breaks after index 3, so at most four options are shown and it stays inside
            // the four-entry view lists. Slots beyond the option count keep the visibility the
            // layout gives them.
            for (int i = 0; i < options.size(); i++) {
                InteractiveTask.TaskOption option = options.get(i);
                TextView keyView = (TextView) keyViews.get(i);
                TextView valueView = (TextView) valueViews.get(i);
                // The key is shown with a full-width colon appended.
                keyView.setText(option.key + "：");
                keyView.setVisibility(View.VISIBLE);
                valueView.setText(option.value);
                valueView.setVisibility(View.VISIBLE);
             if(i == 3) {
                 break;
             }
            }

        } else {
            findViewById(R.id.game_select_answer_view).setVisibility(View.GONE);
            findViewById(R.id.game_answer_view).setVisibility(View.VISIBLE);

            if(gameInfo.getType() == InteractiveTask.QuestionType.SONG) {
             //原唱、翻唱
                TextView name1View = findViewById(R.id.game_item_name1);
                TextView content1View = findViewById(R.id.game_item_content1);
                TextView name2View = findViewById(R.id.game_item_name2);
                TextView content2View = findViewById(R.id.game_item_content2);

                // Looks up the task's choice stored under the 原唱 key.
                String yc = gameInfo.getChoice("原唱");
                // When yc is null or empty, the 原唱 row is hidden. The 翻唱 row is always shown.
                if(!Strings.isNullOrEmpty(yc)) {
                    name1View.setText("原唱");
                    content1View.setText(yc);
                } else {
                    name1View.setVisibility(View.GONE);
                    content1View.setVisibility(View.GONE);
                }

                name2View.setText("翻唱");
                name2View.setVisibility(View.VISIBLE);
                // getWhoAnswer() == 0 is passed as the callback's left flag.
                String ft = callback.getAnswerText(gameInfo.getWhoAnswer() == 0);
                content2View.setText(ft);
                content2View.setVisibility(View.VISIBLE);
            } else {
                //问答，let's chat
                TextView name2View = findViewById(R.id.game_item_name1);
                TextView content2View = findViewById(R.id.game_item_content1);
                name2View.setText("回答者");
                String ft = callback.getAnswerText(gameInfo.getWhoAnswer() == 0);
                content2View.setText(ft);
            }
        }
    }

    public void show(GameDialogCallback callback) {
        // Stored before super.show() because showing the dialog the first time runs onCreate and
        // updateUI, which read it.
        this.callback = callback;
        super.show();
    }
    @Override
    protected boolean isCancelTouchout() {
        return false;
    }

    @Override
    protected int getResId() {
        // Layout that supplies every view id looked up in onCreate and updateUI.
        return R.layout.layout_play_game_dialog;
    }

    @Override
    public void onClick(View view) {
        // Any click reaches this dismiss first; only a view with the close button's id also
        // triggers onClose. In this class the listener is set only on closeButton.
        dismiss();
        if(view.getId() == R.id.game_dialog_close) {
            if(callback != null) {
                callback.onClose();
            }
            dismiss();
        }
    }
}
