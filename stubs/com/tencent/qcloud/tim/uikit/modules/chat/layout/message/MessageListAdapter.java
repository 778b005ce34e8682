// Stand-in for the Tencent IM UI kit (TUIKit, com.tencent.qcloud.tim.uikit), which no registry serves:
// shows a ChatProvider's messages, one row (layout message_adapter_item_content) each.
package com.tencent.qcloud.tim.uikit.modules.chat.layout.message;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotia.eggplant.R;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatProvider;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.holder.MessageCustomHolder;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.holder.MessageEmptyHolder;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.holder.MessageTextHolder;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;

public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ChatProvider provider;
    private MessageLayout.OnItemClickListener onItemClickListener;
    private MessageLayout layout;

    public void setDataSource(ChatProvider provider) {
        this.provider = provider;
        if (provider != null) {
            provider.setAdapter(this);
        }
        onDataSourceChanged(true);
    }

    public void onDataSourceChanged(boolean toEnd) {
        notifyDataSetChanged();
        if (toEnd && layout != null) {
            layout.scrollToEnd();
        }
    }

    public MessageInfo getItem(int position) {
        if (provider == null || position < 0 || position >= provider.getDataSource().size()) {
            return null;
        }
        return provider.getDataSource().get(position);
    }

    @Override
    public int getItemCount() {
        return provider == null ? 0 : provider.getDataSource().size();
    }

    @Override
    public int getItemViewType(int position) {
        MessageInfo info = getItem(position);
        return info == null ? MessageInfo.MSG_TYPE_TEXT : info.getMsgType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_adapter_item_content, parent, false);
        // Only custom and text rows are built here, and every other type gets a text row; the kit
        // builds a holder for each message type, such as image, sound, video and file.
        MessageEmptyHolder holder = viewType == MessageInfo.MSG_TYPE_CUSTOM ? new MessageCustomHolder(view) : new MessageTextHolder(view);
        holder.setAdapter(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MessageInfo info = getItem(position);
        if (info != null && holder instanceof MessageEmptyHolder) {
            ((MessageEmptyHolder) holder).layoutViews(info, position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView instanceof MessageLayout) {
            layout = (MessageLayout) recyclerView;
        }
    }

    public void setOnItemClickListener(MessageLayout.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public MessageLayout.OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }
}
