package com.belreno.alertstar;

import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.model.MyThreat;

/**
 * Reports a threat: a photo, a description, and the address and radius picked on
 * SetAddressActivity, with the same screen logic as AddGeofenceActivity. The photo goes to
 * Storage; the threat is stored in tbl_threat (with the server time) and indexed by GeoFire in
 * tbl_geo_threat under the same key.
 */
public class AddThreatActivity extends AddGeofenceActivity {

    @Override
    int layout() { return R.layout.activity_add_threat; }

    @Override
    int nameField() { return R.id.edit_description; }

    @Override
    String storageFolder() { return MyUtils.storage_threat; }

    @Override
    void save(String description, String photo, int radius) {
        String key = MyUtils.mDatabase.child(MyUtils.tbl_threat).push().getKey();
        MyThreat threat = new MyThreat(key, MyUtils.cur_user.uid, description, photo,
                edit_address.getText().toString().trim(), position.latitude, position.longitude, radius);

        store(MyUtils.tbl_threat, MyUtils.tbl_geo_threat, key, threat, R.string.threat_set_successfully);
    }
}
