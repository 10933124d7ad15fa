package com.belreno.alertstar;

import android.widget.Toast;

import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.model.MyThreat;
import com.chad.designtoast.DesignToast;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;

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

        MyUtils.mDatabase.child(MyUtils.tbl_threat).child(key).setValue(threat).addOnSuccessListener(unused -> {
            // Indexed after the row exists, so a GeoFire hit always finds its threat.
            new GeoFire(MyUtils.mDatabase.child(MyUtils.tbl_geo_threat)).setLocation(key, new GeoLocation(position.latitude, position.longitude));
            progressDialog.dismiss();
            DesignToast.makeText(this, getResources().getString(R.string.threat_set_successfully), Toast.LENGTH_SHORT, 1).show();
            finish();
        });
    }
}
