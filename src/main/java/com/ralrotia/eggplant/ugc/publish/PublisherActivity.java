/*
 * Hosts the post-publishing screen: onCreate shows the layout and places a new PublishFragment in
 * its content container, and a back press goes first to BottomViewHelper, then to that fragment,
 * and reaches the default handling only when no fragment has been created.
 */
package com.ralrotia.eggplant.ugc.publish;

import android.os.Bundle;

import com.ralrotia.commonutils.KeyboardUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.room.bottomview.BottomViewHelper;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.route.DMRouteUri;

@DMRouteUri(host = "publish_post")
public class PublisherActivity extends ReportBaseActivity {

    private PublishFragment mPublishFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publisher);
        pageType = "post_publish";
        mPublishFragment = new PublishFragment();
        // commitAllowingStateLoss lets the transaction run even after the activity state was
        // saved, though then it is not restored with that state.
        getFragmentManager().beginTransaction().replace(R.id.fl_publish_content, mPublishFragment).commitAllowingStateLoss();
        KeyboardUtils.hideKeyboard(this, null);
    }

    @Override
    public void onBackPressed() {
        if (BottomViewHelper.handleBackPressed(this))
            return;

        if (mPublishFragment != null)
            mPublishFragment.onBackPressed();
        else
            super.onBackPressed();
    }
}
