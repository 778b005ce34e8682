/*
 * Connects the app to an external logging SDK and reports the outcome of log uploads to the user.
 * onLoad must run before init or upLoadUseCaseLog, because both read the application context,
 * package name and version name from the FalcoContext that onLoad stores. init sets up the SDK.
 * upLoadUseCaseLog sends the collected logs and shows a toast for success, failure or an error.
 */
package com.tencent.falco.usecaselog;

import android.util.Log;
import android.widget.Toast;

import com.tencent.falco.base.ICustomLogAppender;
import com.tencent.falco.base.IUseCaseLogService;
import com.tencent.falco.base.context.FalcoContext;
import com.tencent.mtt.log.access.LogSdkExt;
import com.tencent.mtt.log.access.Logs;
import com.tencent.mtt.log.access.UploadCallback;

public class UseCaseLogService implements IUseCaseLogService {
    private FalcoContext context;
    /**
     * Created once with the service and final, so every getICustomLogAppender call returns the
     * same instance.
     */
    private final ICustomLogAppender appender = new CustomAppender();

    @Override
    public void onLoad(FalcoContext context) {
        this.context = context;
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void init(final String channelValue) {
        // SDK setup failures are logged and swallowed, so init never throws to its caller.
        try {
            LogSdkExt.enableSdkLog(false);
            // If onLoad has not run, context is null here and the resulting NullPointerException
            // is caught by the block below.
            Logs.init(context.getApplicationContext(), context.getApplicationContext().getPackageName(),
                    context.getAppEnvironment().getAppVersionName(), channelValue);
            Logs.postInit();
        } catch (Exception e) {
            Log.e("UseCaseLogService", "Log SDK init failed", e);
        }

    }

    @Override
    public void upLoadUseCaseLog() {
        try {
            Logs.upload(null, new UploadCallback() {
                @Override
                public void onResult(int resultCode, String resultMessage) {
                    // result code 2 means the upload succeeded
                    if (resultCode == 2) {
                        Toast.makeText(context.getApplicationContext(), "埋点日志上传成功", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Any code other than 2 shows the failure toast, which includes both the code
                    // and the SDK message.
                    Toast.makeText(context.getApplicationContext(), "埋点日志上传失败，resultCode " + resultCode + " resultMessage " + resultMessage, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously by the upload call reach here; failures
            // reported through the callback are handled above.
            Toast.makeText(context.getApplicationContext(), "埋点日志上传发生错误", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public ICustomLogAppender getICustomLogAppender() {
        return appender;
    }
}
