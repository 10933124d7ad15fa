package com.belreno.alertstar;

import androidx.appcompat.app.AppCompatActivity;

public class AccountActivity extends AppCompatActivity {
}
