package com.belreno.alertstar;

import androidx.appcompat.app.AppCompatActivity;

public class AddGeofenceActivity extends AppCompatActivity {
}
