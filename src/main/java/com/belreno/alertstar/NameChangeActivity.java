/*
 * Lets the signed-in user change their display name. The save button trims the input and rejects
 * an empty value with a shake and an inline error. Otherwise it writes the name to the remote user
 * record under the current uid, updates the shared MyUtils.cur_user and persists it through
 * UserManager. It then returns RESULT_OK with the success message carried as the result intent's
 * data. onResume reloads cur_user from UserManager when the static field is null, because the save
 * handler dereferences it.
 */
package com.belreno.alertstar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.model.UserManager;
import com.google.android.material.textfield.TextInputEditText;

public class NameChangeActivity extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous click listener can assign it.
     */
    String name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_name_change);
        // EdgeToEdge lets content draw under the status and navigation bars, so the root view is
        // padded by their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        TextInputEditText edit_name = findViewById(R.id.edit_name);
        findViewById(R.id.img_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Save Profile on Server...
                name = edit_name.getText().toString().trim();
                // Whitespace-only input trims to empty, so "   " becomes "" and is rejected here
                // before anything is written.
                if (name.isEmpty()) {
                    MyUtils.shakeView(edit_name);
                    edit_name.setError("Please input full name");
                    return;
                }
                App.hideKeyboard(NameChangeActivity.this);
                // The write's outcome is not awaited; the local update and result below follow as
                // soon as it is issued.
                MyUtils.mDatabase.child(MyUtils.tbl_user).child(MyUtils.cur_user.uid).child("name").setValue(name);

                // The shared in-memory user is changed first so that the object UserManager stores
                // already carries the new name.
                MyUtils.cur_user.name = name;
                UserManager.setUser(NameChangeActivity.this, MyUtils.cur_user);

                Intent intent = new Intent();
                // The success text is carried as the intent's data Uri rather than as an extra.
                intent.setData(Uri.parse(getResources().getString(R.string.name_changed_successfully)));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MyUtils.cur_user==null) {
            MyUtils.cur_user = UserManager.getUser(this);
        }
    }
}
