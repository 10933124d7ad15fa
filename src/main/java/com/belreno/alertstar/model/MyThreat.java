/*
 * Records a threat report from a user: a description, a photo and an address, a circular area at
 * lat, lng with an integer radius, and a timestamp map. Both constructors put Firebase's
 * server-time placeholder under "value". As a result the time comes from the database when the
 * report is written, not from the device clock.
 */
package com.belreno.alertstar.model;

import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MyThreat implements Serializable {
    public String _id;
    public String uid;
    public String description;
    public String photo;
    public String address;
    public double lat;
    public double lng;
    public int radius;
    public Map<String, Object> timestamp;

    public MyThreat(String _id, String uid, String description, String photo, String address, double lat, double lng, int radius) {
        this._id = _id;
        this.uid = uid;
        this.description = description;
        this.photo = photo;
        this.address = address;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        // Each new object gets its own map, so reports never share one timestamp entry.
        this.timestamp = new HashMap<>();
        timestamp.put("value", ServerValue.TIMESTAMP);
    }

    public MyThreat(){
        this._id = "";
        this.uid = "";
        this.description = "";
        this.photo = "";
        this.address = "";
        this.lat = 0.0;
        this.lng = 0.0;
        this.radius = 0;
        this.timestamp = new HashMap<>();
        timestamp.put("value", ServerValue.TIMESTAMP);
    }

}
