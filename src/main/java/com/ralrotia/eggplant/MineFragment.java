/*
 * Profile tab fragment that inflates fragment_user and, on the shared reporting hooks, has its
 * MyTabContentView load relation data when shown and refresh when hidden. The hosting context must
 * implement MineInteractionListener, or onAttach throws a RuntimeException.
 */
package com.ralrotia.eggplant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotia.eggplant.mineTab.MyTabContentView;

public class MineFragment extends ReportingFragment {

    private MineInteractionListener listener;
    private String firstArg;
    private String secondArg;
    private MyTabContentView tabContentView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them firstArg and secondArg stay null.
        if(this.getArguments() != null) {
            firstArg = this.getArguments().getString("param1");
            secondArg = this.getArguments().getString("param2");
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user, container, false);
        tabContentView = rootView.findViewById(R.id.my_tab_content_view);
        return rootView;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof MineFragment.MineInteractionListener) {
            this.listener = (MineFragment.MineInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void reportShown() {
        super.reportShown();
        // tabContentView is null until onCreateView has run; show/hide calls before then do only
        // the page tracking in ReportingFragment.
        if (tabContentView != null) {
            tabContentView.loadRelationData();
        }
    }

    @Override
    public void reportHidden() {
        super.reportHidden();
        if (tabContentView != null) {
            tabContentView.refresh();
        }
    }

    public interface MineInteractionListener {

    }
}
