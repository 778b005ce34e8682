/*
 * Hosts the default share dialog. It reads the ShareEntity passed under "data", hands it to a
 * ShareDialogFragment and shows it, and it finishes when the backdrop is tapped. It also reroutes
 * several Context calls: getApplicationContext returns the activity itself, component callbacks
 * and plain startActivity go to the real application context, and activity results are forwarded
 * to whichever channel the fragment last stored.
 */
package com.tencent.falco.share;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.tencent.falco.base.IShareService;

public class ShareAssistActivity extends FragmentActivity {

    Context context;
    PackageManager packageManager;
    ShareDialogFragment fragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_layout);
        IShareService.ShareEntity entity = (IShareService.ShareEntity)getIntent().getSerializableExtra("data");
        fragment = new ShareDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data",entity);
        fragment.setArguments(bundle);
        // getFragmentManager is the platform manager, which matches ShareDialogFragment's
        // android.app.DialogFragment base.
        fragment.show(getFragmentManager(),"share");
        findViewById(R.id.share_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // share is set only by the QQ and QZone buttons. For the other buttons, or before any tap,
        // it stays null and the result is dropped.
        if (fragment.share != null) {
            fragment.share.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public PackageManager getPackageManager() {
        if (packageManager == null){
            packageManager = new PackageManagerWrapper(super.getPackageManager());
        }
        return packageManager;
    }

    /**
     * 注册组件监听
     */
    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        // Goes through super because this class's getApplicationContext returns the activity
        // itself, and calling it here would loop back into this method.
        super.getApplicationContext().registerComponentCallbacks(callback);
    }
    /**
     * 取消注册
     */
    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        super.getApplicationContext().unregisterComponentCallbacks(callback);
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Clears only NEW_TASK and keeps every other flag, so the launched activity stays in this
        // task and its result comes back to onActivityResult.
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent) {
        // setFlags replaces any existing flags with NEW_TASK alone, which a launch from the
        // application context requires.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.getApplicationContext().startActivity(intent);
    }
}
