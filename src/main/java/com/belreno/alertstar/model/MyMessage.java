/*
 * Represents one message between a sender and a receiver. It holds a title, text content, an
 * optional file string, an integer type, a seen flag and a timestamp that the server assigns.
 */
package com.belreno.alertstar.model;

import com.belreno.alertstar.Utils.MyUtils;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MyMessage implements Serializable {
    public String _id;
    public String sender_id;
    public String receiver_id;
    public String content;
    public String file;
    public String title;
    public int type;
    public boolean seen;
    public Map<String, Object> timestamp;

    /**
     * Title comes before content and file here, unlike the field order, so argument positions must
     * match this signature.
     */
    public MyMessage(String _id, String sender_id, String receiver_id, String title,
                     String content, String file, int type, boolean seen) {
        this._id = _id;
        this.sender_id = sender_id;
        this.receiver_id = receiver_id;
        this.content = content;
        this.file = file;
        this.title = title;
        this.type = type;
        this.seen = seen;
        this.timestamp = new HashMap<>();
        // The single "value" entry holds Firebase's server-time placeholder, which becomes real
        // milliseconds when the message is written.
        timestamp.put("value", ServerValue.TIMESTAMP);
    }

    public MyMessage(){
        this._id = "";
        this.sender_id = "";
        this.receiver_id = "";
        this.content = "";
        this.file = "";
        this.title = "";
        // A blank message defaults to MyUtils.TYPE_CHAT and is unseen.
        this.type = MyUtils.TYPE_CHAT;
        this.seen = false;
        this.timestamp = new HashMap<>();
        timestamp.put("value", ServerValue.TIMESTAMP);
    }

}
