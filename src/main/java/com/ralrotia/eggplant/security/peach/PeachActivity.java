/*
 * Shows a fragment screen for a peach info item. showPeachActivity puts the info into an intent
 * extra and starts this activity from the application context, and onCreate hands every extra to a
 * new PeachFragment placed in the content container.
 */
package com.ralrotia.eggplant.security.peach;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.report.ReportBaseActivity;

public class PeachActivity extends ReportBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peach);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle bundle = getIntent().getExtras();
        // Without extras no fragment is added, so the screen stays on the bare layout.
        if (bundle == null)
        {
            return;
        }

        pageType ="peach";

        PeachFragment fragment = new PeachFragment();
        fragment.setArguments(bundle);

        // commitAllowingStateLoss lets the replace go through even after the activity's state has
        // been saved.
        getFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
    }

    public static void showPeachActivity(PeachInfo info)
    {
        if (info == null)
        {
            return;
        }

        Intent intent = new Intent(AppContextHolder.getAppContext(), PeachActivity.class);
        intent.putExtra("peach_info", info);
        // NEW_TASK is required because the start comes from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContextHolder.getAppContext().startActivity(intent);
    }

    @Override
    public boolean useNoTitleActionBar()
    {
        return true;
    }
}
