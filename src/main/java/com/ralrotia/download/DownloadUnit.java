package com.ralrotia.download;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * AsyncTask runs doInBackground on a worker thread. onProgressUpdate, onPostExecute and
 * onCancelled run on the main thread, so every listener callback arrives there.
 */
public class DownloadUnit extends AsyncTask {

    private String url;
    private Headers request = null;
    private boolean append = false;
    private File file;
    private boolean finished = false;
    private DownloadUnitListener task;

    public DownloadUnit(String url, Headers request, File destFile, boolean append){
        this.url = url;
        this.request = request;
        this.file = destFile;
        this.append = append;
    }

    public boolean start(){
        // An AsyncTask can execute only once, so each attempt needs a new DownloadUnit.
        this.execute();
        return true;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Log.i("DownloadUnit", "doInBackground(Params... params) called");

        finished = false;
        OkHttpClient mOkHttpClient=new OkHttpClient();
        Request.Builder build = new Request.Builder().url(url);
        if (request != null) {
            build.headers(this.request);
        }
        Request okrequest=build.build();
        Call call = mOkHttpClient.newCall(okrequest);
        Response response = null;
        try {
            // A failed request is returned as the result, and onPostExecute passes it to onError.
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
            return e;
        }
        if (response != null) {
            // The Response is published before the body is read, so the listener sees the status
            // code first. The body is still written to the file whatever the code is.
            this.publishProgress(response);

            FileOutputStream fos = null;
            try {
                // With append on, a resumed range continues the existing temp file.
                fos = new FileOutputStream(this.file, append);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                response.close();
                return e;
            }

            InputStream is = null;
            byte[] buf = new byte[2048];
            long current = 0;
            try {
                // contentLength is -1 when the length is unknown. For a range response it is the
                // remaining length, and current counts from 0. Example: a 1000-byte file resumed
                // at 400 reports 600.
                long responseLength = response.body().contentLength();
                Log.i("DownloadUnit", "contentLength------>"+responseLength);
                is = response.body().byteStream();
                int len;
                while (!isCancelled() && (len = is.read(buf)) != -1) {
                    current += len;
                    Log.i("DownloadUnit", "current------>"+current);
                    fos.write(buf, 0, len);
                    // A new map is built per chunk because publishProgress delivers it later. buf
                    // itself is reused by the next read, so each chunk gets its own copy.
                    HashMap<String, Object> progress = new HashMap<>();
                    progress.put("data", Arrays.copyOf(buf, len));
                    progress.put("contentSize", responseLength);
                    progress.put("downloadSize", current);
                    this.publishProgress(progress);
                }
                // finished becomes true only when the stream reaches its end. A failure inside the
                // loop leaves it false, and its exception is returned for onPostExecute to report.
                finished = true;
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            } finally {
                try {
                    if (is != null) is.close();
                    if (fos != null) fos.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                    return closeError;
                }
            }
            return null;
        } /// response is not null
        return null;
    }

    @Override
    protected void onPreExecute() {
        Log.i("DownloadUnit", "onPreExecute() called");
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        Log.i("DownloadUnit", "onProgressUpdate() called");
        Object value = values[0];
        if (value instanceof HashMap) {
            HashMap<String, Object> data = ((HashMap)values[0]);
            byte[] bytes = (byte[])(data.get("data"));
            long contentSize = (long)(data.get("contentSize"));
            long downloadSize = (long)(data.get("downloadSize"));
            Log.i("DownloadUnit", "contentSize:"+contentSize+", downloadSize:"+downloadSize);
            if (task != null) task.onData(bytes, contentSize, downloadSize);
        } else if (value instanceof Response) {
            Response response = (Response)value;
            if (task != null) task.onResponse(response);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        Log.i("DownloadUnit", "onPostExecute() called");
        // A returned exception takes precedence, then a finished stream. Anything else is reported
        // as an "Unknown" error.
        if (result != null && result instanceof Exception) {
            if (task != null) task.onError((Exception) result);
        } else if (finished) {
            if(task != null) task.onComplete();
        } else {
            if (task != null) task.onError(new Exception("Unknown"));
        }
    }

    @Override
    protected void onCancelled() {
        Log.i("DownloadUnit", "onCancelled() called");
        if (task != null) task.onError(new Exception("Cancelled"));
    }

    public interface DownloadUnitListener {
        void onResponse(Response response);
        void onData(byte[] data, long contentSize, long downloadSize);
        void onError(Exception e);
        void onComplete();
    }

    public void setListener(DownloadUnitListener listener) {
        task = listener;
    }

}
