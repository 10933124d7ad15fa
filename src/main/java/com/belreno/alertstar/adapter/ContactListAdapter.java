/*
 * Shows the contacts held by AddFriendActivity as rows with a name, a number, and either a
 * Glide-loaded photo or a letter avatar tinted by MyUtils.getColorByName. Tapping a row's select
 * button hands that contact's n_code back to the activity through selectContactNumber.
 */
package com.belreno.alertstar.adapter;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belreno.alertstar.AddFriendActivity;
import com.belreno.alertstar.R;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.model.Contact;
import com.skydoves.elasticviews.ElasticButton;

import java.util.ArrayList;

public class ContactListAdapter extends BaseAdapter {
    /**
     * Supplies the context for inflation and Glide, and receives selected contacts through
     * selectContactNumber.
     */
    AddFriendActivity activity;
    /**
     * Held by reference, so getCount follows later changes to the activity's list.
     */
    ArrayList<Contact> arrayList;

    public ContactListAdapter(AddFriendActivity activity, ArrayList<Contact> array) {
        super();
        this.activity = activity;
        this.arrayList = array;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    /**
     * Rows are read straight from arrayList in getView, so no item object or stable id is exposed.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contact contact = this.arrayList.get(position);

        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View cell = inflater.inflate(R.layout.cell_user_contact, null);

        TextView txt_name = cell.findViewById(R.id.txt_name);
        TextView txtNumber = cell.findViewById(R.id.txt_number);
        ImageView imgPhoto = cell.findViewById(R.id.img_photo);
        ElasticButton btnSelect = cell.findViewById(R.id.btn_select);

        RelativeLayout lyAvatar = cell.findViewById(R.id.ly_avatar);
        TextView txtAvatar = cell.findViewById(R.id.txt_avatar);

        txt_name.setText( contact.name );
        txtNumber.setText( contact.phone );

        // A photo is loaded only for a non-null, non-empty value, and load errors are caught here
        // and printed.
        if (contact.photo != null && !contact.photo.isEmpty()) {
            try {
                Glide.with(activity)
                        .load(contact.photo)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.avatar)
                                .fitCenter())
                        .into(imgPhoto);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without a photo the first character of the name is shown on a background colored by
            // the name. An empty or missing name shows no character.
            imgPhoto.setVisibility(View.GONE);
            txtAvatar.setVisibility(View.VISIBLE);
            txtAvatar.setText(contact.name == null || contact.name.isEmpty() ? "" : contact.name.charAt(0) + "");

            // The same name always yields the same tint, so a contact keeps its avatar color
            // across rows and rebinds.
            int color = MyUtils.getColorByName(contact.name);
            // Only the three drawable types checked below are tinted; any other background keeps
            // its own color. The background is mutated first, as its state is shared with every
            // drawable from the same resource.
            Drawable mDrawable = lyAvatar.getBackground().mutate();

            if (mDrawable instanceof ShapeDrawable) {
                ((ShapeDrawable)mDrawable).getPaint().setColor(color);

            } else if (mDrawable instanceof GradientDrawable) {
                ((GradientDrawable)mDrawable).setColor(color);
            } else if (mDrawable instanceof ColorDrawable) {
                ((ColorDrawable)mDrawable).setColor(color);
            }
        }

        // The selection passes n_code rather than the displayed phone text.
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectContactNumber(contact.n_code);
            }
        });

        return cell;
    }

}
