package com.ralrotia.eggplant.mineTab;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.NavigationBar;

/**
 * The task award page. Opening it is the first click that clears the red dot of the entry.
 */
public class TaskAwardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_task_award, container, false);
        NavigationBar navBar = root.findViewById(R.id.task_award_nav_bar);
        navBar.setTitle("任务奖励").setOnBackClickListener(v -> getActivity().finish());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TaskAwardActivity.hasShowRedDot()) {
            TaskAwardActivity.setRedDotShow();
        }
    }
}
