/*
 * Groups a room id with the ordered list of MyMessage objects in that room.
 */
package com.belreno.alertstar.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatRoom implements Serializable {
    public String _id;
    public ArrayList<MyMessage> messages;

    /**
     * Keeps the list passed in rather than a copy, so later changes to that list show up in the
     * room.
     */
    public ChatRoom(String _id, ArrayList<MyMessage> messages) {
        this._id = _id;
        this.messages = messages;
    }

    public ChatRoom(){
        this._id = "";
        this.messages = new ArrayList<MyMessage>();
    }

}
