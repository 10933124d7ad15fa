/*
 * Stores one recorded position of a user as a latitude and longitude pair, with a long timestamp
 * that the caller supplies.
 */
package com.belreno.alertstar.model;

import java.io.Serializable;

public class LocationHistory implements Serializable {
    public String _id;
    public String uid;
    public double lat;
    public double lng;
    public long timestamp;

    public LocationHistory(String _id, String uid, double lat, double lng, long timestamp) {
        this._id = _id;
        this.uid = uid;
        this.lat = lat;
        this.lng = lng;
        this.timestamp = timestamp;
    }

    public LocationHistory(){
        this._id = "";
        this.uid = "";
        this.lat = 0.0;
        this.lng = 0.0;
        this.timestamp = 0;
    }

    /**
     * Plain getter; unlike the server-filled maps in other models, this timestamp is a long set by
     * the caller, or 0 by default.
     */
    public long getTimestamp() {
        return timestamp;
    }

}
