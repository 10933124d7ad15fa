/*
 * Holds one agenda entry: an id, an owner uid, text content, a due date and an integer request
 * code, all in public fields.
 */
package com.belreno.alertstar.model;

import java.io.Serializable;
import java.util.Date;

public class Agenda implements Serializable {
    public String _id;
    public String uid;
    public String content;
    public Date date;
    public int req_code;

    public Agenda(String _id, String uid, String content, Date date, int req_code) {
        this._id = _id;
        this.uid = uid;
        this.content = content;
        this.date = date;
        this.req_code = req_code;
    }

    public Agenda(){
        this._id = "";
        this.uid = "";
        this.content = "";
        this.date = new Date();
        this.req_code = 0;
    }

    /**
     * Returns the date in epoch milliseconds; date must be non-null here, which the no-argument
     * constructor ensures by defaulting it to the current time.
     */
    public long getDateTimestamp() {
        return date.getTime();
    }

}
