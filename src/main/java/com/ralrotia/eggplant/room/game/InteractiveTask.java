/*
 * Holds one interactive task for a room game (a song to sing, an open question or a
 * multiple-choice question) with its title, id, a choice map kept as raw JSON text and in parsed
 * form, and which guest must answer. A task is built from a fixed sample song, from an
 * investigation record, or from the JSON that toJsonString writes, so tasks can travel as strings
 * and be rebuilt. getPrompt picks the instruction text from the type and whoAnswer, and getChoice
 * and getChoices read the parsed map.
 */
package com.ralrotia.eggplant.room.game;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import bellenor.FcgiInvestigation;

/**
 * 神曲/问答 数据
 */
public class InteractiveTask {
    /**
     * Serialized by ordinal and read back by index, so reordering or inserting constants changes
     * what existing JSON decodes to.
     */
    public enum QuestionType {
        SONG, // 神曲
        QUESTION, //问答
        SELECT_QUESTION //选择题
    }

    private QuestionType type;
    private String title;
    private String id;
    private String choiceJson;
    /**
     * Parsed form of choiceJson used for lookups; stays null if parsing failed.
     */
    private JSONObject choiceObject;
    /**
     * 0 selects the male guest in getPrompt, any other value the female guest.
     */
    private int whoAnswer;

    public InteractiveTask() {
        this.type = QuestionType.SONG;
        this.title = "《十年》";
        this.id = "";
        this.choiceJson = "{\"原唱\": \"陈奕迅\"}";
        // Math.random() lies in [0,1), so doubling and truncating gives 0 or 1; e.g. 0.73 becomes
        // 1.46 and then 1.
        this.whoAnswer = (int) (Math.random() * 2);
        try {
            choiceObject = new JSONObject(choiceJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public InteractiveTask(FcgiInvestigation.InvestigationInfo info) {
        this.id = info.getID();
        this.title = info.getTitle();
        this.choiceJson = info.getChoices();
        this.whoAnswer = (int) (Math.random() * 2);
        try {
            choiceObject = new JSONObject(choiceJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any other investigation type leaves type null, so getPrompt gives the both-guests text
        // and toJsonString omits "type".
        FcgiInvestigation.EnumInvType enumInvType = info.getInvType();
        if (enumInvType == FcgiInvestigation.EnumInvType.SONG) {
            this.type = QuestionType.SONG;
        } else if (enumInvType == FcgiInvestigation.EnumInvType.OPENQUESTION) {
            this.type = QuestionType.QUESTION;
        } else if (enumInvType == FcgiInvestigation.EnumInvType.QUICKQUESTION) {
            this.type = QuestionType.SELECT_QUESTION;
        }
    }

    /**
     * Fields are assigned in order, so a missing or bad key keeps the earlier values; e.g. JSON
     * without "type" yields a parsed choice map but a null type.
     */
    public InteractiveTask(String taskJSONStr) {
        try {
            JSONObject taskJSONObj = new JSONObject(taskJSONStr);
            this.id = taskJSONObj.getString("id");
            this.title = taskJSONObj.getString("question");
            this.choiceJson = taskJSONObj.getString("choiceJsonStr");
            this.whoAnswer = taskJSONObj.getInt("whoAnswer");
            this.choiceObject = new JSONObject(this.choiceJson);
            int typeInt = taskJSONObj.getInt("type");
            this.type = QuestionType.values()[typeInt];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getChoice(String key) {
        // Returns the empty string when the map failed to parse, the key is null, or the key is
        // absent or not a string.
        String value = "";
        if (choiceObject != null && key != null) {
            try {
                value = choiceObject.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    // 选项
    public class TaskOption {
        String key;
        String value;

        public TaskOption(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * If choiceObject is null, keys() throws and is caught, so an empty list comes back; a failure
     * partway returns the options gathered so far.
     */
    public List<TaskOption> getChoices() {
        List<TaskOption> list = new ArrayList<>();
        try {
            Iterator<String> iter = choiceObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = choiceObject.getString(key);
                list.add(new TaskOption(key, value));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    public int getWhoAnswer() {
        return whoAnswer;
    }

    public QuestionType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * With whoAnswer 0, SONG asks the male guest to sing and QUESTION asks him to answer; with 1
     * both go to the female guest.
     */
    public String getPrompt() {
        String prompt = "互动任务：请双方快速回答以下问题";
        if(type == null) {
            return prompt;
        }
        switch (type) {
            case SONG: {
                    if (whoAnswer == 0) {
                        prompt = "互动任务：请男嘉宾为女嘉宾唱一首歌";
                    } else {
                        prompt = "互动任务：请女嘉宾为男嘉宾唱一首歌";
                    }
                }
                break;
            case QUESTION: {
                    if (whoAnswer == 0) {
                        prompt = "互动任务：请男嘉宾快速回答以下问题";
                    } else {
                        prompt = "互动任务：请女嘉宾快速回答以下问题";
                    }
            }
                break;
            case SELECT_QUESTION:
            {
                prompt = "互动任务：请双方快速回答以下问题";
            }
                break;
            default:
                prompt = "";
                break;
        }
        return prompt;
    }

    public String toJsonString() {
        String taskJSONStr = "";
        try {
            JSONObject taskJSONObj = new JSONObject();
            taskJSONObj.put("id", id);
            // Keys match those the string constructor reads, with the title stored under
            // "question".
            if (type != null) taskJSONObj.put("type", type.ordinal());
            taskJSONObj.put("question", title);
            taskJSONObj.put("whoAnswer", whoAnswer);
            taskJSONObj.put("choiceJsonStr", choiceJson);
            taskJSONStr = taskJSONObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskJSONStr;
    }
}
