/*
 * Robolectric tests drive AgendaActivity as user_ama, with user_kofi in her family list. They
 * cover the month calendar, the day rows, the add and edit dialogs, the long-press action sheet
 * and the alarm button. Each test writes agenda and share records straight into MyUtils.mDatabase
 * with put, opens the activity and clicks its views. It then checks the database through read,
 * agendas and only, and checks alarms through ShadowAlarmManager, toasts and row views. Dates come
 * from day, which puts each record on the first of a month counted from now, so tests step between
 * months with btn_next and btn_back.
 */
package com.belreno.alertstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.host.AppHost;
import com.belreno.alertstar.model.Agenda;
import com.belreno.alertstar.model.AgendaShare;
import com.belreno.alertstar.model.MyMessage;
import com.belreno.alertstar.model.User;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DeniedReads;

import backend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The agenda jobs, run on AgendaActivity as Ama, with Kofi as her family. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp") // a phone screen tall enough to list a day's rows
public class AgendaJobsTest {
    /**
     * Ama's family member, read from the database in setUp; the share test compares his token with
     * the push that was sent.
     */
    User kofi;

    @Before
    public void setUp() {
        Session.fresh();
        Session.signIn("user_ama");
        // Comes after signIn and reads the stored user record; user fills uid from the path,
        // because the stored value is read without its key.
        kofi = user("user_kofi");
        MyUtils.array_friend1.add(kofi); // as TabActivity lists Ama's family
    }

    @Test
    public void calendarShowsMyAndSharedAgendasByDayWithTheirColoursAndAvatars() {
        // Next month gets Ama's own record, Kofi's record shared with Ama and Ama's record shared
        // out to Kofi; Kofi's 11:00 record has no share, so the expected event count is 3.
        put(new Agenda("", "user_ama", "Market", day(1, 9, 0), 1));
        String kofis = put(new Agenda("", "user_kofi", "Football", day(1, 10, 0), 2));
        put(new AgendaShare("", "user_kofi", "user_ama", kofis, false));
        put(new Agenda("", "user_kofi", "Not shared", day(1, 11, 0), 3));
        String sharedOut = put(new Agenda("", "user_ama", "Dinner", day(1, 19, 0), 4));
        put(new AgendaShare("", "user_ama", "user_kofi", sharedOut, false));
        // Last month's record is in the past; the later checks expect it greyed and without a
        // bell.
        put(new Agenda("", "user_ama", "Done", day(-1, 9, 0), 5));
        AgendaActivity a = open();
        CompactCalendarView cal = a.findViewById(R.id.calendarView);
        // The activity opens on the current month, which holds no records, so the list shows a
        // single hint-coloured placeholder row.
        assertEquals(MyUtils.getYearMonthString(new Date()), text(a, R.id.txt_month));
        // The calendar already holds next month's events even though it is showing the current
        // month.
        assertEquals(3, cal.getEventsForMonth(day(1, 0, 0)).size());
        TextView empty = (TextView) rows(a).get(0);
        assertEquals(a.getString(R.string.no_agendas), empty.getText().toString());
        assertEquals(color(R.color.hint), empty.getCurrentTextColor());

        // Rows come in time order: Market 09:00, Football 10:00, Dinner 19:00; times use a 12-hour
        // clock with AM/PM.
        a.findViewById(R.id.btn_next).performClick();
        assertEquals(MyUtils.getYearMonthString(day(1, 0, 0)), text(a, R.id.txt_month));
        List<View> rows = rows(a);
        assertEquals(3, rows.size());
        assertEquals("Market", text(rows.get(0), R.id.txt_content));
        assertEquals("09:00 AM", text(rows.get(0), R.id.txt_time));
        // Own agendas use a blue card and agendas shared with Ama use purple; the shared one shows
        // who shared it and offers the set-alarm button.
        assertEquals(color(R.color.blue), card(rows.get(0)));
        assertTrue(rows.get(0).findViewById(R.id.img_bell).isShown());
        assertEquals("Football", text(rows.get(1), R.id.txt_content));
        assertEquals(color(R.color.purple_500), card(rows.get(1)));
        assertTrue(rows.get(1).findViewById(R.id.ly_shared_by).isShown());
        assertTrue(rows.get(1).findViewById(R.id.btn_set_alarm).isShown());
        // Dinner, shared out, lists exactly one recipient (Kofi) and no shared-by line, because
        // Ama owns it.
        assertEquals(1, ((ViewGroup) rows.get(2).findViewById(R.id.ly_sharing_with_container)).getChildCount());
        assertFalse(rows.get(2).findViewById(R.id.ly_shared_by).isShown());

        // Two steps back from next month reach last month, where the past Done record sits.
        a.findViewById(R.id.btn_back).performClick();
        a.findViewById(R.id.btn_back).performClick();
        rows = rows(a);
        assertEquals("Done", text(rows.get(0), R.id.txt_content));
        assertEquals(color(R.color.dark_gray), card(rows.get(0)));
        assertFalse(rows.get(0).findViewById(R.id.img_bell).isShown());
    }

