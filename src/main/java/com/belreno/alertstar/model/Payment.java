/*
 * Records one payment by a user for a service, with service and transaction ids, a price held as a
 * long, a creation date and an integer type.
 */
package com.belreno.alertstar.model;

import java.io.Serializable;
import java.util.Date;

public class Payment implements Serializable {
    public String _id;
    public String uid;
    public String service_id;
    public String transaction_id;
    public long price;
    public Date created;
    public int type;

    public Payment(String _id, String uid, String service_id, String transaction_id, long price, Date created, int type) {
        this._id = _id;
        this.uid = uid;
        this.service_id = service_id;
        this.transaction_id = transaction_id;
        this.price = price;
        this.created = created;
        this.type = type;
    }

    public Payment(){
        this._id = "";
        this.uid = "";
        this.service_id = "";
        this.transaction_id = "";
        this.price = 0;
        // created defaults to null and price to 0, so a blank payment has no date until one is
        // assigned.
        this.created = null;
        this.type = 0;
    }

}
