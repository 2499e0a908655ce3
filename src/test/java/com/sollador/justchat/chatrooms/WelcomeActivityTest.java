/*
 * Robolectric tests of the launcher list. NATIVE graphics lets the avatars that Picasso decodes
 * keep real pixels. fillDatabase writes three users and sets ANDROID_ID to "me", so the activity's
 * own id matches users/me. setUp then resets the static favourites flag, which would otherwise
 * carry over between tests, builds the activity and idles so the first snapshot has filled the
 * list. Row helpers index the ListView children, whose order follows listUsers, with the own row
 * at 0.
 */
package com.sollador.justchat.chatrooms;

import static com.sollador.justchat.chatrooms.ChatActivityTest.idle;
import static com.sollador.justchat.chatrooms.ChatActivityTest.put;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomeActivityTest {
    static final String AVATAR = new File("src/main/res/drawable/e3.png").getAbsolutePath();
    WelcomeActivity welcome;

    /** Waits for Picasso, which delivers on the main looper after a delay; null if nothing came. */
    static BitmapDrawable loadedImage(ImageView view) throws InterruptedException {
        // Each round advances looper time by 50 ms and sleeps 20 ms of real time so background
        // loading can finish. The loop ends after 40 rounds or once a BitmapDrawable is shown.
        for (int i = 0; i < 40 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable ? (BitmapDrawable) drawable : null;
    }

    /** Three users, me among them; bob is a favourite with an avatar, carl's last message is unread. */
    static void fillDatabase(String avatarPath) {
        // Clears the whole tree first, so the database holds exactly this fixture.
        put("", null);
        put("users/me/username", "Me");
        put("users/me/status", "online");
        put("users/bob/username", "Bob");
        put("users/bob/status", "online");
        put("users/carl/username", "Carl");
        put("users/carl/status", "offline");
        put("user_avatars/bob", "file://" + avatarPath);
        put("user_favorites/me", "bob");
        put("carl_me/000", "1_carl"); // "carl".hashCode() > "me".hashCode()
        // onCreate reads ANDROID_ID, so this must run before an activity is built.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "me");
    }

    @Before
    public void setUp() {
        fillDatabase(AVATAR);
        // filterFav is static, and a test that leaves it on would hide carl in later tests.
        WelcomeActivity.filterFav = false;
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle();
    }

    private View row(int position) {
        return welcome.listView.getChildAt(position);
    }

    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /**
     * Gives the drawable resource the image view was set from, such as online or offline.
     */
    private static int resource(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsUsersWithStatusMarksAndAvatar() throws InterruptedException {
        assertEquals(3, welcome.listView.getAdapter().getCount());
        // The own row counts toward the three rows but is INVISIBLE.
        assertEquals(View.INVISIBLE, row(0).getVisibility());
        View bob = row(1), carl = row(2);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.textView)).getText().toString());
        assertEquals("Carl", ((TextView) carl.findViewById(R.id.textView)).getText().toString());
        assertEquals(R.drawable.online, resource(bob, R.id.imageView3));
        assertEquals(R.drawable.offline, resource(carl, R.id.imageView3));
        // imageView4 is the unread mark, shown only for carl because carl_me/000 holds "1_carl".
        // imageView12 is the favourite mark, shown only for bob.
        assertEquals(View.GONE, shown(bob, R.id.imageView4));
        assertEquals(View.VISIBLE, shown(carl, R.id.imageView4));
        assertEquals(View.VISIBLE, shown(bob, R.id.imageView12));
        assertEquals(View.GONE, shown(carl, R.id.imageView12));

        BitmapDrawable avatar = loadedImage((ImageView) bob.findViewById(R.id.imageView2));
        assertNotNull(avatar);
        // Comparing one pixel of the decoded file with the shown bitmap proves the avatar file
        // itself was loaded.
        assertEquals(BitmapFactory.decodeFile(AVATAR).getPixel(16, 16), avatar.getBitmap().getPixel(16, 16));
    }

    /** How often the rows read favourites and avatars after both change; the list is rebuilt each time. */
    private static int[] readsAfterChanging(String favourites, String avatar) {
        ShadowLog.clear();
        put("user_favorites/me", favourites);
        put("user_avatars/bob", "file://" + avatar);
        idle();
        return new int[]{ShadowLog.getLogsForTag("favdata").size(), ShadowLog.getLogsForTag("avatar").size()};
    }

    @Test
    public void rowsOfAnEarlierListStopReading() {
        // Equal counts across two rounds show that rows of an earlier list no longer read.
        // Otherwise the second round would count their reads too.
        assertArrayEquals(readsAfterChanging("carl", "a.png"), readsAfterChanging("bob", "b.png"));
    }

    @Test
    public void favouritesFilterHidesOthersUntilToggledOff() {
        // The first click turns the filter on, so only favourite bob stays visible. The second
        // click turns it off and carl returns.
        welcome.findViewById(R.id.btnFav).performClick();
        idle();
        assertEquals(View.VISIBLE, row(1).getVisibility());
        assertEquals(View.GONE, row(2).getVisibility());

        welcome.findViewById(R.id.btnFav).performClick();
        idle();
        assertEquals(View.VISIBLE, row(2).getVisibility());
    }

    @Test
    public void tappingRowOpensChatWithThatUser() throws InterruptedException {
        ListView list = welcome.listView;
        // Position 1 is bob, because position 0 is the own hidden row.
        list.performItemClick(row(1), 1, 0);
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("bob", intent.getStringExtra("userid"));

        // Building ChatActivity from the captured intent checks that the userid and username
        // extras carry through to its title and avatar.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        assertEquals("Chat with Bob", chat.textViewTitle.getText().toString());
        assertNotNull(loadedImage(chat.imageViewAvatar));
    }
}
