/*
 * A singleton that converts a list of key/value params into a map and passes it to ReportSender;
 * the static report passes a map through unchanged.
 */
package com.ralrotia.report;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上报行为数据
 */
public class EventReporter {
	/**
	 * 获取EventReporter唯一实例（单件模式）
	 * @return EventReporter对象
	 */
	public static final EventReporter getInstance() {
		return EventReporterHolder.instance;
	}
	public static class EventParam {
		public String key;
		public String value;

		public EventParam(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	private static class EventReporterHolder {
		private static final EventReporter instance = new EventReporter();
	}

	private EventReporter() {
	}

	/**
	 * 上报行为数据; the map may be null.
	 */
	public static void report(String event, Map<String, String> paramMap) {
		ReportSender.send(event, paramMap);
	}

	/**
	 * 上报行为数据
	 * @param event         事件
	 * @param eventParams   行为数据
	 */
	public void reportEvent(String event, List<? extends EventParam> eventParams) {
		if (TextUtils.isEmpty(event)) return;

		// A null or empty list sends nothing at all, so an event needs at least one param to be
		// reported.
		if (eventParams != null && eventParams.size() > 0) {
			Map<String, String> paramMap = new HashMap<String, String>();
			for (EventParam param : eventParams) {
				// Pairs with a null key or value are dropped, and a repeated key keeps its last
				// value: ("a","1"), ("b",null), ("a","2") give {a=2}.
				if (param.key != null && param.value != null) {
					paramMap.put(param.key, param.value);
				}
			}
			ReportSender.send(event, paramMap);
		}
	}

}
