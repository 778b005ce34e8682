/*
 * Chat tab fragment that hosts a MainTalkListView built in code and passes the shared show/hide
 * reporting hooks on to it after the page tracking done in ReportingFragment. The hosting context
 * must implement ChatInteractionListener, or attaching throws a RuntimeException.
 */
package com.ralrotia.eggplant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotia.eggplant.im.MainTalkListView;

public class ChatFragment extends ReportingFragment {

    private ChatInteractionListener interactionListener;
    private String firstArg;
    private String secondArg;
    private MainTalkListView talkListView = null;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Arguments are optional; without them firstArg and secondArg stay null.
        if(this.getArguments() != null) {
            this.firstArg = this.getArguments().getString("param1");
            this.secondArg = this.getArguments().getString("param2");
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.talkListView = new MainTalkListView(this.getActivity());
        return this.talkListView;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof ChatFragment.ChatInteractionListener) {
            this.interactionListener = (ChatFragment.ChatInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void reportShown() {
        super.reportShown();
        // talkListView is set only in onCreateView, so show/hide calls that arrive earlier do just
        // the page tracking.
        if (this.talkListView == null)
            return;
        this.talkListView.onShow();
    }

    @Override
    public void reportHidden() {
        super.reportHidden();
        if (this.talkListView == null)
            return;
        this.talkListView.onHide();
    }

    public void onDetach() {
        super.onDetach();
        this.interactionListener = null;
    }

    /**
     * Needs onCreateView to have run first, because talkListView is null until then.
     */
    public void refreshData() {
        this.talkListView.refreshData();
    }

    public interface ChatInteractionListener {
    }
}
