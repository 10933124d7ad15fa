/*
 * Ties a user uid to a market by market_id, with a creation date and an integer count that starts
 * at 0.
 */
package com.belreno.alertstar.model;

import java.io.Serializable;
import java.util.Date;

public class MarketUser implements Serializable {
    public String _id;
    public String uid;
    public String market_id;
    public Date created;
    public int count;

    public MarketUser(String _id, String uid, String market_id, Date created, int count) {
        this._id = _id;
        this.uid = uid;
        this.market_id = market_id;
        this.created = created;
        this.count = count;
    }

    public MarketUser(){
        this._id = "";
        this.uid = "";
        this.market_id = "";
        // Here created defaults to null, unlike Alert and Agenda, whose no-argument constructors
        // use the current time.
        this.created = null;
        this.count = 0;
    }

}
