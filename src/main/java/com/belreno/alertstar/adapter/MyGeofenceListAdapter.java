/*
 * Shows MyGeofenceActivity's geofences, one row each with a photo, name, address, radius and a
 * delete button. Delete asks for confirmation, then removes the geofence's id from
 * tbl_geo_geofence without waiting, and from tbl_geofence with a completion listener. That
 * listener hides the activity's progress dialog and reports the result in a toast. The adapter
 * never changes arrayList; rows show whatever it holds when the list is drawn again.
 */
package com.belreno.alertstar.adapter;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.designtoast.DesignToast;
import com.belreno.alertstar.MyGeofenceActivity;
import com.belreno.alertstar.R;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.model.MyGeofence;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

public class MyGeofenceListAdapter extends BaseAdapter {
    MyGeofenceActivity activity;
    ArrayList<MyGeofence> arrayList;

    public MyGeofenceListAdapter(MyGeofenceActivity activty, ArrayList<MyGeofence> arrayList) {
        this.activity = activty;
        this.arrayList = arrayList;
    }

    @Override
    public int getCount() {
        // There is no header row, so each position is the list index itself.
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyGeofence myGeofence = arrayList.get(position);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // A new layout is inflated on every call and convertView is ignored, so no earlier row's
        // photo or listener carries over.
        convertView = inflater.inflate(R.layout.cell_my_geofence, null);

        ImageView img_photo = convertView.findViewById(R.id.img_photo);
        TextView txt_name = convertView.findViewById(R.id.txt_name);
        TextView txt_address = convertView.findViewById(R.id.txt_address);
        TextView txt_radius = convertView.findViewById(R.id.txt_radius);

        try {
            // Any exception from the load, such as Glide.with on a destroyed activity, is printed
            // and the row is still bound.
            Glide.with(activity).load(myGeofence.photo).apply(new RequestOptions().placeholder(R.drawable.default_pic).centerCrop()).into(img_photo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        txt_name.setText(myGeofence.name);
        txt_address.setText(myGeofence.address);
        // The radius is shown as its raw value followed by " m".
        txt_radius.setText("Radius: " + String.valueOf(myGeofence.radius) + " m");

        convertView.findViewById(R.id.img_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Warning");
                // myGeofence is the item this row was bound with, so the dialog and the delete act
                // on the row the user tapped.
                builder.setMessage("Are you sure you want to remove " + myGeofence.name + "?");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog stays up until the tbl_geofence removal below completes.
                        activity.progressDialog.show();
                        // This removal has no completion listener; its outcome is neither awaited
                        // nor reported, and the toast reflects only the second removal.
                        MyUtils.mDatabase.child(MyUtils.tbl_geo_geofence).child(myGeofence._id).removeValue();
                        MyUtils.mDatabase.child(MyUtils.tbl_geofence).child(myGeofence._id).removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                // This runs whether or not an error occurred; a failed removal
                                // shows its error instead of the success toast.
                                activity.progressDialog.dismiss();
                                if (error != null) DesignToast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                                else DesignToast.makeText(activity, myGeofence.name + " has been removed successfully.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                // Cancel does nothing further; an AlertDialog button closes the dialog by itself.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
            }
        });

        return convertView;
    }
}
