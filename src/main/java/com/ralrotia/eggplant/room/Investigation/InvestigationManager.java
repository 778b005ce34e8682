/*
 * Loads survey questions of a chosen kind from the server, decides from a stored timestamp whether
 * a survey may be shown, then shows the questions one dialog at a time and sends the answers.
 * loadQuestions turns server records into InvestigationItem lists. showQuestions stamps the shown
 * time and starts showNext, which advances the shared questionIndex until the list runs out or a
 * dialog is dismissed; both paths end in finishSurvey. recordAnswer buffers each choice, and
 * submitAnswers sends the buffer with the room and session values that setSession must set
 * beforehand.
 */
package com.ralrotia.eggplant.room.Investigation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.session.InvestigationApi;

import java.util.ArrayList;
import java.util.List;

import bellenor.FcgiInvestigation;

public class InvestigationManager {
    public enum QuestionType {
        GG,
        MM,
        GM
    }

    public interface LoadCallback {
        void onLoaded(List<InvestigationItem> items);
    }

    /**
     * GG and MM map to their own enum constants, and any other value, null included, maps to
     * HONENIANGQUESTION; the request always passes 3. The callback gets null rather than an empty
     * list when the server returns nothing, and results are dropped when loadCallback is null.
     */
    public void loadQuestions(QuestionType questionType, LoadCallback loadCallback) {
        FcgiInvestigation.EnumInvType type;

        if(questionType == QuestionType.GG) {
            type = FcgiInvestigation.EnumInvType.MALEQUESTION;
        } else if(questionType == QuestionType.MM) {
            type = FcgiInvestigation.EnumInvType.FAMLEQUESTION;
        } else {
            type = FcgiInvestigation.EnumInvType.HONENIANGQUESTION;
        }

        InvestigationApi.queryQuestionListByType(type, 3, new InvestigationApi.InvestigationCallback() {
            @Override
            public void onInfo(long requestId, List<FcgiInvestigation.InvestigationInfo> investigationInfoList) {
                if(loadCallback != null) {

                    if(investigationInfoList != null && investigationInfoList.size() > 0) {

                        List<InvestigationItem> infoList = new ArrayList<>();
                        for(FcgiInvestigation.InvestigationInfo info : investigationInfoList) {
                            InvestigationItem itemData = new InvestigationItem(info);
                            infoList.add(itemData);
                        }

                        loadCallback.onLoaded(infoList);

                    } else {
                        loadCallback.onLoaded(null);
                    }
                }
            }
        });
    }

    /**
     * With no stored value lastTime is 0, so a survey is due. For example, if the survey was last
     * shown 13 hours (46,800,000 ms) ago, it is due for GM but not for GG or MM. One timestamp key
     * is shared by every type.
     */
    public boolean isSurveyDue(QuestionType questionType) {
        Context context = AppContext.getContext();
        SharedPreferences preferences = context.getSharedPreferences("ROOM_STORE_KEY", Context.MODE_PRIVATE);
        long lastTime = preferences.getLong("ROOM_INVASTIGATION_TIME", 0);

        // 12 hours for GM, 2 days otherwise
        long timeCell;
        if(questionType == QuestionType.GM) {
            timeCell = 43200000L;
        } else {
            timeCell = 172800000L;
        }
        if(System.currentTimeMillis() - lastTime > timeCell) {
            return true;
        }

        return false;
    }

    public void saveLastShownTime() {
        Context context = AppContext.getContext();
        SharedPreferences.Editor editor = context.getSharedPreferences("ROOM_STORE_KEY", Context.MODE_PRIVATE).edit();
        editor.putLong("ROOM_INVASTIGATION_TIME", System.currentTimeMillis());
        // commit writes synchronously, so the time is stored before this method returns.
        editor.commit();
    }

