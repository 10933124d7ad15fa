/*
 * Carries one alert record: its id, a type string, the sending user's id, text content and the
 * time it occurred.
 */
package com.belreno.alertstar.model;

import java.io.Serializable;
import java.util.Date;

public class Alert implements Serializable {
    public String _id;
    public String type;
    public String sender_id;
    public String content;
    public Date time;

    public Alert(String _id, String type, String sender_id, String content, Date time) {
        this._id = _id;
        this.content = content;
        this.type = type;
        this.sender_id = sender_id;
        this.time = time;
    }

    /**
     * Sets time to the moment of construction rather than null, so a fresh alert always has a
     * usable date.
     */
    public Alert(){
        this._id = "";
        this.type = "";
        this.sender_id = "";
        this.content = "";
        this.time = new Date();
    }

}
