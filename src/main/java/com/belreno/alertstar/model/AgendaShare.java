/*
 * Links one agenda item to a sender and a receiver by their ids, and records whether the alarm for
 * that item is set.
 */
package com.belreno.alertstar.model;

import java.io.Serializable;

public class AgendaShare implements Serializable {
    public String _id;
    public String sender_id;
    public String receiver_id;
    public String agenda_id;
    public boolean alarm_set;

    public AgendaShare(String _id, String sender_id, String receiver_id, String agenda_id, boolean alarm_set) {
        this._id = _id;
        this.sender_id = sender_id;
        this.receiver_id = receiver_id;
        this.agenda_id = agenda_id;
        this.alarm_set = alarm_set;
    }
    /**
     * Gives every id an empty string and alarm_set false, so a fresh share points at nothing and
     * has no alarm.
     */
    public AgendaShare(){
        this._id = "";
        this.sender_id = "";
        this.receiver_id = "";
        this.agenda_id = "";
        this.alarm_set = false;
    }

}
