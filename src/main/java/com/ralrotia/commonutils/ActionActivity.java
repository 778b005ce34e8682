package com.ralrotia.commonutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Transparent screen that starts the action of {@link ActivityResultDispatcher#startAction} for a
 * result and hands the result back to it.
 */
public class ActionActivity extends Activity {
    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getIntent().getIntExtra("KEY_REQUEST_CODE_NAME", 0);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(getIntent().getStringExtra("KEY_ACTION")), requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultDispatcher.dispatchResult(requestCode, resultCode, data);
        finish();
    }
}
