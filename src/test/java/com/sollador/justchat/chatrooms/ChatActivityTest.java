/*
 * Robolectric tests of ChatActivity against the in-memory FirebaseDatabase. Their static helpers
 * are reused by the other test classes. Writes go through put. Every listener call is posted to
 * the main looper, so each test idles the looper before it reads views or stored values. setUp
 * empties the tree, makes the own id "me" and sets the zone to UTC, so stored second keys format
 * the same on any host.
 */
package com.sollador.justchat.chatrooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Runs every task queued on the main looper, which is where the database's listener callbacks
     * arrive.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The path is relative to the root, so "" means the whole tree, and a null value removes the
     * node with all its children.
     */
    static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /**
     * The single-value callback is queued, so got[0] is filled only during the idle call. Null
     * means nothing is stored at that path.
     */
    static Object read(String path) {
        final Object[] got = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { got[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return got[0];
    }

    /**
     * setup drives the activity through create, start and resume. The idle call then delivers the
     * first snapshots, so the list is populated on return.
     */
    static ActivityController<ChatActivity> start(String userid) {
        Intent intent = new Intent().putExtra("userid", userid).putExtra("username", "Ann");
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        idle();
        return screen;
    }

    static ChatActivity open(String userid) {
        return start(userid).get();
    }

    @Before
    public void setUp() {
        // The database is one instance per process and survives between tests, so the whole tree
        // is cleared first.
        put("", null);
        WelcomeActivity.userId = "me";
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Masks out vertical bits, so the value compares directly with Gravity.LEFT for the other side
     * or Gravity.RIGHT for own messages.
     */
    private static int side(View row) {
        return ((RelativeLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    /**
     * Gives the drawable resource the bubble background was inflated from, either shape_in or
     * shape_out.
     */
    private static int bubble(View row) {
        return shadowOf(row.findViewById(R.id.msgLayout).getBackground()).getCreatedFromResId();
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    /**
     * Counts the ImageSpans over the message text, one per emoticon drawn as an image.
     */
    private static int spans(View row) {
        CharSequence text = text(row, R.id.textView);
        return ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length;
    }

    /**
     * Messages are a minute apart and even i is ann, so i equals 29 is the last message and is
     * "me". Under UTC its key 1500000000 + 60 * 29 formats as the asserted time.
     */
    @Test
    public void conversationShowsBubblesAndScrollsToNewest() {
        ChatActivity chat = open("ann");
        for (int i = 0; i < 30; i++) {
            put(chat.chatUid + "/" + (1500000000 + 60 * i), (i % 2 == 0 ? "ann" : "me") + "|:|hi :) " + i);
        }
        put(chat.chatUid + "/000", "1_me");
        idle();

        ListView list = chat.listView;
        assertEquals(30, list.getAdapter().getCount());
        assertEquals(29, list.getLastVisiblePosition());
        // The list is scrolled to the end, so the last two children hold messages 28 (ann) and 29
        // (me).
        View theirs = list.getChildAt(list.getChildCount() - 2);
        View mine = list.getChildAt(list.getChildCount() - 1);
        assertEquals(Gravity.LEFT, side(theirs));
        assertEquals(R.drawable.shape_in, bubble(theirs));
        assertEquals(Gravity.RIGHT, side(mine));
        assertEquals(R.drawable.shape_out, bubble(mine));
        assertEquals("hi :) 29", text(mine, R.id.textView).toString());
        // The text keeps the characters ":)" while one image span covers them.
        assertEquals(1, spans(mine));
        assertEquals("14/07/2017 03:09", text(mine, R.id.textViewTime).toString());
    }

    @Test
    public void messageBodyRules() {
        ChatActivity chat = open("ann");
        // A value without the "|:|" separator shows an empty body. The next message has five
        // emoticons, and the two adjacent ":)" count separately.
        put(chat.chatUid + "/1500000000", "ann");
        put(chat.chatUid + "/1500000060", "me|:|:):) <3 :shy: :grin:");
        idle();

        assertEquals("", text(chat.listView.getChildAt(0), R.id.textView).toString());
        assertEquals(5, spans(chat.listView.getChildAt(1)));
    }

    /**
     * The key depends only on the two ids, not on which side opens the chat.
     */
    @Test
    public void chatKeyIsTheSameFromBothSides() {
        WelcomeActivity.userId = "ann";
        String fromAnn = open("me").chatUid;
        WelcomeActivity.userId = "me";
        assertEquals(fromAnn, open("ann").chatUid);
    }

    @Test
    public void sendStoresMessageAndMarkOnlyWhenNotEmpty() {
        ChatActivity chat = open("ann");
        chat.btnEmoji.performClick();
        chat.editText.setText("hello :D");
        // Keys are epoch seconds, so the send is bracketed by two readings in case a second
        // boundary is crossed.
        long before = System.currentTimeMillis() / 1000L;
        chat.findViewById(R.id.btnSend).performClick();
        long after = System.currentTimeMillis() / 1000L;
        idle();

        Map<?, ?> stored = (Map<?, ?>) read(chat.chatUid);
        // The node holds exactly the mark 000, set to "1_me", plus one message. The message key is
        // the send time in seconds, and its value is the sender, the separator and the text.
        assertEquals(2, stored.size());
        assertEquals("1_me", stored.remove("000"));
        Map.Entry<?, ?> msg = stored.entrySet().iterator().next();
        long key = Long.parseLong((String) msg.getKey());
        assertTrue(key >= before && key <= after);
        assertEquals("me|:|hello :D", msg.getValue());
        assertEquals("", chat.editText.getText().toString());
        assertEquals(View.GONE, chat.emojiPopup.getVisibility());

        chat.editText.setText("again");
        chat.findViewById(R.id.btnSend).performClick();
        idle();
        assertEquals(3, ((Map<?, ?>) read(chat.chatUid)).size());

        // The previous send cleared the text box, so this click has nothing to send. The asserted
        // null shows that neither a message nor a mark is written.
        put(chat.chatUid, null);
        chat.findViewById(R.id.btnSend).performClick();
        idle();
        assertNull(read(chat.chatUid));
    }

    @Test
    public void emojiPickerTogglesAndReplacesSelection() {
        ChatActivity chat = open("ann");
        chat.btnEmoji.performClick();
        assertEquals(View.VISIBLE, chat.emojiPopup.getVisibility());
        // Twenty emoji are offered, and the last one, at position 19, shows drawable e25.
        assertEquals(20, chat.gridView.getAdapter().getCount());
        ImageView last = (ImageView) chat.gridView.getAdapter().getView(19, null, chat.gridView);
        assertEquals(R.drawable.e25, shadowOf(last.getDrawable()).getCreatedFromResId());

        chat.editText.setText("abcd");
        // The anchor is after the focus, and the picked emoji still replaces "bc" whatever the
        // order of the ends. Item 2 inserts ":D".
        chat.editText.setSelection(3, 1);
        chat.gridView.performItemClick(null, 2, 0);
        assertEquals("a:Dd", chat.editText.getText().toString());

        chat.btnEmoji.performClick();
        assertEquals(View.GONE, chat.emojiPopup.getVisibility());
    }

    @Test
    public void backMarksOtherUsersMessageReadOnce() {
        ActivityController<ChatActivity> screen = start("dan");
        ChatActivity chat = screen.get();
        String mark = chat.chatUid + "/000";
        // The last unread message is dan's, so going back writes "0" to the mark and finishes the
        // screen.
        put(mark, "1_dan");
        chat.onBackPressed();
        idle();
        assertEquals("0", read(mark));
        assertTrue(chat.isFinishing());

        screen.pause().stop().destroy();
        // The logs are cleared after destroy, so only reads made by the destroyed screen would be
        // counted.
        ShadowLog.clear();
        put(mark, "1_dan");
        put(chat.chatUid + "/1500000000", "dan|:|later");
        put("user_avatars/dan", "file://later.png");
        idle();
        // None of these writes reach the destroyed activity: the mark keeps "1_dan", the list
        // stays empty and no avatar is read.
        assertEquals("1_dan", read(mark));
        assertEquals(0, chat.listView.getAdapter().getCount());
        assertTrue(ShadowLog.getLogsForTag("avatar").isEmpty());

        // If the last message is the own one, going back leaves the mark unchanged.
        put(mark, "1_me");
        open("dan").onBackPressed();
        idle();
        assertEquals("1_me", read(mark));
    }
}
