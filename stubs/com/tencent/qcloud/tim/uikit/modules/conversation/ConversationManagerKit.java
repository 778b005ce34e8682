// Stand-in for the Tencent IM UI kit (TUIKit, com.tencent.qcloud.tim.uikit), which no registry serves:
// the conversation list's manager, of which the app uses the unread watcher.
package com.tencent.qcloud.tim.uikit.modules.conversation;

public class ConversationManagerKit {

    public interface MessageUnreadWatcher {
        void updateUnread(int count);
    }
}
