/*
 * Shows five notification toggles (chat, geofence, threat, agenda, invite), each paired with a
 * status label. Each choice is stored as a boolean preference through App.setPreferenceBool under
 * its MyUtils.PUSH_* key. Each switch's listener rewrites its label and saves the new value as
 * soon as the switch is toggled, so there is no separate save step. After the listeners are
 * attached, the labels are set from the stored values, and then each switch is checked to match.
 * Every key defaults to true when nothing has been stored.
 */
package com.belreno.alertstar;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.belreno.alertstar.Utils.MyUtils;

public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_notification);
        // EdgeToEdge draws content under the system bars, so the root view is padded by their
        // insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        findViewById(R.id.img_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Labels and switches pair by name: txt_chat with switch_chat, txt_geofence with
        // switch_geofence, and so on for all five.
        TextView txt_chat = findViewById(R.id.txt_chat);
        TextView txt_geofence = findViewById(R.id.txt_geofence);
        TextView txt_threat = findViewById(R.id.txt_threat);
        TextView txt_agenda = findViewById(R.id.txt_agenda);
        TextView txt_invite = findViewById(R.id.txt_invite);

        SwitchCompat chatSwitch = findViewById(R.id.switch_chat);
        SwitchCompat geofenceSwitch = findViewById(R.id.switch_geofence);
        SwitchCompat threatSwitch = findViewById(R.id.switch_threat);
        SwitchCompat agendaSwitch = findViewById(R.id.switch_agenda);
        SwitchCompat inviteSwitch = findViewById(R.id.switch_invite);

        // All five listeners follow one pattern: set the label, then write the preference, so a
        // user toggle keeps the text and the stored value in step.
        chatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txt_chat.setText("Chat notification enabled");
                } else {
                    txt_chat.setText("Chat notification disabled");
                }
                // Written immediately on every toggle, so leaving with the back arrow keeps
                // whatever was last switched.
                App.setPreferenceBool(MyUtils.PUSH_CHAT, isChecked);
            }
        });


        geofenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txt_geofence.setText("Geofence notification enabled");
                } else {
                    txt_geofence.setText("Geofence notification disabled");
                }
                App.setPreferenceBool(MyUtils.PUSH_GEOFENCE, isChecked);
            }
        });

        threatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txt_threat.setText("Threat notification enabled");
                } else {
                    txt_threat.setText("Threat notification disabled");
                }
                App.setPreferenceBool(MyUtils.PUSH_THREAT, isChecked);
            }
        });

        agendaSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txt_agenda.setText("Agenda notification enabled");
                } else {
                    txt_agenda.setText("Agenda notification disabled");
                }
                App.setPreferenceBool(MyUtils.PUSH_AGENDA, isChecked);
            }
        });

        inviteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txt_invite.setText("Invite notification enabled");
                } else {
                    txt_invite.setText("Invite notification disabled");
                }
                App.setPreferenceBool(MyUtils.PUSH_INVITE, isChecked);
            }
        });

        // Labels are set directly here because setChecked below only fires a listener when the
        // checked state actually changes. A switch already in its stored state would otherwise
        // keep the layout's label text. The default of true means a key never written reads as
        // enabled, so a first visit shows all five enabled.
        if (App.readPreferenceBool(MyUtils.PUSH_CHAT, true)) {
            txt_chat.setText("Chat notification enabled");
        } else {
            txt_chat.setText("Chat notification disabled");
        }

        if (App.readPreferenceBool(MyUtils.PUSH_GEOFENCE, true)) {
            txt_geofence.setText("Geofence notification enabled");
        } else {
            txt_geofence.setText("Geofence notification disabled");
        }

        if (App.readPreferenceBool(MyUtils.PUSH_THREAT, true)) {
            txt_threat.setText("Threat notification enabled");
        } else {
            txt_threat.setText("Threat notification disabled");
        }

        if (App.readPreferenceBool(MyUtils.PUSH_AGENDA, true)) {
            txt_agenda.setText("Agenda notification enabled");
        } else {
            txt_agenda.setText("Agenda notification disabled");
        }

        if (App.readPreferenceBool(MyUtils.PUSH_INVITE, true)) {
            txt_invite.setText("Invite notification enabled");
        } else {
            txt_invite.setText("Invite notification disabled");
        }

        // These calls run after the listeners are attached. Any switch whose current state differs
        // from the stored one fires its listener, which sets the same label again and writes back
        // the same value it just read.
        chatSwitch.setChecked(App.readPreferenceBool(MyUtils.PUSH_CHAT, true));
        geofenceSwitch.setChecked(App.readPreferenceBool(MyUtils.PUSH_GEOFENCE, true));
        threatSwitch.setChecked(App.readPreferenceBool(MyUtils.PUSH_THREAT, true));
        agendaSwitch.setChecked(App.readPreferenceBool(MyUtils.PUSH_AGENDA, true));
        inviteSwitch.setChecked(App.readPreferenceBool(MyUtils.PUSH_INVITE, true));
    }
}
