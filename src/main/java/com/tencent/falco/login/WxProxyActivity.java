/*
 * Stands in for WeChat when the placeholder app ID is configured. It launches an external helper
 * tool through a custom-scheme view intent. When the tool returns, it rebroadcasts the tool's
 * result intent within this app, so WxLogin's receiver handles it like a real authorization. If
 * the tool is missing, a non-cancelable dialog shows its download link, and the activity closes
 * only when its cancel view is tapped.
 */
package com.tencent.falco.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class WxProxyActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LoginToolInstaller installer = new LoginToolInstaller( getApplicationContext() );
        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("falco.tool.wx://"));
        try {
            if (installer.isToolInstalled("net.sourceforge.simcpux")) {
                // 1988 is the request code that onActivityResult matches.
                startActivityForResult(intent, 1988);
            } else {
                final AlertDialog dialog = new AlertDialog.Builder( this ).create();
                View dialogView = View.inflate( this, R.layout.dialog, null );
                dialog.setCancelable( false );
                dialog.setView( dialogView );
                ((TextView) dialogView.findViewById( R.id.tip )).setText( "WX_DEMO_APP_ID是demo用的AppID，点击链接，用浏览器下载、安装辅助工具");
                ((TextView) dialogView.findViewById( R.id.url )).setText( "http://download.example/tools/wx-login.apk");
                dialogView.findViewById(R.id.cancel).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                } );
                dialog.show();
            }
        }catch (Exception e){
            Toast.makeText( getApplicationContext(), "登录失败！" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned intent is resent as it is, so it reaches WxLogin's receiver only if it
        // carries that receiver's action. setPackage keeps it inside this app. The activity
        // finishes whether or not data came back.
        if( requestCode == 1988 && data != null){
            data.setPackage( getPackageName() );
            sendBroadcast( data );
        }
        finish();
    }
}