    public long roomId;
    public int sceneId;
    public long sessionId;
    public int sourceType;
    /**
     * These values stay zero until this is called, and submitAnswers sends nothing unless roomId
     * and sessionId are both positive.
     */
    public void setSession(long sessId, int scene, long session, int sourceType) {
        this.roomId = sessId;
        this.sceneId = scene;
        this.sessionId = session;
        this.sourceType = sourceType;
    }

    private InvestigationDialog dialog;
    /**
     * questionIndex is shared by showNext and showQuestion across one run and is reset to 0 only
     * by finishSurvey.
     */
    private int questionIndex = 0;
    public void showQuestions(Activity activity, List<InvestigationItem> questions, RoomMember selected) {
        if(null == questions) {
            return;
        }

        if(questions.size() <= 0) {
            return;
        }

        if(this.dialog != null) {
            dialog.dismiss();
        }

        // The time is saved when the run starts, so a survey counts as shown even if the user
        // abandons it after the first question.
        saveLastShownTime();

        showNext(activity, questions, selected);
    }

    private void showNext(Activity activity, List<InvestigationItem> questions, RoomMember selected) {
        if(questionIndex >= questions.size()) {

            finishSurvey(activity);

        } else {

            // The first question appears at once, and later ones wait 250 ms after the previous
            // dialog is closed.
            ThreadUtils.runOnUiThreadDelayed(() -> showQuestion(questions, activity, selected), questionIndex == 0 ? 0 : 250);
        }
    }

    private void showQuestion(List<InvestigationItem> questions, Activity activity, RoomMember selected) {
        // The post-increment reads the current question and then advances. With 3 questions,
        // indexes 0, 1 and 2 are shown, and at index 3 showNext finishes the survey.
        InvestigationItem itemData = questions.get(questionIndex ++);

        // selected and its userInfo must be non-null.
        dialog = new InvestigationDialog(activity, itemData, selected.userInfo.nickName, selected.userInfo.iconUrl);

        dialog.show(new InvestigationDialog.InvestigationCallback() {
            @Override
            public void onChoiceSelected(InvestigationItem selectDataItem, int selectIndex) {
                dialog.selfCallDismiss();

                recordAnswer(selectDataItem, selectIndex);

                showNext(activity, questions, selected);
            }

            @Override
            public void onDismissed() {
                // Dismissing a dialog ends the survey early, and the answers given so far are
                // still submitted.
                finishSurvey(activity);
            }
        });
    }

    private void finishSurvey(Activity activity) {
        // The thank-you toast is skipped when the activity is gone or destroyed.
        if(activity != null && !activity.isDestroyed()) {
            ToastMessage toastMessage = new ToastMessage(activity, "谢谢你的反馈！您的意见非常重要！");
            toastMessage.show();
        }

        questionIndex = 0;

        submitAnswers();
    }

    private List<FcgiInvestigation.AnswerInfo> answers;
    /**
     * The buffer is created on first use. index must be a valid position in the item's choices;
     * the chosen value is stored with the question id and the current time.
     */
    public void recordAnswer(InvestigationItem questionInfo, int index) {
        if(null == answers) {
            answers = new ArrayList<>();
        }

        FcgiInvestigation.AnswerInfo.Builder builder = FcgiInvestigation.AnswerInfo.newBuilder();
        builder.setInvInfoId(questionInfo.getId());
        builder.setAnswerDetail(questionInfo.getChoices().get(index));
        builder.setTimestamp(System.currentTimeMillis());

        FcgiInvestigation.AnswerInfo answer = builder.build();
        answers.add(answer);
    }

    public void submitAnswers() {
        if(answers != null && answers.size() > 0) {
            if(roomId > 0 && sessionId > 0) {
                InvestigationApi.submitAnswers(roomId, sceneId, sessionId, sourceType, answers, new InvestigationApi.AnswerCallback() {
                    @Override
                    public void onAnswered(int status) {
                    }
                });
                // The buffer is cleared right after the request starts, so the next run begins
                // empty. When either id is not positive, the answers stay and are sent together
                // with the next run's answers.
                answers = null;
            }
        }
    }
}