    @Test
    public void opensAfterTheProcessWasRecreatedFollowsEditsOfSharedAgendasUntilClosed() {
        String kofis = put(new Agenda("", "user_kofi", "Football", day(1, 10, 0), 2));
        put(new AgendaShare("", "user_kofi", "user_ama", kofis, false));
        // With cur_user cleared, the asserts below show the activity still lists Kofi's shared
        // agenda.
        MyUtils.cur_user = null; // the process was recreated
        ActivityController<AgendaActivity> c = Robolectric.buildActivity(AgendaActivity.class).setup();
        AgendaActivity a = nextMonth(c.get());
        // A content change made while the activity is open appears in its row, so shared agendas
        // are followed live.
        Session.put(MyUtils.tbl_agenda + "/" + kofis + "/content", "Football at 11"); // Kofi edits it
        assertEquals("Football at 11", text(rows(a).get(0), R.id.txt_content));

        // After destroy, neither the later edit nor the new Market record reaches the activity's
        // lists.
        c.pause().stop().destroy();
        Session.put(MyUtils.tbl_agenda + "/" + kofis + "/content", "Football at 12");
        put(new Agenda("", "user_ama", "Market", day(1, 9, 0), 1));
        assertEquals("Football at 11", a.array_shared_by.get(0).content);
        assertTrue(a.array_agenda_my.isEmpty());
    }

