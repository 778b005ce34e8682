// Stand-in for the Tencent IM UI kit (TUIKit, com.tencent.qcloud.tim.uikit), which no registry serves:
// the messages of the open chat, in order, shown by a MessageListAdapter.
package com.tencent.qcloud.tim.uikit.modules.chat.base;

import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.MessageListAdapter;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;

import java.util.ArrayList;
import java.util.List;

public class ChatProvider {
    private final List<MessageInfo> dataSource = new ArrayList<>();
    private MessageListAdapter adapter;

    public List<MessageInfo> getDataSource() {
        return dataSource;
    }

    public void setAdapter(MessageListAdapter adapter) {
        this.adapter = adapter;
    }

    /** Adds at the end, or at the start for older messages. */
    public void addMessageList(List<MessageInfo> infos, boolean front) {
        dataSource.addAll(front ? 0 : dataSource.size(), infos);
        changed(!front);
    }

    public void addMessageInfo(MessageInfo info) {
        dataSource.add(info);
        changed(true);
    }

    public void updateMessageInfo(MessageInfo info) {
        changed(false);
    }

    private void changed(boolean toEnd) {
        if (adapter != null) {
            adapter.onDataSourceChanged(toEnd);
        }
    }
}
