/*
 * Holds one user profile: uid, name, phone, photo, integer state and status codes, a token, an SOS
 * flag, and a creation value kept as a string.
 */
package com.belreno.alertstar.model;

import java.io.Serializable;

public class User implements Serializable {
    public String uid;
    public String name;
    public String photo;
    public String phone;
    public int state;
    public String token;
    public int status;
    public boolean isSOS;
    public String created;

    /**
     * Phone comes before photo in the parameters, the reverse of the field order, so callers must
     * keep that sequence.
     */
    public User(String uid, String name, String phone, String photo, int state, String token, int status, boolean isSOS, String created) {
        this.uid = uid;
        this.name = name;
        this.photo = photo;
        this.phone = phone;
        this.state = state;
        this.token = token;
        this.status = status;
        this.isSOS = isSOS;
        this.created = created;
    }

    public User(){
        this.uid = "";
        this.name = "";
        this.photo = "";
        this.phone = "";
        this.state = 0;
        this.token = "";
        this.status = 0;
        this.isSOS = false;
        // Here created is an empty string, not a date, matching its String type.
        this.created = "";
    }

}