    @Test
    public void addAgendaWithPickersSavesItReplacesTheSameInstantAndRingsItsAlarm() {
        Date at = day(1, 9, 30);
        // An existing agenda at the same instant, with code 7 and its alarm set. Adding Dentist at
        // that instant must leave one record and one alarm, not two.
        Agenda replaced = new Agenda("", "user_ama", "old plan", at, 7);
        String old = put(replaced);
        MyUtils.setAgendaAlarm(RuntimeEnvironment.getApplication(), replaced); // set when it was added
        AgendaActivity a = open();
        Dialog add = openAdd(a, "Dentist");
        add.findViewById(R.id.edit_date).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(at);
        // The picker gets the year, month and day of at from the same Calendar, so the picked day
        // matches at.
        dp.getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date dialog's result reach the add dialog before the time is picked.
        Session.idle();
        // 09:30 on the same day as at, so the saved date equals at to the millisecond.
        pickTime(add, 9, 30);
        add.findViewById(R.id.btn_add).performClick();
        Session.idle();

        List<Agenda> mine = agendas();
        assertEquals(1, mine.size());
        assertEquals("Dentist", mine.get(0).content);
        assertEquals(at, mine.get(0).date);
        assertNull(read(MyUtils.tbl_agenda + "/" + old));
        assertFalse(add.isShowing());
        assertEquals(a.getString(R.string.agenda_set_successfully), ShadowToast.getTextOfLatestToast());

        // Only Dentist's alarm remains, set for the exact instant.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(at.getTime(), alarm.triggerAtTime);
        // Firing the alarm posts a notification whose text is the fixed prefix followed by the
        // content.
        alarms().fireAlarm(alarm);
        Session.idle();
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(a.getString(R.string.agenda_alert), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(a.getString(R.string.its_time_for_agenda_) + " Dentist", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aDeniedReadBeforeAddingSavesNothingAndSaysWhy() {
        AgendaActivity a = open();
        Dialog add = openAdd(a, "Dentist");
        // The date picker is confirmed without change, so it keeps its initial date.
        add.findViewById(R.id.edit_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickTime(add, 23, 59);
        DatabaseReference database = MyUtils.mDatabase;
        // The database is wrapped in DeniedReads only around the click. The finally block puts the
        // original back so the asserts below read through it.
        MyUtils.mDatabase = new DeniedReads(database);
        try {
            add.findViewById(R.id.btn_add).performClick();
            settle();
        } finally {
            MyUtils.mDatabase = database;
        }
        // A denied read hides the progress dialog, toasts the error and keeps the dialog open with
        // nothing saved and no alarm.
        assertFalse(a.progressDialog.isShowing());
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());
        assertTrue(agendas().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void addRefusesEmptyContentThenEmptyTimeShakingThatField() {
        AgendaActivity a = open();
        Dialog add = openAdd(a, "");
        // Content is checked first: with it empty, edit_content gets the shake animation.
        add.findViewById(R.id.btn_add).performClick();
        assertNotNull(add.findViewById(R.id.edit_content).getAnimation());
        ((TextView) add.findViewById(R.id.edit_content)).setText("Dentist");
        // With content filled but no time picked, edit_time is the field that shakes next.
        add.findViewById(R.id.btn_add).performClick();
        assertNotNull(add.findViewById(R.id.edit_time).getAnimation());
        Session.idle();
        assertTrue(add.isShowing());
        assertTrue(agendas().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void editMyFutureAgendaKeepsItsInstantAndAlarmCode() {
        Date at = day(1, 9, 0);
        // req_code 42 must survive the edit unchanged.
        String key = put(new Agenda("", "user_ama", "Market", at, 42));
        AgendaActivity a = nextMonth(open());
        action(a, 0, R.id.ly_update);
        Dialog edit = ShadowDialog.getLatestDialog();
        // text uses the view itself when its id already matches, so passing txt_title twice reads
        // that view.
        assertEquals("Update agenda", text(edit.findViewById(R.id.txt_title), R.id.txt_title));
        // The date field is disabled while editing, so the instant cannot change.
        assertFalse(edit.findViewById(R.id.edit_date).isEnabled());
        ((TextView) edit.findViewById(R.id.edit_content)).setText("Market and bakery");
        edit.findViewById(R.id.btn_add).performClick();
        settle();

        Agenda saved = read(MyUtils.tbl_agenda + "/" + key).getValue(Agenda.class);
        assertEquals("Market and bakery", saved.content);
        assertEquals(at, saved.date);
        assertEquals(42, saved.req_code);
        // The alarm is still set for the original instant.
        assertEquals(at.getTime(), alarms().peekNextScheduledAlarm().triggerAtTime);
        assertFalse(a.progressDialog.isShowing());
        assertEquals("Market and bakery", text(rows(a).get(0), R.id.txt_content));
    }

    @Test
    public void deleteMyAgendaRemovesItAndCancelsItsAlarm() {
        Agenda agenda = new Agenda("", "user_ama", "Market", day(1, 9, 0), 43);
        String key = put(agenda);
        MyUtils.setAgendaAlarm(RuntimeEnvironment.getApplication(), agenda); // set when it was added
        AgendaActivity a = nextMonth(open());
        // ly_delete on the first row's sheet, then Ok on the warning.
        action(a, 0, R.id.ly_delete);
        confirm();

        assertNull(read(MyUtils.tbl_agenda + "/" + key));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("The agenda has been deleted successfully!", ShadowToast.getTextOfLatestToast());
        // With the only record gone, the list falls back to the placeholder row.
        assertEquals(a.getString(R.string.no_agendas), ((TextView) rows(a).get(0)).getText().toString());
    }

    @Test
    public void shareWithFamilyRecordsTheSharePushesAndLeavesAMessage() throws Exception {
        String key = put(new Agenda("", "user_ama", "Market", day(1, 9, 0), 44));
        // Pushes sent so far; the new push is the entry at this index.
        int pushes = LocalBackend.sentPushes().size();
        AgendaActivity a = nextMonth(open());
        // Item 0 opens the sheet without tapping anything in it.
        View sheet = action(a, 0, 0);
        assertEquals("Kofi Yao", text(sheet, R.id.txt_name));
        // Kofi has not received this agenda yet, so his cell shows no shared mark.
        assertFalse(sheet.findViewById(R.id.txt_shared).isShown());
        // The first ly_cell in the sheet is Kofi's, the only family member.
        sheet.findViewById(R.id.ly_cell).performClick();
        confirm();

        AgendaShare share = only(MyUtils.tbl_agenda_share).getValue(AgendaShare.class);
        assertEquals("user_ama", share.sender_id);
        assertEquals("user_kofi", share.receiver_id);
        assertEquals(key, share.agenda_id);
        assertFalse(share.alarm_set);
        MyMessage message = only(MyUtils.tbl_message).getValue(MyMessage.class);
        assertEquals("user_kofi", message.receiver_id);
        assertEquals("Agenda sharing from Ama Kouassi", message.title);
        // The push is sent off the main thread, so this polls up to 100 times 50 ms (about 5 s)
        // for a new entry.
        for (int i = 0; i < 100 && LocalBackend.sentPushes().size() == pushes; i++) Thread.sleep(50);
        LocalBackend.Push push = LocalBackend.sentPushes().get(pushes);
        assertEquals(kofi.token, push.token);
        assertEquals(MyUtils.PUSH_AGENDA, push.type);
        // The push body is the content, a newline, then the formatted date and time.
        assertEquals("Market\n" + MyUtils.getDateTimeString(day(1, 9, 0)), push.body);
        assertTrue(rows(a).get(0).findViewById(R.id.ly_sharing_with).isShown());
    }

    @Test
    public void unsharedAgendasStayUnsharedWhenChangedAndNoFamilyHidesSharing() {
        String key = put(new Agenda("", "user_ama", "Market", day(1, 9, 0), 44));
        // Market is already shared with Kofi, and Kofi shares Football with Ama; Awa is appended
        // to the family, so her cell comes second.
        put(new AgendaShare("", "user_ama", "user_kofi", key, false));
        String kofis = put(new Agenda("", "user_kofi", "Football", day(1, 10, 0), 2));
        String fromKofi = put(new AgendaShare("", "user_kofi", "user_ama", kofis, false));
        MyUtils.array_friend1.add(user("user_awa"));
        AgendaActivity a = nextMonth(open());
        View sheet = action(a, 0, 0);
        ViewGroup cells = sheet.findViewById(R.id.ly_share_container);
        // Cells follow family-list order; Kofi's cell is marked shared and stays enabled, so
        // tapping it takes the share back.
        assertTrue(cells.getChildAt(0).findViewById(R.id.txt_shared).isShown());     // Kofi, who has it
        assertTrue(cells.getChildAt(0).findViewById(R.id.ly_cell).isEnabled());      // can take it back
        assertFalse(cells.getChildAt(1).findViewById(R.id.txt_shared).isShown());    // Awa, who has not
        assertTrue(cells.getChildAt(1).findViewById(R.id.ly_cell).isEnabled());
        // While Market is shared, its sheet hides the update item.
        assertFalse(sheet.findViewById(R.id.ly_update).isShown());
        // Tapping Kofi's cell and confirming removes Ama's share; only Kofi's share to Ama is
        // left.
        sheet.findViewById(R.id.ly_cell).performClick();
        confirm();
        assertEquals(fromKofi, only(MyUtils.tbl_agenda_share).getKey());

        // Kofi removes his share and then edits Football. The edit must not bring the row back:
        // the list ends with Market alone.
        MyUtils.mDatabase.child(MyUtils.tbl_agenda_share).child(fromKofi).removeValue(); // Kofi unshares,
        MyUtils.mDatabase.child(MyUtils.tbl_agenda).child(kofis).child("content").setValue("Football at 11"); // then edits
        action(a, 0, R.id.ly_update);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.edit_content)).setText("Market and bakery");
        edit.findViewById(R.id.btn_add).performClick();
        List<View> rows = rows(a);
        assertEquals(1, rows.size());
        assertFalse(rows.get(0).findViewById(R.id.ly_sharing_with).isShown());
        // Once Market is no longer shared, its sheet offers update again.
        assertTrue(action(a, 0, 0).findViewById(R.id.ly_update).isShown());

        // With an empty family list, the sheet hides the share section.
        MyUtils.array_friend1.clear();
        assertFalse(action(a, 0, 0).findViewById(R.id.ly_share).isShown());
    }

    @Test
    public void setTheAlarmOfAnAgendaSharedWithMe() {
        Date at = day(1, 10, 0);
        String kofis = put(new Agenda("", "user_kofi", "Football", at, 45));
        String share = put(new AgendaShare("", "user_kofi", "user_ama", kofis, false));
        AgendaActivity a = nextMonth(open());
        rows(a).get(0).findViewById(R.id.btn_set_alarm).performClick();
        confirm();

        assertEquals(at.getTime(), alarms().peekNextScheduledAlarm().triggerAtTime);
        // Setting the alarm on a shared agenda marks alarm_set on the share record, not on the
        // agenda.
        assertEquals(true, read(MyUtils.tbl_agenda_share + "/" + share + "/alarm_set").getValue());
        assertEquals("You set the alarm successfully.", ShadowToast.getTextOfLatestToast());
        View row = rows(a).get(0);
        // The row then swaps the set-alarm button for the bell.
        assertFalse(row.findViewById(R.id.btn_set_alarm).isShown());
        assertTrue(row.findViewById(R.id.img_bell).isShown());
    }

    @Test
    public void pickedDateAndTimeTextsReadBackToTheSameInstantInAnyLocale() {
        Locale before = Locale.getDefault();
        // The French locale checks that formatting and parsing agree outside the default locale;
        // finally restores the previous default.
        Locale.setDefault(Locale.FRANCE);
        try {
            Date d = day(1, 0, 0);
            // 00:05 and 12:05 test the midnight and noon edges, and 23:59 tests the last minute of
            // the day.
            for (int[] hm : new int[][]{{0, 5}, {12, 5}, {23, 59}}) {
                String time = MyUtils.getTime(hm[0], hm[1]);
                Date read = MyUtils.getDateTimeByString(MyUtils.getDateString(d) + " " + time);
                // For example, 12:05 must read back as midnight plus 725 minutes, that is
                // 43,500,000 ms.
                assertEquals(d.getTime() + (hm[0] * 60 + hm[1]) * 60_000L, read.getTime());
                assertEquals(time, MyUtils.getTimeString(read));
            }
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void alarmRulesOnePerAgendaCodeAndNoneForThePast() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Agenda agenda = new Agenda("k", "user_ama", "Market", day(1, 9, 0), 9);
        // Setting twice with the same req_code 9 keeps a single alarm, at the later time.
        MyUtils.setAgendaAlarm(app, agenda);
        agenda.date = day(1, 10, 0);
        MyUtils.setAgendaAlarm(app, agenda);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(agenda.date.getTime(), alarms().peekNextScheduledAlarm().triggerAtTime);
        MyUtils.cancelAgendaAlarm(app, agenda);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // An agenda dated last month schedules nothing.
        MyUtils.setAgendaAlarm(app, new Agenda("p", "user_ama", "Past", day(-1, 9, 0), 10));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    // ----- helpers -----

    AgendaActivity nextMonth(AgendaActivity a) {
        // Settles after the click so the new month's rows are in place before the caller reads
        // them.
        a.findViewById(R.id.btn_next).performClick();
        settle();
        return a;
    }

    /** Opens the add dialog and types the content. */
    static Dialog openAdd(AgendaActivity a, String content) {
        a.findViewById(R.id.btn_add).performClick();
        // The add dialog is the latest dialog shown.
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.edit_content)).setText(content);
        return add;
    }

    static void pickTime(Dialog add, int h, int m) {
        add.findViewById(R.id.edit_time).performClick();
        // Finds the first TimePicker in the time dialog and sets it directly, without pressing a
        // button.
        TimePicker tp = AppHost.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TimePicker.class, t -> true);
        tp.setHour(h);
        tp.setMinute(m);
    }

    /** Long-presses row i's card, then taps the sheet's item (0: none); returns the sheet. */
    static View action(AgendaActivity a, int i, int item) {
        // A long press on the card opens the sheet. Passing item 0 skips the tap, because no view
        // has id 0.
        rows(a).get(i).findViewById(R.id.cardView).performLongClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (item != 0) sheet.findViewById(item).performClick();
        Session.idle();
        return sheet;
    }

    /** Taps Ok on the warning. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Settles first, since the ListView adds its child rows only after the main looper runs. It
     * returns only the rows currently laid out, which is why the screen is tall.
     */
    static List<View> rows(AgendaActivity a) {
        settle();
        ListView list = a.findViewById(R.id.listView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * Takes either the activity or a view. A view whose own id matches is read directly; otherwise
     * the id is searched inside it.
     */
    static String text(Object in, int id) {
        View v = in instanceof AgendaActivity ? ((AgendaActivity) in).findViewById(id) : ((View) in);
        if (v.getId() != id) v = v.findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static int card(View row) {
        // Returns the default colour of the card's background colour list.
        return ((CardView) row.findViewById(R.id.cardView)).getCardBackgroundColor().getDefaultColor();
    }

    static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    /** The one record under this table. */
    static DataSnapshot only(String table) {
        DataSnapshot s = read(table);
        // Fails unless the table holds exactly one record, then returns that record.
        assertEquals(1, s.getChildrenCount());
        return s.getChildren().iterator().next();
    }

    AgendaActivity open() {
        AgendaActivity a = Robolectric.buildActivity(AgendaActivity.class).setup().get();
        settle();
        return a;
    }

    static void settle() {
        // Advances the main looper's clock by 100 ms, running any work posted or delayed within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /** The day `months` months from now, on its 1st, at h:m. */
    static Date day(int months, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, h, m, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    static String put(Object record) {
        // Any record that is not an Agenda goes to the share table.
        String table = record instanceof Agenda ? MyUtils.tbl_agenda : MyUtils.tbl_agenda_share;
        // push creates a fresh key, which is returned so tests can address the record later.
        String key = MyUtils.mDatabase.child(table).push().getKey();
        MyUtils.mDatabase.child(table).child(key).setValue(record);
        Session.idle();
        return key;
    }

    static DataSnapshot read(String path) {
        DataSnapshot s = Session.read(path);
        // Returns null for a path with no data, so callers can use assertNull.
        return s.exists() ? s : null;
    }

    static User user(String uid) {
        User u = read(MyUtils.tbl_user + "/" + uid).getValue(User.class);
        u.uid = uid;
        return u;
    }

    static List<Agenda> agendas() {
        List<Agenda> list = new ArrayList<>();
        DataSnapshot s = read(MyUtils.tbl_agenda);
        if (s != null) for (DataSnapshot c : s.getChildren()) {
            Agenda agenda = c.getValue(Agenda.class);
            // Copies the key into _id, because the stored value is read without it.
            agenda._id = c.getKey();
            list.add(agenda);
        }
        return list;
    }
}
