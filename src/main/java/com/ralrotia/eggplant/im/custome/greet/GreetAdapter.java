/*
 * Keeps its own copy of the conversation items, replaced as a whole by setData, and builds every
 * row as a full-width MainTalkGreetView with a single view type. Binding fills the row through
 * bind and sets a fresh click listener that forwards the bound item. The listener field is read at
 * tap time, so setting it after binding still works.
 */
package com.ralrotia.eggplant.im.custome.greet;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.ralrotia.eggplant.im.ConversationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the greeting list, one MainTalkGreetView each; a tap hands the row's item to the
 * listener.
 */
public class GreetAdapter extends RecyclerView.Adapter<GreetAdapter.GreetHolder> {

    public interface GreetClickListener {
        void onItemClick(ConversationItem item);
    }

    private final Context context;
    private final List<ConversationItem> items = new ArrayList<>();
    private GreetClickListener greetClickListener;

    public GreetAdapter(Context context) {
        this.context = context;
    }

    public void setGreetClickListener(GreetClickListener listener) {
        greetClickListener = listener;
    }

    /**
     * null leaves the list empty.
     */
    public void setData(List<ConversationItem> data) {
        items.clear();
        if (data != null) {
            // Copied into the adapter's list, so later edits to the caller's list do not show
            // until setData is called again.
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public GreetHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MainTalkGreetView view = new MainTalkGreetView(context);
        // Set here so the row fills the list's width and wraps its content's height.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GreetHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GreetHolder holder, int position) {
        ConversationItem item = items.get(position);
        ((MainTalkGreetView) holder.itemView).bind(item);
        // Reset on every bind, so a recycled view reports its current item, not the one it showed
        // before.
        holder.itemView.setOnClickListener(v -> {
            if (greetClickListener != null) {
                greetClickListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class GreetHolder extends RecyclerView.ViewHolder {
        GreetHolder(MainTalkGreetView view) {
            super(view);
        }
    }
}
