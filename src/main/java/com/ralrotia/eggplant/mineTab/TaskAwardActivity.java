/*
 * Hosts TaskAwardFragment in a routed activity and keeps a one-time flag in shared preferences
 * that records whether the task award entry has been clicked, announcing the click on the event
 * bus.
 */
package com.ralrotia.eggplant.mineTab;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.route.DMRouteUri;
import com.jeremyliao.liveeventbus.LiveEventBus;

@DMRouteUri(
        host = "taskAward"
)
public class TaskAwardActivity extends ReportBaseActivity {
    public static final String TASK_AWARD_CLICKED = "clicked";
    private TaskAwardFragment taskFragment;

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pageType = "task_incentive";
        this.setContentView(R.layout.activity_task_award);
        this.taskFragment = new TaskAwardFragment();
        // commitAllowingStateLoss lets the fragment be placed even after state was saved, at the
        // cost of not restoring that transaction.
        this.getFragmentManager().beginTransaction().replace(R.id.main, this.taskFragment).commitAllowingStateLoss();
        // Clears any full-screen flag so the status bar is shown.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static boolean hasShowRedDot() {
        // Returns the stored firstClick flag, which defaults to false; with no current activity it
        // returns true.
        return AppContextHolder.getCurrentActivity() != null ? AppContextHolder.getCurrentActivity().getSharedPreferences("firstTaskAwardClickSp", MODE_PRIVATE).getBoolean("firstClick", false) : true;
    }

    /**
     * Writes firstClick synchronously with commit, then posts false on the "clicked" key, the same
     * string as TASK_AWARD_CLICKED; with no current activity nothing happens.
     */
    public static void setRedDotShow() {
        if (AppContextHolder.getCurrentActivity() != null) {
            SharedPreferences.Editor editor = AppContextHolder.getCurrentActivity().getSharedPreferences("firstTaskAwardClickSp", MODE_PRIVATE).edit();
            editor.putBoolean("firstClick", true);
            editor.commit();
            LiveEventBus.get("clicked").post(false);
        }

    }
}
