package com.belreno.alertstar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.chad.designtoast.DesignToast;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.adapter.MyGeofenceListAdapter;
import com.belreno.alertstar.model.MyGeofence;
import com.belreno.alertstar.model.UserManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Lists the current user's geofences live, with a count label and a button to add a new one.
 */
public class MyGeofenceActivity extends AppCompatActivity {

    ListView listView;
    public ProgressDialog progressDialog;
    MyGeofenceListAdapter geofenceListAdapter;
    TextView txt_geo_count;
    Query geofenceQuery;
    ValueEventListener geofenceListener;
    ArrayList<MyGeofence> arrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static user can be null after process death; the query below needs it.
        if (MyUtils.cur_user == null) {
            MyUtils.cur_user = UserManager.getUser(this);
        }
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_geofence);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        listView = findViewById(R.id.listView);
        txt_geo_count = findViewById(R.id.txt_geo_count);
        geofenceListAdapter = new MyGeofenceListAdapter(this, arrayList);
        // The adapter holds arrayList itself, so the listener refills it in place rather than
        // replacing it.
        listView.setAdapter(geofenceListAdapter);

        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToAddGeofence();
            }
        });

        loadMyGeofence();
    }

    void goToAddGeofence() {
        startActivity(new Intent(this, AddGeofenceActivity.class));
    }

    /**
     * This listener stays attached until the screen is destroyed, so the list and count refresh
     * whenever the user's geofences change, including after one is added on AddGeofenceActivity.
     */
    void loadMyGeofence() {
        progressDialog.show();
        // Only geofences whose uid field equals the current user's uid are matched; onCreate has
        // restored cur_user if it was cleared.
        geofenceQuery = MyUtils.mDatabase.child(MyUtils.tbl_geofence).orderByChild("uid").equalTo(MyUtils.cur_user.uid);
        geofenceListener = geofenceQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                arrayList.clear();
                if (snapshot.exists()) {
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        MyGeofence myGeofence = ds.getValue(MyGeofence.class);
                        myGeofence._id = ds.getKey();
                        arrayList.add(myGeofence);
                    }
                }

                // The progress dialog closes on the first result and on every later update, and
                // in onCancelled if the read is cancelled.
                progressDialog.dismiss();
                geofenceListAdapter.notifyDataSetChanged();

                // 0 shows "No places", 1 the singular, and anything higher the number, e.g. "3
                // places".
                if(arrayList.isEmpty()) txt_geo_count.setText("No places");
                else if(arrayList.size() == 1) txt_geo_count.setText("1 place");
                else txt_geo_count.setText(String.valueOf(arrayList.size()) + " places");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                DesignToast.makeText(MyGeofenceActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores the static user if it was cleared, as onCreate does before its query.
        if (MyUtils.cur_user == null) {
            MyUtils.cur_user = UserManager.getUser(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        geofenceQuery.removeEventListener(geofenceListener);
    }
}
