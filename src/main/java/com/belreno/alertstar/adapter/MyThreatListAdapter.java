/*
 * Shows MyThreatActivity's threat places, one row each with a photo, description, address and
 * radius, plus delete and chat buttons. Delete asks for confirmation, then removes the threat's id
 * from tbl_geo_threat without waiting, and from tbl_threat with a completion listener. That
 * listener hides the activity's progress dialog and reports the result in a toast. Chat opens
 * GroupChatActivity with the row's MyThreat as the "myThreat" extra. arrayList is never changed
 * here; rows show whatever it holds when the list is drawn again.
 */
package com.belreno.alertstar.adapter;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.belreno.alertstar.GroupChatActivity;
import com.belreno.alertstar.MyThreatActivity;
import com.belreno.alertstar.R;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.model.MyThreat;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

public class MyThreatListAdapter extends BaseAdapter {
    MyThreatActivity activity;
    ArrayList<MyThreat> arrayList;

    public MyThreatListAdapter(MyThreatActivity activty, ArrayList<MyThreat> arrayList) {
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
        MyThreat myThreat = arrayList.get(position);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // A new layout is inflated on every call and convertView is ignored, so each row's
        // listeners capture only its own myThreat.
        convertView = inflater.inflate(R.layout.cell_my_threat, null);

        ImageView img_photo = convertView.findViewById(R.id.img_photo);
        TextView txt_description = convertView.findViewById(R.id.txt_description);
        TextView txt_address = convertView.findViewById(R.id.txt_address);
        TextView txt_radius = convertView.findViewById(R.id.txt_radius);

        try {
            // Any exception from the load, such as Glide.with on a destroyed activity, is printed
            // and the row is still bound.
            Glide.with(activity).load(myThreat.photo).apply(new RequestOptions().placeholder(R.drawable.default_pic).centerCrop()).into(img_photo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        txt_description.setText(myThreat.description);
        txt_address.setText(myThreat.address);
        // The radius is shown as its raw value followed by " m".
        txt_radius.setText("Radius: " + String.valueOf(myThreat.radius) + " m");

        convertView.findViewById(R.id.img_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Warning");
                // Unlike the geofence list, the prompt names no item, because the row is
                // identified only by its description and address.
                builder.setMessage("Are you sure you want to remove the place?");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog stays up until the tbl_threat removal below completes.
                        activity.progressDialog.show();
                        // This removal has no completion listener; its outcome is neither awaited
                        // nor reported, and the toast reflects only the second removal.
                        MyUtils.mDatabase.child(MyUtils.tbl_geo_threat).child(myThreat._id).removeValue();
                        MyUtils.mDatabase.child(MyUtils.tbl_threat).child(myThreat._id).removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                // This runs whether or not an error occurred; a failed removal
                                // shows its error instead of the success toast.
                                activity.progressDialog.dismiss();
                                if (error != null) DesignToast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                                else DesignToast.makeText(activity, "The place has been removed successfully.", Toast.LENGTH_LONG).show();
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

        convertView.findViewById(R.id.img_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, GroupChatActivity.class);
                // putExtra with an object compiles only for Serializable or Parcelable types, so
                // MyThreat is one of those, and the chat screen receives it under the key
                // "myThreat".
                intent.putExtra("myThreat", myThreat);
                activity.startActivity(intent);
            }
        });

        return convertView;
    }
}
