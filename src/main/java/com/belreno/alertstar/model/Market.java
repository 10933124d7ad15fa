/*
 * Describes one market listing owned by uid, with a name, offer text, a photo, an address and a
 * phone. Its area is a circle given by lat, lng and an integer radius. It also holds updated,
 * created and end dates, an active flag and two integer type codes. The all-argument constructor
 * copies each value directly, while the no-argument one gives empty strings, zero numbers and an
 * inactive listing.
 */
package com.belreno.alertstar.model;

import java.io.Serializable;
import java.util.Date;

public class Market implements Serializable {
    public String _id;
    public String uid;
    public String name;
    public String offer;
    public String photo;
    public String address;
    public double lat;
    public double lng;
    public int radius;
    public Date updated;
    public Date created;
    public Date endDate;
    public String phone;
    public boolean isActive;
    public int alert_type;
    public int ad_type;

    /**
     * Arguments follow the field order, except that the end_date parameter fills the field
     * endDate.
     */
    public Market(String _id, String uid, String name, String offer, String photo, String address, double lat, double lng, int radius, Date updated,
                  Date created, Date end_date, String phone, boolean isActive, int alert_type, int ad_type) {
        this._id = _id;
        this.uid = uid;
        this.name = name;
        this.offer = offer;
        this.photo = photo;
        this.address = address;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.updated = updated;
        this.created = created;
        this.endDate = end_date;
        this.phone = phone;
        this.isActive = isActive;
        this.alert_type = alert_type;
        this.ad_type = ad_type;
    }

    public Market(){
        this._id = "";
        this.uid = "";
        this.name = "";
        this.offer = "";
        this.photo = "";
        this.address = "";
        this.lat = 0;
        this.lng = 0;
        this.radius = 0;
        // Only created gets a value; updated and endDate start as null, so code that reads them
        // must handle null until they are set.
        this.updated = null;
        this.created = new Date();
        this.endDate = null;
        this.phone = "";
        this.isActive = false;
        this.alert_type = 0;
        this.ad_type = 0;
    }

}
