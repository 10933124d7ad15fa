/*
 * Robolectric tests cover the inbox (MessageActivity), private chats, the image viewer and threat
 * group chats, signed in as user_ama. Each test pushes messages under paths such as tbl_message
 * and tbl_chat/<room>/messages, then builds an activity whose intent carries a User or a MyThreat.
 * It clicks views and bottom-sheet entries and asserts on database contents, started intents,
 * toasts and list rows. Uploads, downloads and pushes finish off the main thread, so waitUntil
 * alternates sleeping with idling the main looper. listening counts live listener registrations by
 * reflection, to check that activities release them on destroy.
 */
package com.belreno.alertstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.LocalBackend;

import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.host.AppHost;
import com.belreno.alertstar.model.MyMessage;
import com.belreno.alertstar.model.MyThreat;
import com.belreno.alertstar.model.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Inbox and chat jobs: the inbox, private chats, photos, message actions, the image viewer, threat group chats. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Ama's uid followed by Kofi's. Another test shows that a room stored the other way round is
     * found and used instead.
     */
    static final String ROOM = "user_amauser_kofi";

    @Before
    public void setUp() throws Exception {
        Session.fresh();
        Session.signIn("user_ama");
    }

    // ----- MessageActivity -----

    @Test
    public void inboxShowsMineAndAdminNewestFirstMarksSeenAndOpensChatImageAndThreat() {
        MyUtils.array_friend1.add(user("user_kofi"));
        MyUtils.array_threat.add(threat());
        // A text from Kofi, and a later image message from him with empty content.
        push("tbl_message", message("user_kofi", "user_ama", "Come home", "", 1767300000000L));
        push("tbl_message", message("user_kofi", "user_ama", "", "http://127.0.0.1/storage/chat/1", 1767400000000L));
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        Session.idle();

        // Newest first: the image message (empty content), then Come home, then the admin welcome
        // message.
        assertEquals(Arrays.asList("", "Come home", "Welcome to AlertStar. Add your family to see them on the map."), contents(a.array_total));
        assertEquals("You have got 3 messages", text(a, R.id.txt_unread_count));
        // Position 0 is the header with family and threats, so inbox entry i is at list position i
        // + 1; position 2 is Come home, still marked new.
        View row = row(a.listView, 2);
        assertEquals(View.VISIBLE, row.findViewById(R.id.view_new).getVisibility());
        // Building the admin row and running 3 s of looper time marks the welcome message seen in
        // tbl_admin_message and hides the unread count.
        row(a.listView, 3);                                      // scrolled into view
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, a.findViewById(R.id.txt_unread_count).getVisibility());
        assertEquals(true, value("tbl_admin_message/admin_welcome/seen"));

        row.findViewById(R.id.card_cell).performClick();
        assertEquals("user_kofi", ((User) started(a, PrivateChatActivity.class).getSerializableExtra("user")).uid);
        // Tapping the photo of the image row opens the viewer with the file URL.
        row(a.listView, 1).findViewById(R.id.img_photo).performClick();
        assertEquals("http://127.0.0.1/storage/chat/1", started(a, ImageViewerActivity.class).getStringExtra("url"));
        ViewGroup family = row(a.listView, 0).findViewById(R.id.ly_friends1);
        Session.idle();
        assertEquals("Kofi Yao", ((TextView) family.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
        family.getChildAt(0).findViewById(R.id.ly_cell).performClick();
        assertEquals("user_kofi", ((User) started(a, PrivateChatActivity.class).getSerializableExtra("user")).uid);
        // Threat cards sit in their own container; the market threat has no members yet.
        View card = a.ly_threat_container.getChildAt(0);
        assertEquals("No member joined", ((TextView) card.findViewById(R.id.txt_member_count)).getText().toString());
        card.findViewById(R.id.card_cell).performClick();
        assertEquals("threat_market", ((MyThreat) started(a, GroupChatActivity.class).getSerializableExtra("myThreat"))._id);
    }

    @Test
    public void clearingTheMessageBoxRemovesMyMessagesAndKeepsAdminOnes() {
        push("tbl_message", message("user_kofi", "user_ama", "Come home", "", 1767300000000L));
        push("tbl_message", message("user_ama", "user_kofi", "On my way", "", 1767300000000L));
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        Session.idle();
        // The clear button asks first; Ok confirms.
        a.img_clear.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session.idle();

        assertEquals("Message box has been cleared successfully!", ShadowToast.getTextOfLatestToast());
        // Kofi's message to Ama is removed, while the one Ama sent to Kofi stays in the table.
        assertEquals(Arrays.asList("On my way"), contents(children("tbl_message")));
        // Only the admin welcome is left in the inbox list.
        assertEquals(Arrays.asList("Welcome to AlertStar. Add your family to see them on the map."), contents(a.array_total));
    }

    // ----- PrivateChatActivity -----

    @Test
    public void privateTextMakesTheRoomReplacesTheInboxCopyPushesAndShowsTicksAndTyping() throws Exception {
        // Kofi offline, so sending must also push to his device.
        put("tbl_user/user_kofi/status", 0);                    // Kofi is offline
        PrivateChatActivity a = chat(user("user_kofi"));
        // Send is disabled while the field is empty.
        assertFalse(a.img_send.isEnabled());
        send(a, "Hi Kofi");
        send(a, "Are you home?");

        assertEquals(Arrays.asList("Hi Kofi", "Are you home?"), contents(children("tbl_chat/" + ROOM + "/messages")));
        // The inbox table keeps only the latest message from Ama to Kofi, replacing the earlier
        // copy.
        assertEquals(Arrays.asList("Are you home?"), contents(children("tbl_message")));
        waitUntil(() -> LocalBackend.sentPushes().stream().anyMatch(p -> p.token.equals("device-token-kofi")
                && p.title.equals("Chat from Ama Kouassi") && p.body.equals("Are you home?") && p.type.equals(MyUtils.PUSH_CHAT)));
        // Row 2 is the second message; a single tick means it has not been seen yet.
        assertEquals("\u2713", ((TextView) row(a.listView, 2).findViewById(R.id.txt_seen)).getText().toString());

        // Kofi's side is simulated by opening a chat with Ama as cur_user Kofi. cur_user is
        // swapped back before idling, so the double tick shows on Ama's screen.
        MyUtils.cur_user = user("user_kofi");                   // Kofi opens the chat on his phone
        chat(user("user_ama"));
        MyUtils.cur_user = user("user_ama");
        Session.idle();
        assertEquals("\u2713\u2713", ((TextView) row(a.listView, 2).findViewById(R.id.txt_seen)).getText().toString());

        // Setting Kofi's isTyping flag shows the typing line with his name.
        put("tbl_chat/" + ROOM + "/isTyping/user_kofi", true);
        assertEquals(View.VISIBLE, a.txt_typing.getVisibility());
        assertEquals("Kofi Yao is typing..", a.txt_typing.getText().toString());
    }

    @Test
    public void photoFromTheGalleryIsCroppedUploadedAndSentAsAnImageMessage() throws Exception {
        PrivateChatActivity a = chat(user("user_kofi"));
        // The picked photo is cropped and uploaded off the main thread; the message appears only
        // after the upload.
        Session.pickPhoto(a, R.id.img_attach);
        waitUntil(() -> !children("tbl_chat/" + ROOM + "/messages").isEmpty());

        MyMessage sent = children("tbl_chat/" + ROOM + "/messages").get(0);
        assertEquals("", sent.content);
        // The message carries no text and points at the uploaded file under storage/chat/.
        assertTrue(sent.file, sent.file.startsWith(LocalBackend.baseUrl() + "/storage/chat/"));
        // The inbox copy of an image message also has empty content.
        assertEquals(Arrays.asList(""), contents(children("tbl_message")));
    }

    @Test
    public void longPressCopiesSharesDeletesOwnAndDownloadsImages() throws Exception {
        LocalBackend.storeFile("chat/1", AppHost.photo(), "image/jpeg");
        String url = LocalBackend.baseUrl() + "/storage/chat/1";
        push("tbl_chat/" + ROOM + "/messages", message("user_kofi", "user_ama", "Call me", "", 1767300000000L));
        push("tbl_chat/" + ROOM + "/messages", message("user_ama", "user_kofi", "Later", "", 1767300060000L));
        push("tbl_chat/" + ROOM + "/messages", message("user_ama", "user_kofi", "", url, 1767300120000L));
        PrivateChatActivity a = chat(user("user_kofi"));

        // Position 0 is the header, so rows 1 to 3 are Call me, Later and the image.
        row(a.listView, 1).findViewById(R.id.txt_message).performLongClick();
        // Kofi's message offers no Delete entry.
        assertEquals(Arrays.asList("Copy", "Share"), sheetItems());      // no delete for the other's message
        pick("Copy");
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("Call me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(a.listView, 2).findViewById(R.id.txt_message).performLongClick();
        pick("Share");
        // Share starts a chooser; its EXTRA_INTENT holds the text. started with null skips the
        // class check.
        Intent share = started(a, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Later", share.getStringExtra(Intent.EXTRA_TEXT));
        row(a.listView, 2).findViewById(R.id.txt_message).performLongClick();
        pick("Delete");
        // Deleting Later moves the image up to row 2.
        assertEquals(Arrays.asList("Call me", ""), contents(children("tbl_chat/" + ROOM + "/messages")));

        row(a.listView, 2).findViewById(R.id.img_photo).performLongClick();
        // An image from Ama offers download, URL actions and delete.
        assertEquals(Arrays.asList("Download", "Copy URL", "Share URL", "Delete"), sheetItems());
        pick("Download");
        // The download ends with a toast naming the save folder; the saved file must match the
        // stored bytes.
        waitUntil(() -> ("Downloaded in " + App.MY_IMAGE_PATH).equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(App.MY_IMAGE_PATH).listFiles();
        assertEquals(1, saved.length);
        assertTrue(Arrays.equals(AppHost.photo(), Files.readAllBytes(saved[0].toPath())));
    }

    // ----- ImageViewerActivity -----

    @Test
    public void imageViewerShowsTheImageOfItsUrl() throws Exception {
        LocalBackend.storeFile("chat/2", AppHost.photo(), "image/jpeg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .putExtra("url", LocalBackend.baseUrl() + "/storage/chat/2");
        ImageViewerActivity v = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        ImageView image = v.findViewById(R.id.imageView);
        // The 64 px square photo fitted into the view (the 48 px placeholder is not scaled).
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == Math.min(image.getWidth(), image.getHeight())
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == Math.min(image.getWidth(), image.getHeight()));
        v.findViewById(R.id.img_back).performClick();
        // Back finishes the viewer.
        assertTrue(v.isFinishing());
    }

    // ----- GroupChatActivity -----

    @Test
    public void groupChatJoinsPostsTextAndImagesAndTogglesTheLike() throws Exception {
        GroupChatActivity g = groupChat();
        // Opening the group chat adds Ama to the threat's members and shows the count.
        assertEquals("user_ama", value("tbl_chat_group/threat_market/members/user_ama/uid"));
        assertEquals("People joined: 1", text(g, R.id.txt_member_count));

        g.edit_message.setText("Stay away from the east gate");
        g.img_send.performClick();
        Session.idle();
        Session.pickPhoto(g, R.id.img_attach);
        // The photo uploads off the main thread, so this waits for both posts.
        waitUntil(() -> children("tbl_chat_group/threat_market/messages").size() == 2);
        List<MyMessage> posted = children("tbl_chat_group/threat_market/messages");
        assertEquals(Arrays.asList("Stay away from the east gate", ""), contents(posted));
        // Group messages use the threat id as receiver.
        assertEquals("threat_market", posted.get(0).receiver_id);
        assertTrue(posted.get(1).file.startsWith(LocalBackend.baseUrl() + "/storage/chat/"));
        // Position 0 holds the threat header, so two posts give three positions.
        assertEquals(3, g.listView.getAdapter().getCount());

        View header = row(g.listView, 0);
        assertEquals("Pickpockets at the market", ((TextView) header.findViewById(R.id.txt_description)).getText().toString());
        assertEquals("Kofi Yao", ((TextView) header.findViewById(R.id.txt_user_name)).getText().toString());
        // The first tap adds a like record with Ama's uid and count 1. The second tap removes it,
        // leaving tbl_threat_like empty.
        header.findViewById(R.id.img_thumbup).performClick();
        Session.idle();
        assertEquals("user_ama", value("tbl_threat_like/" + onlyKey("tbl_threat_like") + "/uid"));
        assertEquals("1", ((TextView) header.findViewById(R.id.txt_thumbup_count)).getText().toString());
        header.findViewById(R.id.img_thumbup).performClick();
        Session.idle();
        assertNull(value("tbl_threat_like"));
    }

    // ----- rules the chats rest on -----

    @Test
    public void privateChatFindsTheRoomEitherWayRoundAndReplacesOnlyThatInboxCopy() {
        // Awa's rooms with Ama and with Kofi are decoys; the Kofi–Ama room is stored with Kofi's
        // uid first.
        push("tbl_chat/user_awauser_ama/messages", message("user_awa", "user_ama", "Hello Ama", "", 1767300000000L));
        push("tbl_chat/user_kofiuser_awa/messages", message("user_kofi", "user_awa", "Hello Awa", "", 1767300000000L));
        push("tbl_chat/user_kofiuser_ama/messages", message("user_kofi", "user_ama", "Call me", "", 1767300000000L));
        push("tbl_message", message("user_ama", "user_kofi", "old", "", 1767200000000L));
        push("tbl_message", message("user_ama", "user_awa", "for Awa", "", 1767200000000L));
        push("tbl_message", message("user_kofi", "user_ama", "Call me", "", 1767300000000L));
        PrivateChatActivity a = chat(user("user_kofi"));
        // The chat finds the existing room in either order and loads only its messages.
        assertEquals("user_kofiuser_ama", a.adChatRoom._id);
        assertEquals(Arrays.asList("Call me"), contents(a.adChatRoom.messages));

        send(a, "Calling now");
        assertEquals(Arrays.asList("Call me", "Calling now"), contents(children("tbl_chat/user_kofiuser_ama/messages")));
        // No second room is created under Ama-first order.
        assertNull(value("tbl_chat/" + ROOM));
        // Ama's earlier message to Kofi is replaced by the new one. Her message to Awa and Kofi's
        // message to her stay in place.
        assertEquals(Arrays.asList("for Awa", "Call me", "Calling now"), contents(children("tbl_message")));

        put("tbl_chat/user_kofiuser_ama/isTyping/user_kofi", true);
        assertEquals(View.VISIBLE, a.txt_typing.getVisibility());
        put("tbl_chat/user_kofiuser_ama/isTyping/user_kofi", false);
        assertEquals(View.GONE, a.txt_typing.getVisibility());
    }

    @Test
    public void groupChatMembersMayDeleteOnlyTheirOwnMessages() {
        push("tbl_chat_group/threat_market/messages", message("user_kofi", "threat_market", "Seen at noon", "", 1767300000000L));
        push("tbl_chat_group/threat_market/messages", message("user_ama", "threat_market", "Thanks", "", 1767300060000L));
        GroupChatActivity g = groupChat();

        row(g.listView, 1).findViewById(R.id.txt_message).performLongClick();
        pick("Delete");
        // Kofi's message is refused with a toast.
        assertEquals("You are not allowed to do this.", ShadowToast.getTextOfLatestToast());
        row(g.listView, 2).findViewById(R.id.txt_message).performLongClick();
        pick("Delete");
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Seen at noon"), contents(children("tbl_chat_group/threat_market/messages")));
        // Header plus the one remaining message.
        assertEquals(2, g.listView.getAdapter().getCount());
    }

    @Test
    public void inboxLoadsAfterProcessDeathKeepsBubblesInPlaceAndItsListenersEndWithIt() {
        MyUtils.array_friend1.add(user("user_kofi"));
        MyUtils.array_friend1.add(user("user_awa"));
        MyUtils.array_threat.add(threat());
        push("tbl_message", message("user_kofi", "user_ama", "Come home", "", 1767300000000L));
        // With cur_user cleared, the inbox must still load.
        MyUtils.cur_user = null;                                 // the process was killed
        ActivityController<MessageActivity> inbox = Robolectric.buildActivity(MessageActivity.class).setup();
        MessageActivity a = inbox.get();
        Session.idle();
        assertEquals(Arrays.asList("Come home", "Welcome to AlertStar. Add your family to see them on the map."), contents(a.array_total));

        ViewGroup family = row(a.listView, 0).findViewById(R.id.ly_friends1);
        // Status changes arrive live, but the family names keep their order.
        put("tbl_user/user_kofi/status", 2);
        put("tbl_user/user_awa/status", 1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < family.getChildCount(); i++) names.add(((TextView) family.getChildAt(i).findViewById(R.id.txt_name)).getText().toString());
        assertEquals(Arrays.asList("Kofi Yao", "Awa Traore"), names);

        // Rebuilding the header and the first row repeatedly must not add listeners, and destroy
        // must end them all.
        long live = listening();
        for (int i = 0; i < 3; i++) { row(a.listView, 0); row(a.listView, 1); }
        assertEquals(live, listening());
        inbox.destroy();
        assertEquals(0, listening());
    }

    @Test
    public void privateChatPushesByTheLiveStatusAndItsListenersEndWithIt() throws Exception {
        push("tbl_chat/" + ROOM + "/messages", message("user_kofi", "user_ama", "Call me", "", 1767300000000L));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class).putExtra("user", user("user_kofi"));
        ActivityController<PrivateChatActivity> chat = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup();
        Session.idle();
        // The status change arrives after the chat opened, so the push decision follows the live
        // value.
        put("tbl_user/user_kofi/status", 0);                     // Kofi goes offline
        send(chat.get(), "Are you there?");
        waitUntil(() -> LocalBackend.sentPushes().stream().anyMatch(p -> p.body.equals("Are you there?")));
        chat.destroy();
        // Destroy ends all listeners.
        assertEquals(0, listening());
    }

    @Test
    public void groupChatKeepsOneLikeListenerAndALongPressOnAnImageOpensOnlyTheSheet() {
        push("tbl_chat_group/threat_market/messages", message("user_kofi", "threat_market", "", "http://127.0.0.1/storage/chat/1", 1767300000000L));
        GroupChatActivity g = groupChat();
        // Rebuilding the header three times leaves a single like listener.
        for (int i = 0; i < 3; i++) row(g.listView, 0);
        assertEquals(1, listening("tbl_threat_like"));

        // Position 1 is the image message; its img_pic gets raw touch events.
        View image = g.listView.getChildAt(1).findViewById(R.id.img_pic);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The looper runs past the long-press timeout between down and up, so the gesture is a
        // long press, not a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        image.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Session.idle();
        assertEquals("Download", sheetItems().get(0));
        // Only the sheet opens; no activity is started.
        assertNull(shadowOf(g).getNextStartedActivity());
    }

    // ----- helpers -----

    /** How many live listeners the stand-in database holds on paths starting so. */
    static long listening(String... path) {
        // Reads the private registrations list of the FirebaseDatabase instance and matches each
        // registration's query path by prefix. With no argument the prefix is empty, so every
        // registration counts.
        List<?> all = ReflectionHelpers.getField(FirebaseDatabase.getInstance(), "registrations");
        return all.stream().filter(r -> ((String) ReflectionHelpers.getField(ReflectionHelpers.getField(r, "query"), "path"))
                .startsWith(path.length == 0 ? "" : path[0])).count();
    }

    static PrivateChatActivity chat(User other) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class).putExtra("user", other);
        PrivateChatActivity a = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
        Session.idle();
        return a;
    }

    static GroupChatActivity groupChat() {
        // The threat is read from tbl_threat so the intent carries the stored record with its id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class).putExtra("myThreat", threat());
        GroupChatActivity g = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        Session.idle();
        return g;
    }

    static void send(PrivateChatActivity a, String text) {
        a.edit_message.setText(text);
        a.img_send.performClick();
        Session.idle();
    }

    static View row(ListView list, int position) {
        // A null convertView builds a fresh row on every call, which is how tests rebuild rows to
        // check for duplicate listeners.
        View row = list.getAdapter().getView(position, null, list);
        Session.idle();
        return row;
    }

    static AdapterView<?> sheetList() {
        // The sheet's entries are the first AdapterView in the latest dialog.
        return AppHost.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AdapterView.class, l -> true);
    }

    static List<String> sheetItems() {
        List<String> titles = new ArrayList<>();
        AdapterView<?> list = sheetList();
        // Each entry is a MenuItem, listed by title.
        for (int i = 0; i < list.getCount(); i++) titles.add(((android.view.MenuItem) list.getItemAtPosition(i)).getTitle().toString());
        return titles;
    }

    /** Picks a bottom-sheet entry as the user taps it. */
    static void pick(String title) {
        AdapterView<?> list = sheetList();
        // Taps the entry at the position of its title.
        list.performItemClick(null, sheetItems().indexOf(title), 0);
        Session.idle();
    }

    static Intent started(Activity a, Class<?> cls) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // With a null class, the started intent is returned without checking its target.
        if (cls != null) assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static MyMessage message(String from, String to, String content, String file, long time) {
        // Every test message is an unread chat message titled "Message from <sender uid>"; the
        // timestamp map's value entry carries the time.
        MyMessage m = new MyMessage("", from, to, "Message from " + from, content, file, MyUtils.TYPE_CHAT, false);
        m.timestamp.put("value", time);
        return m;
    }

    static List<String> contents(List<MyMessage> messages) {
        List<String> out = new ArrayList<>();
        for (MyMessage m : messages) out.add(m.content);
        return out;
    }

    static void push(String path, Object value) {
        MyUtils.mDatabase.child(path).push().setValue(value);
        Session.idle();
    }

    static void put(String path, Object value) {
        Session.put(path, value);
    }

    static DataSnapshot snapshot(String path) {
        return Session.read(path);
    }

    static Object value(String path) {
        // Returns null where the path holds no data.
        return snapshot(path).getValue();
    }

    static String onlyKey(String path) {
        return snapshot(path).getChildren().iterator().next().getKey();
    }

    static List<MyMessage> children(String path) {
        List<MyMessage> out = new ArrayList<>();
        for (DataSnapshot d : snapshot(path).getChildren()) out.add(d.getValue(MyMessage.class));
        return out;
    }

    static User user(String uid) {
        // uid is filled from the path, because the stored value is read without its key.
        User u = snapshot("tbl_user/" + uid).getValue(User.class);
        u.uid = uid;
        return u;
    }

    static MyThreat threat() {
        MyThreat t = snapshot("tbl_threat/threat_market").getValue(MyThreat.class);
        t._id = "threat_market";
        return t;
    }

    /** Runs the main looper until the condition holds (work on other threads: HTTP, downloads). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms real sleep plus 25 ms of looper time, about 5 s. The final
        // assert fails if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(condition.getAsBoolean());
    }
}
