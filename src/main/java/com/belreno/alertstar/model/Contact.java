/*
 * Describes one contact with an id, a name, a phone, a photo, a numeric state and two code
 * strings, c_code and n_code, each defaulting to empty or 0.
 */
package com.belreno.alertstar.model;

import java.io.Serializable;

public class Contact implements Serializable {
    public String _id;
    public String name;
    public String photo;
    public String phone;
    public int state;
    public String c_code;
    public String n_code;

    /**
     * Phone comes before photo in the parameters, the reverse of the field order, so callers must
     * follow this signature or the two strings get swapped.
     */
    public Contact(String _id, String name, String phone, String photo, int state, String c_code, String n_code) {
        this._id = _id;
        this.name = name;
        this.phone = phone;
        this.photo = photo;
        this.state = state;
        this.c_code = c_code;
        this.n_code = n_code;
    }

    public Contact(){
        this._id = "";
        this.name = "";
        this.photo = "";
        this.phone = "";
        this.state = 0;
        this.c_code = "";
        this.n_code = "";
    }

}
