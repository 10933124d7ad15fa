/*
 * Marks that user uid liked the threat threat_id, and stores this under its own id.
 */
package com.belreno.alertstar.model;

import java.io.Serializable;

public class ThreatLike implements Serializable {
    public String _id;
    public String uid;
    public String threat_id;

    /**
     * Arguments go threat_id then uid, the reverse of the field order.
     */
    public ThreatLike(String _id, String threat_id, String uid) {
        this._id = _id;
        this.uid = uid;
        this.threat_id = threat_id;
    }

    public ThreatLike(){
        this._id = "";
        this.uid = "";
        this.threat_id = "";
    }

}
