package com.ralrotia.eggplant.model;

/**
 * Whether a user is in a room now: status 1 is live, 2 is on mic, 0 neither.
 */
public class UserLiveStatus {
    public long uid;
    public int status;
    public long roomId;

    @Override
    public String toString() {
        return "uid:" + uid + ", status:" + status + ", roomId:" + roomId;
    }
}
