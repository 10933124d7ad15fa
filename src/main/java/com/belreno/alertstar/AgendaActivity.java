/*
 * Shows a month calendar of the current user's agendas, lists the agendas of the chosen day, and
 * offers a dialog to add or edit an agenda. loadAgenda keeps three Firebase queries open: the
 * user's own agendas, the share rows the user sent, and the share rows the user received. Each
 * share row opens a further listener on its agenda. Every listener refills its list and calls
 * updateCalendarWithShared, which rebuilds all calendar events from the own and received agendas
 * and then relists sel_date through updateListView. Saves are written straight to the database and
 * reach the screen through those same listeners, which onDestroy removes.
 */
package com.belreno.alertstar;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.chad.designtoast.DesignToast;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.adapter.AgendaListAdapter;
import com.belreno.alertstar.model.Agenda;
import com.belreno.alertstar.model.AgendaShare;
import com.belreno.alertstar.model.UserManager;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.skydoves.elasticviews.ElasticButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgendaActivity extends AppCompatActivity {

    CompactCalendarView calendarView;

    TextView txt_month;

    /**
     * The day whose agendas are listed. It is set on a day click or a month swipe, read by the add
     * button, and relisted after every calendar rebuild.
     */
    public Date sel_date = new Date();

    /**
     * Agendas of sel_date, sorted by time. This is the list handed to agendaListAdapter;
     * updateListView refills it in place rather than replacing it.
     */
    ArrayList<Agenda> array_day = new ArrayList<>();

    /**
     * The current user's own agendas, from the uid query. updateCalendarWithShared puts these on
     * the calendar.
     */
    public ArrayList<Agenda> array_agenda_my = new ArrayList<>();
    /**
     * Agendas other users shared with this user, one per agenda _id. They go on the calendar
     * alongside array_agenda_my.
     */
    public ArrayList<Agenda> array_shared_by = new ArrayList<>();

    /**
     * Agendas this user shared with others, one per agenda _id. They are filled from the sender_id
     * share rows.
     */
    public ArrayList<Agenda> array_sharing_with = new ArrayList<>();

    /**
     * Share rows sent by this user and share rows received by this user. Each is refilled from
     * scratch whenever its query fires.
     */
    public ArrayList<AgendaShare> array_sharing = new ArrayList<>();
    public ArrayList<AgendaShare> array_shared = new ArrayList<>();

    /**
     * Modal and not cancelable. loadAgenda shows it until the first own-agenda result arrives, and
     * a save shows it while the write runs.
     */
    public ProgressDialog progressDialog;

    ListView listView;

    AgendaListAdapter agendaListAdapter;

    // The lasting listeners with their queries: the three of loadAgenda, and one per share row for
    // its agenda, which are removed when that share query fires again. All go at onDestroy.
    Map<ValueEventListener, Query> listeners = new HashMap<>();
    Map<ValueEventListener, Query> sharing_listeners = new HashMap<>();
    Map<ValueEventListener, Query> shared_listeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyUtils.cur_user == null){
            MyUtils.cur_user = UserManager.getUser(AgendaActivity.this);
        }
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_agenda);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        progressDialog = new ProgressDialog (this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        calendarView = findViewById(R.id.calendarView);
        txt_month = findViewById(R.id.txt_month);

        // Starts at the current moment, so the first refresh after loadAgenda lists today.
        sel_date = Calendar.getInstance().getTime();
        txt_month.setText(MyUtils.getYearMonthString(sel_date));

        // Weeks are laid out starting on Sunday.
        calendarView.setFirstDayOfWeek(Calendar.SUNDAY);

        calendarView.setUseThreeLetterAbbreviation(true);

        calendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date date) {
                sel_date = date;
                updateListView(calendarView.getEvents(date));
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // The list follows the month shown: after a swipe the first day of the new month
                // is selected (as the calendar marks it) and listed.
                sel_date = firstDayOfNewMonth;
                txt_month.setText(MyUtils.getYearMonthString (firstDayOfNewMonth));
                updateListView(calendarView.getEvents(firstDayOfNewMonth));
            }
        });

        listView = findViewById(R.id.listView);

        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to the current moment if no day has been chosen yet.
                if (sel_date != null) {
                    openAddDialog (null, sel_date);
                }else{
                    openAddDialog (null, new Date());
                }
            }
        });

        // The adapter is bound once to array_day. updateListView swaps it out only while the day
        // is empty.
        agendaListAdapter = new AgendaListAdapter(AgendaActivity.this, array_day);
        listView.setAdapter(agendaListAdapter);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After the scroll, the list shows the first day of the month now
                        // displayed. sel_date is not changed here.
                        calendarView.scrollLeft();
                        updateListView(calendarView.getEvents(calendarView.getFirstDayOfCurrentMonth()));
                    }
                });

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        calendarView.scrollRight();
                        updateListView(calendarView.getEvents(calendarView.getFirstDayOfCurrentMonth()));
                    }
                });

        // Must run after cur_user is set and after the calendar, list and adapter exist, because
        // every listener reads cur_user or calls updateCalendarWithShared.
        loadAgenda();
    }

    void loadAgenda(){

        // Only the own-agenda listener below dismisses this dialog, on data or on cancel. The two
        // share listeners leave it alone.
        progressDialog.show();

        Query query = MyUtils.mDatabase.child (MyUtils.tbl_agenda).orderByChild("uid").equalTo(MyUtils.cur_user.uid);
        listeners.put(query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                array_agenda_my.clear();
                progressDialog.dismiss();
                // With no matching rows, getValue is null and the list stays empty. The calendar
                // is still rebuilt, so deleting the last agenda clears it from view.
                if (snapshot.getValue() != null) {
                    for (DataSnapshot snap : snapshot.getChildren()) {
                        Agenda agenda = snap.getValue(Agenda.class);
                        // The record key is kept as _id. Edits and deletes address the record by
                        // this key.
                        agenda._id = snap.getKey();
                        array_agenda_my.add(agenda);
                    }
                }
                updateCalendarWithShared();
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Log.w("loadPost:onCancelled", databaseError.toException());
            }
        }), query);

        query = MyUtils.mDatabase.child (MyUtils.tbl_agenda_share).orderByChild ("sender_id").equalTo(MyUtils.cur_user.uid);
        listeners.put(query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The previous per-agenda listeners are dropped before the lists are cleared.
                // Otherwise an old listener could re-add an agenda whose share row is gone.
                MyUtils.removeListeners(sharing_listeners);
                array_sharing_with.clear();
                array_sharing.clear();
                if (snapshot.exists()){
                    for (DataSnapshot snap : snapshot.getChildren()){
                        AgendaShare agendaShare = snap.getValue(AgendaShare.class);
                        agendaShare._id = snap.getKey();
                        array_sharing.add (agendaShare);

                        // Each share row watches its agenda until the share query fires again (the
                        // old listeners are removed first, so an unshare is not added back). An
                        // edited or removed agenda replaces the copy with its _id in the list.
                        Query agendaQuery = MyUtils.mDatabase.child(MyUtils.tbl_agenda).child(agendaShare.agenda_id);
                        sharing_listeners.put(agendaQuery.addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                            array_sharing_with.removeIf(item -> item._id.equals(snapshot.getKey()));
                                            if (snapshot.exists()){
                                                Agenda agenda = snapshot.getValue(Agenda.class);
                                                agenda._id = snapshot.getKey();
                                                array_sharing_with.add(agenda);
                                            }
                                            updateCalendarWithShared();
                                         }
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {
                                 }
                        }), agendaQuery);
                    }
                }else{
                    // With no share rows, no per-agenda listener will fire. The refresh is
                    // therefore called here directly.
                    updateCalendarWithShared();
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        }), query);

        query = MyUtils.mDatabase.child (MyUtils.tbl_agenda_share).orderByChild ("receiver_id").equalTo(MyUtils.cur_user.uid);
        listeners.put(query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Same pattern as the sender side: old listeners are removed, then both received
                // lists are cleared.
                MyUtils.removeListeners(shared_listeners);
                array_shared_by.clear();
                array_shared.clear();
                if (snapshot.exists()){
                    for (DataSnapshot snap : snapshot.getChildren()){
                        AgendaShare agendaShare = snap.getValue(AgendaShare.class);
                        agendaShare._id = snap.getKey();

                        array_shared.add(agendaShare);

                        // Each received share row watches its agenda. Several rows with the same
                        // agenda_id leave one copy in the list, because of the removeIf on _id.
                        Query agendaQuery = MyUtils.mDatabase.child(MyUtils.tbl_agenda).child(agendaShare.agenda_id);
                        shared_listeners.put(agendaQuery.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // Replaces any earlier copy of this agenda. A deleted agenda
                                // (snapshot missing) simply drops out of array_shared_by.
                                array_shared_by.removeIf(item -> item._id.equals(snapshot.getKey()));
                                if (snapshot.exists()){
                                    Agenda agenda = snapshot.getValue(Agenda.class);
                                    agenda._id = snapshot.getKey();
                                    array_shared_by.add(agenda);
                                }
                                updateCalendarWithShared();
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                            }
                        }), agendaQuery);
                    }
                }else{
                    updateCalendarWithShared();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        }), query);
    }

    void updateCalendarWithShared () {
        // Works on a new list so that adding the shared agendas does not change array_agenda_my.
        ArrayList<Agenda> calendarEvents = new ArrayList<>(array_agenda_my);
        calendarEvents.addAll(array_shared_by);
        // The calendar is rebuilt from nothing on every call, so removed agendas lose their dot.
        calendarView.removeAllEvents();
        for (Agenda agenda : calendarEvents) {
            // Own and received agendas get the same orange dot. The Agenda is stored as the
            // event's data so updateListView can cast it back.
            calendarView.addEvent(new Event(getResources().getColor(R.color.orange), agenda.date.getTime(), agenda));
        }
        updateListView(calendarView.getEvents(sel_date));
    }

    /**
     * Linear search that matches on _id only, ignoring the other fields. An empty list gives
     * false.
     */
    public boolean isContainingAgenda(ArrayList<Agenda> sharedList, Agenda agenda) {
        boolean exists = false;
        for (Agenda item : sharedList) {
            if (item._id.equals (agenda._id)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    void updateListView(List<Event> events) {
        // Refills array_day from the events of one day. For example, agendas at 14:30 and 09:00
        // are listed as 09:00 then 14:30 after the ascending timestamp sort.
        array_day.clear();
        for (Event event : events) {
            array_day.add((Agenda) event.getData());
        }

        Collections.sort(array_day, Comparator.comparingLong (Agenda::getDateTimestamp));

        // An empty day shows a one-row placeholder adapter with the no_agendas text in the hint
        // color. Any agenda switches the list back to agendaListAdapter.
        if (array_day.size() == 0){
            String[] items = new String[]{getResources().getString(R.string.no_agendas)};
            ArrayAdapter adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Get the Item from ListView
                    View view = super.getView(position, convertView, parent);
                    // Initialize a TextView for ListView each Item
                    TextView tv = view.findViewById(android.R.id.text1);
                    // Set the text color of TextView (ListView Item)
                    tv.setTextColor(getResources().getColor(R.color.hint));
                    return view;
                }
            };
            listView.setAdapter(adapter);
        }else {
            listView.setAdapter(agendaListAdapter);
        }
    }

    /**
     * A null agenda opens the dialog in add mode. A non-null agenda opens edit mode, where only
     * the content can change. default_date is read only in add mode.
     */
    public void openAddDialog (Agenda agenda, Date default_date) {

        Dialog dlg = new Dialog(this);
        Window window = dlg.getWindow();

        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_add_agenda, null);

        TextView txt_title = view.findViewById(R.id.txt_title);
        EditText edit_content = view.findViewById(R.id.edit_content);
        EditText edit_date = view.findViewById(R.id.edit_date);
        EditText edit_time = view.findViewById(R.id.edit_time);

        ElasticButton btn_add = view.findViewById(R.id.btn_add);

        // In edit mode the date and time fields are filled from the agenda and disabled. The saved
        // record therefore keeps its date and time.
        if (agenda != null) {
            edit_date.setEnabled(false);
            edit_time.setEnabled(false);
            edit_date.setTextColor(getResources().getColor(R.color.dark_gray));
            edit_time.setTextColor(getResources().getColor(R.color.dark_gray));

            edit_content.setText(agenda.content);
            edit_date.setText(MyUtils.getDateString(agenda.date));
            edit_time.setText(MyUtils.getTimeString(agenda.date));
            btn_add.setText("Update agenda");
            txt_title.setText("Update agenda");
        }else{
            Date cur_date = new Date();
            // A chosen day in the past is replaced by today. For example, selecting yesterday
            // opens the dialog with today's date, while selecting next Friday keeps Friday. The
            // time field starts empty in add mode.
            if (default_date.getTime() >= cur_date.getTime()) {
                edit_date.setText(MyUtils.getDateString(default_date));
            }else{
                edit_date.setText(MyUtils.getDateString(cur_date));
            }
            btn_add.setText("Add agenda");
            txt_title.setText("Add agenda");
        }
        edit_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on today and sets its minimum date to the current moment, so
                // earlier days cannot be picked.
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener dateSetListener = (view, year, month, dayOfMonth) -> {
                    calendar.set(year, month, dayOfMonth);
                    edit_date.setText(MyUtils.getDateString(calendar.getTime()));
                };

                DatePickerDialog datePickerDialog = new DatePickerDialog(AgendaActivity.this, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

                datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                datePickerDialog.show();
            }
        });

        edit_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The time dialog has no confirm step. Every change on the picker is written into
                // edit_time at once, so the last value shown is the one kept.
                TimePicker picker = new TimePicker(AgendaActivity.this);
                picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        edit_time.setText(MyUtils.getTime(hourOfDay, minute));
                    }
                });

                Dialog dialog = new Dialog(AgendaActivity.this);
                dialog.setContentView(picker);
                dialog.show();
            }
        });

        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String content = edit_content.getText().toString().trim();
                String date = edit_date.getText().toString().trim();
                String time = edit_time.getText().toString().trim();
                // Checks run in this order: content, date, time. The first empty field is shaken
                // and the save stops there.
                if (content.isEmpty()) {
                    MyUtils.shakeView (edit_content);
                    return;
                }
                if (date.isEmpty()) {
                    MyUtils.shakeView (edit_date);
                    return;
                }
                if (time.isEmpty()) {
                    MyUtils.shakeView (edit_time);
                    return;
                }

                // Date and time are joined with a single space and parsed back into one Date by
                // MyUtils.
                Date dateobj = MyUtils.getDateTimeByString(date + " " + time);
                // The cast keeps only the low 32 bits of the current milliseconds, so the code can
                // be negative.
                int req_code = (int)System.currentTimeMillis();

                Agenda new_agenda = new Agenda ("", MyUtils.cur_user.uid, content, dateobj,req_code);
                progressDialog.show();

                if (agenda != null){
                    // An edit keeps the stored req_code, so the alarm is set again under the same
                    // code as before.
                    new_agenda.req_code = agenda.req_code;
                    // Overwrites the whole record under its existing key. The own-agenda listener
                    // in loadAgenda then rebuilds the calendar and dismisses the progress dialog.
                    MyUtils.mDatabase.child(MyUtils.tbl_agenda).child(agenda._id).setValue(new_agenda);
                    MyUtils.setAgendaAlarm(AgendaActivity.this, new_agenda);
                    DesignToast.makeText(AgendaActivity.this, getResources().getString(R.string.agenda_set_successfully),
                            Toast.LENGTH_LONG,
                            1).show();
                    dlg.dismiss();
                }
                else{
                    // A single read of the user's agendas, used to find one already set for the
                    // exact same moment before the new one is pushed.
                    MyUtils.mDatabase.child(MyUtils.tbl_agenda).orderByChild("uid").equalTo(MyUtils.cur_user.uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {

                            // The dialog is dismissed before the writes; on failure it is
                            // dismissed too, the error is shown and nothing is saved.
                            progressDialog.dismiss();

                            // An existing agenda at the same date and time is replaced by the new one
                            if (snapshot.getValue() != null) {
                                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                                    Agenda exist_agenda = dataSnapshot.getValue(Agenda.class);
                                    exist_agenda._id = dataSnapshot.getKey();
                                    // Date.equals compares milliseconds, so only an agenda at
                                    // exactly the same date and time matches. break removes at
                                    // most one match.
                                    if (exist_agenda.date.equals (new_agenda.date)) {
                                        // Deletes the old record and cancels its alarm, so only
                                        // the new agenda's alarm remains for that moment.
                                        MyUtils.mDatabase.child(MyUtils.tbl_agenda).child(exist_agenda._id).setValue(null);
                                        MyUtils.cancelAgendaAlarm(AgendaActivity.this, exist_agenda);
                                        break;
                                    }
                                }
                            }

                            // push creates a new key. The lasting uid listener picks up the
                            // record, so the calendar is not updated here.
                            MyUtils.mDatabase.child(MyUtils.tbl_agenda).push().setValue(new_agenda);
                            MyUtils.setAgendaAlarm(AgendaActivity.this, new_agenda);

                            DesignToast.makeText(AgendaActivity.this, getResources().getString(R.string.agenda_set_successfully),
                                    Toast.LENGTH_LONG,
                                    1).show();
                            dlg.dismiss();
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            progressDialog.dismiss();
                            DesignToast.makeText(AgendaActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG, 3).show();
                            Log.w("loadPost:onCancelled", databaseError.toException());
                        }
                    });

                }
            }
        });

        view.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        // The dialog takes 85% of the screen width; for example, 1080 px gives 918 px.
        int width = (int)(getResources().getDisplayMetrics().widthPixels*0.85);
        // Android requires window features to be requested before content is set, so this line
        // must stay ahead of setContentView.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(view);
        // Back presses and outside touches do not close the dialog. Only img_close or a finished
        // save closes it.
        dlg.setCancelable(false);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.CENTER);
        window.setLayout (width, WindowManager.LayoutParams.WRAP_CONTENT);
        dlg.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the three query listeners and every per-agenda listener, so no callback touches
        // this activity's views after it is gone.
        MyUtils.removeListeners(listeners);
        MyUtils.removeListeners(sharing_listeners);
        MyUtils.removeListeners(shared_listeners);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MyUtils.cur_user is a static that can be null after the process is recreated, so it is
        // restored from UserManager, here and at the top of onCreate before loadAgenda reads it.
        if (MyUtils.cur_user == null){
            MyUtils.cur_user = UserManager.getUser(AgendaActivity.this);
        }
    }
}
