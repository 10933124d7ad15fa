package com.belreno.alertstar;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.belreno.alertstar.model.MyMessage;
import com.belreno.alertstar.model.MyThreat;

public class GroupChatActivity extends AppCompatActivity {
    public MyThreat myThreat;
    public ProgressDialog progressDialog;

    public void delete_message(MyMessage message) {
    }
}
