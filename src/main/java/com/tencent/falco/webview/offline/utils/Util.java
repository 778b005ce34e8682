/*
 * General helpers used by the offline package code and its callers. They cover an MD5 hex digest,
 * reading a stream into text, recursive and single-file deletion, file moves, escaping text as a
 * JavaScript string literal, host-suffix extraction, full-width to half-width conversion, error
 * message formatting, and a system property probe. readFile, deleteDirectory and deleteFile are
 * the ones the offline utilities call. Each method is static and keeps no state between calls.
 */
package com.tencent.falco.webview.offline.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.tencent.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
    /**
     * 数据加密
     */
    public static String encrypt(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashes the platform-default encoding of str. A null str throws a
            // NullPointerException, which the catch here does not handle. If MD5 is unavailable,
            // the input itself is returned unchanged.
            md.update(str.getBytes());
            byte[] bMD5Data = md.digest();

            if (bMD5Data != null) {
                StringBuilder strDel = new StringBuilder();
                int nTemp;
                for (byte aBMD5Data : bMD5Data) {
                    // The shift acts on the sign-extended int, so a negative byte gives extra high
                    // bits, but hexDigit keeps only the low four bits. Example: byte 0xAB yields
                    // 'a' from this line and 'b' from the next, giving 32 lowercase hex characters
                    // in all.
                    nTemp = aBMD5Data >>> 4;
                    strDel.append(hexDigit(nTemp));
                    nTemp = aBMD5Data;
                    strDel.append(hexDigit(nTemp));
                }
                return strDel.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * 16进制
     */
    private static char hexDigit(int x) {
        // Maps the low nibble to a lowercase hex digit. Example: 11 gives ';', which is past '9',
        // so it becomes 11 - 10 + 'a' = 'b'.
        char c = (char) ((x & 0xf) + '0');
        if (c > '9') {
            c = (char) ((x & 0xf) - 10 + 'a');
        }
        return c;
    }

    public interface IDialogCallback {
        void onCallback();
    }

    public static void showDebugAlert(final Activity context, final String text, final IDialogCallback callback) {
    }

    public static void showFinalAlert(final Activity context, final String titleStr, final String errorMsg, final IDialogCallback callback) {
    }

    /**
     * 读文件
     *
     * @param stream
     * @return
     */
    public static String readFile(InputStream stream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            // Every line gets "\n" appended, so "\r\n" endings become "\n" and the result always
            // ends with a newline unless the stream is empty, which gives "".
            String content = "";
            String newLine;
            while ((newLine = reader.readLine()) != null) {
                content += newLine + "\n";
            }

            return content;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A read failure returns null. The stream is not closed here in either case, so closing it
        // is the caller's job.
        return null;
    }

    /**
     * 判断sdcard是否插入
     *
     * @return
     */
    public static boolean checkSd() {
        File sdcard = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            sdcard = Environment.getExternalStorageDirectory();
        }
        // True only when the storage state is exactly MEDIA_MOUNTED; a read-only mount counts as
        // absent.
        return (sdcard != null);
    }

    /**
     * 将dip或dp值转换为px值，保证尺寸大小不变
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel. Example: 3dp at density 1.5
        // gives 4.5 + 0.5 = 5.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 判断是否为调试版本
     *
     * @return 始终返回true
     */
    public static boolean isDebug() {
        return true;
    }

    /**
     * 递归删除文件夹
     * 并不实现上层目录递归删除（只删除path以下的文件)
     *
     * @param path 要删除的文件夹路径
     * @return 路径为存在的文件夹时返回true，否则返回false
     */
    public static boolean deleteDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // The separator is added only when missing, so "a/b" and "a/b/" name the same folder.
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        File dirFile = new File(path);
        if (dirFile == null || !dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        if (files == null) {
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i] != null) {
                //删除子文件
                if (files[i].isFile()) {
                    // Regular files are removed directly, and anything else is treated as a folder
                    // and handled by the recursive call. Delete failures are not reported.
                    deleteFile(files[i].getAbsolutePath());
                    System.out.println(files[i].getAbsolutePath() + " delete suc");
                }
                //删除子目录
                else {
                    deleteDirectory(files[i].getAbsolutePath());
                }

            }
        }
        // The folder itself is removed last, once its children are gone. The method returns true
        // even if this or any earlier delete failed.
        dirFile.delete();

        return true;
    }

    /**
     * Deletes only an existing regular file, so a folder or a missing path returns false.
     */
    public static boolean deleteFile(String sPath) {
        File file = new File(sPath);
        // 路径为文件且存在则进行删除
        if (file.isFile() && file.exists()) {
            try {
                return file.delete();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }
        return false;
    }

    /**
     * 序列化 JavaScript 的 字符串常量
     *
     * @param str
     * @return
     */
    public static String toJsString(String str) {
        // Returns the unquoted word null, so the result can be embedded as a JavaScript value.
        // Example: a"b becomes "a\"b", with the outer quotes added.
        if (str == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(1024);
        sb.append("\"");
        final int len = str.length();
        char c;
        for (int i = 0; i < len; i++) {
            c = str.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                case '/':
                    sb.append('\\').append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default :
                    if (c <= '\u001f') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append("\"").toString();
    }

    /**
     * 列出url上的一级域名，例如<br/>
     * m.qzone.qq.com = qq.com<br/>
     * www.a.cc = a.cc<br/>
     * buluo.qq.com = qq.com<br/>
     * gchat.qpic.cn = qpic.cn<br/>
     * m.news.a.cc = a.cc<br/>
     * 无法解析时返回空字符串。
     *
     * @param aUrl 要解析的URL
     * @return 域名
     */
    public static String getTopLevelDomain(String aUrl) {
        try {
            final Uri uri = Uri.parse(aUrl);
            if (!uri.isHierarchical())
                return "";
            final String host = uri.getHost();
            if (host == null)
                return "";
            final String[] parts = host.split("\\.");
            if (parts.length <= 0)
                return "";
            // Keeps the last two dot-separated labels, or all of them when the host has fewer.
            // Example: host m.news.a.cc gives a.cc, and host localhost stays localhost.
            int start = Math.max(0, parts.length - 2);
            StringBuilder sb = new StringBuilder(256);
            sb.append(parts[start]);
            for (int i = start + 1; i < parts.length; i++) {
                sb.append('.');
                sb.append(parts[i]);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only a rename, so it returns false for a missing path or a folder, and also when the rename
     * itself fails.
     */
    public static boolean moveFile(File file, String newPath) {
        if (file.exists() && file.isFile()) {
            return file.renameTo(new File(newPath));
        }
        return false;
    }

    /**
     * copy 文件
     *
     * @param sourceFile
     * @param targetFile
     * @throws IOException
     */
    public static void moveFile(File sourceFile, File targetFile)
            throws IOException {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(sourceFile);
            output = new FileOutputStream(targetFile);
            int len;
            // Copies one byte per read and flushes after every byte. The source file is left in
            // place, and IOExceptions reach the caller after both streams are closed.
            while ((len = input.read()) != -1) {
                output.write(len);
                output.flush();
            }
        } finally {
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * 列出url上的二级域名，例如<br/>
     * meibai.m.qzone.qq.com = m.qzone.qq.com<br/>
     * gchat.qpic.cn = gchat.qpic.cn<br/>
     * m.news.a.cc = news.a.cc<br/>
     * 无法解析时返回空字符串。
     *
     * @param aUrl 要解析的URL
     * @return 域名
     */
    public static String getSecondLevelDomain(String aUrl) {
        final Uri uri = Uri.parse(aUrl);
        if (!uri.isHierarchical())
            return "";
        final String host = uri.getHost();
        if (host == null)
            return "";
        final String[] parts = host.split("\\.");
        if (parts.length <= 0)
            return "";
        // Same as getTopLevelDomain but keeps the last three labels. It has no try block, so parse
        // errors propagate to the caller.
        int start = Math.max(0, parts.length - 3);
        StringBuilder sb = new StringBuilder(256);
        sb.append(parts[start]);
        for (int i = start + 1; i < parts.length; i++) {
            sb.append('.');
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * 全角转半角
     *
     * @param input String.
     * @return 半角字符串.
     */
    public static String toDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // The ideographic space maps to an ASCII space. Full-width forms 65281 to 65374 shift
            // down by 65248 to ASCII 33 to 126. Example: 65313 becomes 65, 'A'.
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }

    /**
     * 获取当前时间
     *
     * @return 时间字符串 格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getNow() {
        // A new formatter is created on each call, in the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowTime = simpleDateFormat.format(new Date());
        return nowTime;
    }

    /**
     * 格式化业务测报错误信息
     *
     * @param msg
     * @param retCode
     * @param netErrorCode
     * @param code
     * @param subcode
     * @param mainRoom
     * @param subRoom
     * @param anchor
     * @return
     */
    public static String formatDetailError(String msg, int retCode, String netErrorCode, int code, int subcode, long mainRoom, long subRoom, long anchor) {

        // Optional fields are appended only when positive or non-empty. Example: msg "fail",
        // retCode 1, code 18 and mainRoom 5 give "fail(code=1，cmd=0x12, mainroom=5, time=...)".
        msg += "(code=" + retCode;
        if (netErrorCode != null && !netErrorCode.isEmpty()) {
            msg += ", netErrorCode=" + netErrorCode;
        }
        if (code > 0) {
            msg += String.format("，cmd=0x%x", code);
        }
        if (subcode > 0) {
            msg += String.format("，subcmd=0x%x", subcode);
        }

        if (mainRoom > 0) {
            msg += ", mainroom=" + mainRoom;
        }
        if (subRoom > 0) {
            msg += ", subroom=" + subRoom;
        }
        if (anchor > 0) {
            msg += ", anchor=" + anchor;
        }
        msg += ", time=" + getNow();
        msg += ")";
        return msg;
    }

    /**
     * 判断手机是否是YunOS系统
     *
     * @return
     */
    public static boolean isYunOS() {
        String version = null;
        try {
            // Reads the hidden android.os.SystemProperties.get through reflection. Any lookup or
            // invoke failure is caught and leaves version null.
            Class<?> clzSystemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = clzSystemProperties.getMethod("get", new Class<?>[]{String.class});
            version = (String) getMethod.invoke(null, new Object[]{"ro.yunos.version"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // True only when the property reads as non-empty; a null or empty value means the check
        // fails.
        return !TextUtils.isEmpty(version);
    }
}
