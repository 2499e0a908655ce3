/*
 * Launcher screen that rebuilds the whole user list on every change in the database. onCreate
 * stores the device's ANDROID_ID in the static userId. It then wires row taps to open ChatActivity
 * for that row and starts the listener. Each snapshot makes a fresh listUsers, with the own entry
 * first, and a fresh UserAdapterActivity. The favourites button flips the static filterFav and
 * gives the same list to a new adapter. Both statics outlive this instance.
 */
package com.sollador.justchat.chatrooms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Launcher: lists the users. Row 0 is always this device's own entry, which the adapter hides.
 */
public class WelcomeActivity extends Activity {
    static String userId;
    static String myFavStr = "";
    static boolean filterFav = false;
    ListView listView;
    ArrayList<HashMap<String, String>> listUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // The tests fix this value by setting ANDROID_ID, for example to me, before the activity
        // is created.
        userId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        listView = (ListView)findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(WelcomeActivity.this, ChatActivity.class);
                // The tapped position indexes listUsers directly, so rows must stay in list order.
                // Position 0 is the own, hidden entry.
                intent.putExtra("userid", listUsers.get(position).get("userid"));
                intent.putExtra("username", listUsers.get(position).get("username"));
                startActivity(intent);
            }
        });
        loadUsers();
    }

    private void loadUsers(){

        // The listener sits on the root, so a write anywhere, such as a new avatar, triggers a
        // full rebuild of the list.
        FirebaseDatabase.getInstance().getReference().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                listUsers = new ArrayList<HashMap<String, String>>();
                // The own entry always comes first with newmsg 0. If users/<id> is missing, its
                // name and status become the text "null".
                listUsers.add(userMap(userId, dataSnapshot.child("users").child(userId), "0"));

                for (DataSnapshot user : dataSnapshot.child("users").getChildren()) {
                    String uid = user.getKey();
                    if (!uid.equals(userId)) {
                        // the chat key as ChatActivity.createChatUid builds it
                        String chatUid = userId.hashCode() > uid.hashCode() ? userId + "_" + uid : uid + "_" + userId;
                        // The 000 child of a chat holds "1_" plus the id of whoever wrote last
                        // unread. For carl that is "1_carl" under carl_me, which gives newmsg 1.
                        Object mark = dataSnapshot.child(chatUid).child("000").getValue();
                        listUsers.add(userMap(uid, user, ("1_" + uid).equals(mark) ? "1" : "0"));
                    }
                }

                listView.setAdapter(new UserAdapterActivity(WelcomeActivity.this, listUsers));
            }

            @Override public void onCancelled(DatabaseError error) { }
        });
    }

    /**
     * String.valueOf turns a missing child into the four-letter text "null" rather than null.
     */
    private HashMap<String, String> userMap(String uid, DataSnapshot user, String newmsg){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("userid", uid);
        map.put("username", String.valueOf(user.child("username").getValue()));
        map.put("status", String.valueOf(user.child("status").getValue()));
        map.put("newmsg", newmsg);
        return map;
    }

    public void btnFavClick(View view) {
        filterFav = !filterFav;
        listView.setAdapter(new UserAdapterActivity(this, listUsers));
    }
}
