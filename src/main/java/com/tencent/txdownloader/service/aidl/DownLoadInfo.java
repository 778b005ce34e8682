/*
 * Parcelable message passed between clients and the download service. The parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so both must change together. The rsp
 * listener is not written, so a copy read from a parcel has it null.
 */
package com.tencent.txdownloader.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.txdownloader.core.IService2ClientListener;

import java.util.HashMap;
import java.util.Map;

/**
 * One request to the download service (cmd 1 start, 2 cancel, 3 resume, 4 pause) or one answer
 * to a client (state, error, progress). rsp is where the answer goes; it stays in this process.
 */
public class DownLoadInfo implements Parcelable {
    public int cmd;
    public String url;
    public String filepath;
    public int priority;
    public int maxSpeedLimit;
    /**
     * Created empty so a parcel read can fill it with readMap.
     */
    public Map<String, String> header = new HashMap<>();
    /**
     * -1 until a state is set.
     */
    public int state = -1;
    public int errorCode;
    public long fileLength;
    public int filePercentage;
    public int filedownloadspeed;
    public String pid;
    public transient IService2ClientListener rsp;

    public DownLoadInfo() {
    }

    protected DownLoadInfo(Parcel in) {
        cmd = in.readInt();
        url = in.readString();
        filepath = in.readString();
        priority = in.readInt();
        maxSpeedLimit = in.readInt();
        // Reads into the map made at construction, so entries are added to it.
        in.readMap(header, String.class.getClassLoader());
        state = in.readInt();
        errorCode = in.readInt();
        fileLength = in.readLong();
        filePercentage = in.readInt();
        filedownloadspeed = in.readInt();
        pid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cmd);
        dest.writeString(url);
        dest.writeString(filepath);
        dest.writeInt(priority);
        dest.writeInt(maxSpeedLimit);
        dest.writeMap(header);
        dest.writeInt(state);
        dest.writeInt(errorCode);
        dest.writeLong(fileLength);
        dest.writeInt(filePercentage);
        dest.writeInt(filedownloadspeed);
        // Written last to match the final read in the parcel constructor.
        dest.writeString(pid);
    }

    @Override
    public int describeContents() {
        // No file descriptors are in the parcel, so the flags are zero.
        return 0;
    }

    public static final Creator<DownLoadInfo> CREATOR = new Creator<DownLoadInfo>() {
        @Override
        public DownLoadInfo createFromParcel(Parcel in) {
            return new DownLoadInfo(in);
        }

        @Override
        public DownLoadInfo[] newArray(int size) {
            return new DownLoadInfo[size];
        }
    };

    @Override
    public String toString() {
        // Only cmd, url, state and errorCode are shown, for example "DownLoadInfo{cmd=1, url=...,
        // state=-1, errorCode=0}" for a fresh start request.
        return "DownLoadInfo{cmd=" + cmd + ", url=" + url + ", state=" + state + ", errorCode=" + errorCode + "}";
    }
}
