/*
 * Records that user uid joined under an id, and stamps the entry with the Firebase server time
 * when it is written.
 */
package com.belreno.alertstar.model;

import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GroupJoin implements Serializable {
    public String _id;
    public String uid;
    public Map<String, Object> timestamp;

    public GroupJoin(String _id, String uid) {
        this._id = _id;
        this.uid = uid;
        this.timestamp = new HashMap<>();
        // ServerValue.TIMESTAMP is a placeholder that the Firebase Realtime Database replaces with
        // the server time in milliseconds on write, so no device time is stored before then.
        timestamp.put("value", ServerValue.TIMESTAMP);
    }

    public GroupJoin(){
        this._id = "";
        this.uid = "";
        this.timestamp = new HashMap<>();
        timestamp.put("value", ServerValue.TIMESTAMP);
    }

}
