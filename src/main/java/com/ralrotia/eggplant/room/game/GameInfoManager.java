/*
 * Holds the three tasks the wheel can land on: a song, an open question and a select question.
 * They are filled from the server by fetchInvestigations, whose reply is applied through
 * ThreadUtils.runOnUiThread, or restored by fromJsonString from a string made by toJsonString.
 * drawRandomIndex picks one of six wheel slots and getTask maps a slot to its task, with the six
 * slots repeating the three kinds in the order of getLotteryItems.
 */
package com.ralrotia.eggplant.room.game;

import android.util.Log;

import com.google.common.base.Strings;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.session.InvestigationApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import bellenor.FcgiInvestigation;

public class GameInfoManager {
    private InteractiveTask song;
    private InteractiveTask openQuestion;
    private InteractiveTask selectQuestion;

    /**
     * Last value from drawRandomIndex; it is public, so callers can read or set it directly.
     */
    public int randomIndex;


    public GameInfoManager() {

    }

    public InteractiveTask getSong() {
        return song;
    }

    public InteractiveTask getOpenQuestion() {
        return openQuestion;
    }

    public InteractiveTask getSelectQuestion() {
        return selectQuestion;
    }

    public int drawRandomIndex() {
        // Math.random() is in [0, 1), so this truncates to 0..5; 0.99 gives 5.
        randomIndex = (int) (Math.random() * 6);
        return randomIndex;
    }

    public String[] getLotteryItems() {
        String[] lotteryItems = {"唱一首歌", "快问快答", "三观测试", "唱一首歌", "快问快答", "三观测试"};
        return lotteryItems;
    }

    public InteractiveTask getTask(int index) {
        InteractiveTask task;

        // 0 and 3 are songs and 1 and 4 are open questions; any other index, including
        // out-of-range ones, gives the select question.
        if(index == 0 || index == 3) {
            //唱一首歌
            task = getSong();
        } else if (index == 1 || index == 4) {
            task = getOpenQuestion();
        } else {
            task = getSelectQuestion();
        }
        // Never null: a missing task becomes an empty InteractiveTask.
        return task != null ? task : new InteractiveTask();
    }

    public String toJsonString() {
        // Serializes only when all three tasks exist; otherwise it returns an empty string, which
        // fromJsonString ignores.
        if(song == null || openQuestion == null || selectQuestion == null) {
            return "";
        }

        String jsonSong = song.toJsonString();
        String jsonOpenQuestion = openQuestion.toJsonString();
        String jsonSelectQuestion = selectQuestion.toJsonString();

        JSONObject root;
        try {
            root = new JSONObject();
            // Each task goes in as a nested JSON string, not an object, and is read back with
            // getString.
            root.put("song",jsonSong);
            root.put("openQuestion",jsonOpenQuestion);
            root.put("selectQuestion",jsonSelectQuestion);

            return root.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void fromJsonString(String json) {
        // Null or empty input leaves the current tasks as they are.
        if(json == null || json.length() == 0) {
            return;
        }

        try {
            JSONObject root = new JSONObject(json);
            // All three keys are read before any field is set, so a missing key makes getString
            // throw and leaves every task unchanged.
            String jsonSong = root.getString("song");
            String jsonOpenQuestion = root.getString("openQuestion");
            String jsonSelectQuestion = root.getString("selectQuestion");

            // When the string is null or empty, the matching task is cleared to null.
            if(!Strings.isNullOrEmpty(jsonSong)) {
                song = new InteractiveTask(jsonSong);
            } else {
                song = null;
            }

            if(!Strings.isNullOrEmpty(jsonOpenQuestion)) {
                openQuestion = new InteractiveTask(jsonOpenQuestion);
            } else {
                openQuestion = null;
            }

            if(!Strings.isNullOrEmpty(jsonSelectQuestion)) {
                selectQuestion = new InteractiveTask(jsonSelectQuestion);
            } else {
                selectQuestion = null;
            }

        } catch (Exception e) {e.printStackTrace();}
    }

    public void fetchInvestigations() {
        List<FcgiInvestigation.EnumInvType> invTypeList = new ArrayList<>();
        invTypeList.add(FcgiInvestigation.EnumInvType.SONG);
        invTypeList.add(FcgiInvestigation.EnumInvType.OPENQUESTION);
        invTypeList.add(FcgiInvestigation.EnumInvType.QUICKQUESTION);
        InvestigationApi.queryQuestionList(invTypeList, new InvestigationApi.InvestigationCallback() {
            @Override
            public void onInfo(long iContext, List<FcgiInvestigation.InvestigationInfo> invs) {
                Log.i("GameInfoManager",invs.toString());
                ThreadUtils.runOnUiThread(() -> dispatchInfos(invs),0);
            }

            private void dispatchInfos(List<FcgiInvestigation.InvestigationInfo> infos) {
                // A later info of a type overwrites an earlier one, and types absent from the
                // reply keep their old task.
                for (FcgiInvestigation.InvestigationInfo info : infos) {
                    FcgiInvestigation.EnumInvType type = info.getInvType();
                    if(type == FcgiInvestigation.EnumInvType.SONG) {
                        song = new InteractiveTask(info);
                    } else if (type == FcgiInvestigation.EnumInvType.OPENQUESTION) {
                        openQuestion = new InteractiveTask(info);
                    }else if (type == FcgiInvestigation.EnumInvType.QUICKQUESTION) {
                        selectQuestion = new InteractiveTask(info);
                    }
                }
            }
        });
    }

}
