/*
 * Holds one survey question built from a server InvestigationInfo: its id, title and description,
 * plus its choices, which arrive as a JSON array string and are parsed once in the constructor.
 */
package com.ralrotia.eggplant.room.Investigation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import bellenor.FcgiInvestigation;

public class InvestigationItem {
    private String id;
    private String title;
    private String desc;
    private String choices;
    private JSONArray choicesArray;

    public InvestigationItem(FcgiInvestigation.InvestigationInfo investigationInfo) {
        id = investigationInfo.getID();
        title = investigationInfo.getTitle();
        desc = investigationInfo.getInvDesc();
        choices = investigationInfo.getChoices();

        // If parsing fails, choicesArray stays null; getChoices then fails inside its own try
        // block and returns an empty list.
        try {
            choicesArray = new JSONArray(choices);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Builds a new list on each call and converts each array element with toString, so entries
     * that are not strings appear as their text.
     */
    public List<String> getChoices() {
        List<String> choiceStrings = new ArrayList<>();

        try {
            int count = choicesArray.length();
            for(int i = 0; i < count; i ++) {
                choiceStrings.add(choicesArray.get(i).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return choiceStrings;
    }
}
