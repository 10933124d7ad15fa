/*
 * Lists the threats created by the current user. loadMyThreat attaches a live listener to threats
 * whose uid equals cur_user.uid, and on each update refills arrayList, refreshes the adapter and
 * sets a count label. The add button opens AddThreatActivity, and threats added there appear here
 * through the same listener. The query and listener are kept in fields so onDestroy can detach
 * that exact listener.
 */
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
import com.belreno.alertstar.adapter.MyThreatListAdapter;
import com.belreno.alertstar.model.MyThreat;
import com.belreno.alertstar.model.UserManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class MyThreatActivity extends AppCompatActivity {

    ListView listView;
    public ProgressDialog progressDialog;
    MyThreatListAdapter threatListAdapter;
    TextView txt_geo_count;
    /**
     * Both fields are set by loadMyThreat and read in onDestroy, so loadMyThreat has to run before
     * the screen is destroyed, which onCreate ensures.
     */
    Query threatQuery;
    ValueEventListener threatListener;
    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place on each update.
     */
    ArrayList<MyThreat> arrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static user can be null after process death; the query below needs it.
        if (MyUtils.cur_user == null) {
            MyUtils.cur_user = UserManager.getUser(this);
        }
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_threat);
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
        // Non-cancelable, so it stays up until the first data or cancel callback dismisses it.
        progressDialog.setCancelable(false);

        listView = findViewById(R.id.listView);
        txt_geo_count = findViewById(R.id.txt_geo_count);
        threatListAdapter = new MyThreatListAdapter(this, arrayList);
        listView.setAdapter(threatListAdapter);

        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToAddThreat();
            }
        });

        loadMyThreat();
    }

    void goToAddThreat() {
        startActivity(new Intent(this, AddThreatActivity.class));
    }

    /**
     * This listener stays attached until the screen is destroyed, so threats added on
     * AddThreatActivity appear on return without reloading.
     */
    void loadMyThreat() {
        progressDialog.show();
        // Only threats whose uid field equals the current user's uid are matched; onCreate has
        // restored cur_user if it was cleared.
        threatQuery = MyUtils.mDatabase.child(MyUtils.tbl_threat).orderByChild("uid").equalTo(MyUtils.cur_user.uid);
        threatListener = threatQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each snapshot holds the full matching set, so the list is rebuilt rather than
                // merged.
                arrayList.clear();
                if (snapshot.exists()) {
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        MyThreat myThreat = ds.getValue(MyThreat.class);
                        // The key is not in the stored value, so it is copied into _id.
                        myThreat._id = ds.getKey();
                        arrayList.add(myThreat);
                    }
                }

                // The dialog is dismissed on every update, and in onCancelled if the read is
                // cancelled.
                progressDialog.dismiss();
                threatListAdapter.notifyDataSetChanged();

                // Example: 0 threats gives "No places", 1 gives "1 place", and 4 gives "4 places".
                if(arrayList.isEmpty()) txt_geo_count.setText("No places");
                else if(arrayList.size() == 1) txt_geo_count.setText("1 place");
                else txt_geo_count.setText(String.valueOf(arrayList.size()) + " places");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                DesignToast.makeText(MyThreatActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the user if the static reference was lost, as onCreate does before its query.
        if (MyUtils.cur_user == null) {
            MyUtils.cur_user = UserManager.getUser(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the same listener on the same query stops further callbacks from touching this
        // destroyed screen's views.
        threatQuery.removeEventListener(threatListener);
    }
}
