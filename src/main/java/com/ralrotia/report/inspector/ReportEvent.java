/*
 * Holds one reported event: a category, a name, a raw parameter map and the moment the object was
 * created. Its text form pairs the name with the parameters rendered as JSON.
 */
package com.ralrotia.report.inspector;

import android.support.annotation.NonNull;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class ReportEvent {
    public String category;
    public String name;
    public Date timestamp;
    public Map params;

    /**
     * Category defaults to "Event".
     */
    public ReportEvent(String name, Map params) {
        this("Event", name, params);
    }

    public ReportEvent(String category, String name, Map params) {
        this.category = category;
        this.name = name;
        this.params = params;
        this.timestamp = new Date();
    }

    @NonNull
    @Override
    public String toString() {
        String content = "{}";
        if (params != null) {
            content = new JSONObject(params).toString();
        }
        // Example: name "open" with params {id=1} gives (open={"id":1}), and null params give
        // (open={}).
        return String.format("(%s=%s)", this.name, content);
    }
}
