/*
 * Describes a named circular area that belongs to a user. Its centre is at lat, lng, it has an
 * integer radius, and it carries photo and address strings. Both constructors set every field; the
 * no-argument one gives empty strings and a zero centre and radius.
 */
package com.belreno.alertstar.model;

import java.io.Serializable;

public class MyGeofence implements Serializable {
    public String _id;
    public String uid;
    public String name;
    public String photo;
    public String address;
    public double lat;
    public double lng;
    public int radius;

    public MyGeofence(String _id, String uid, String name, String photo, String address, double lat, double lng, int radius) {
        this._id = _id;
        this.uid = uid;
        this.name = name;
        this.photo = photo;
        this.address = address;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
    }

    public MyGeofence(){
        this._id = "";
        this.uid = "";
        this.name = "";
        this.photo = "";
        this.address = "";
        this.lat = 0.0;
        this.lng = 0.0;
        this.radius = 0;
    }

}
