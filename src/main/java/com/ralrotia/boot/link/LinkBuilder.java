package com.ralrotia.boot.link;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.ralrotia.account.AccountManager;
import com.ralrotia.eggplant.session.UserManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Addresses of the feedback page and of the log upload it asks for. The page asks for an upload
 * by loading an address that carries the upload address in its "upload_url" parameter.
 */
public class LinkBuilder {
    static final String FEEDBACK_PATH = "/qiezi_web/html/feedback.html";

    /**
     * The feedback page of the signed-in user, on the app's web host.
     */
    public static String buildFeedbackUrl(Context context) {
        return AccountManager.getInstance().getServerUrl() + FEEDBACK_PATH + "?uid=" + UserManager.getInstance().userId;
    }

    /**
     * The upload address carried by a page address, or "" when it carries none.
     */
    public static String extractUploadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String upload = Uri.parse(url).getQueryParameter("upload_url");
        return upload == null ? "" : upload;
    }

    /**
     * An upload address relative to the web host is made absolute; the uploader is named by uid.
     * An address that is not on the web host gives "".
     */
    public static String buildUploadUrl(String uploadUrl) {
        String serverUrl = AccountManager.getInstance().getServerUrl();
        String url = uploadUrl.startsWith("http") ? uploadUrl : serverUrl + uploadUrl;
        String host = Uri.parse(url).getHost();
        if (host == null || !host.equalsIgnoreCase(Uri.parse(serverUrl).getHost())) {
            return "";
        }
        return url + (url.contains("?") ? "&" : "?") + "uid=" + UserManager.getInstance().userId;
    }

    /**
     * A copy of the log beside it, so the upload reads a file that logging no longer writes to.
     * Returns the copy's path; when the copy fails there is no file there and the upload fails.
     */
    public static String createUploadCopy(File logFile) {
        File copy = new File(logFile.getParentFile(), logFile.getName() + ".upload");
        try {
            Files.copy(logFile.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            copy.delete();
        }
        return copy.getPath();
    }
}
