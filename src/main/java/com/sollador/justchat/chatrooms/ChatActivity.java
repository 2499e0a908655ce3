/*
 * Shows a one-to-one chat between the signed-in user (WelcomeActivity.userId) and the user whose
 * id and name arrive as intent extras. The chat lives in a Firebase Realtime Database node whose
 * key joins both ids. onCreate binds the views, sets the title and builds that key, then attaches
 * live listeners for the partner's avatar and for the chat node. Each chat update rebuilds the
 * message list and hands it to a MsgActivity adapter. Sending writes a timestamp-keyed child and
 * sets the "000" unread marker, which going back clears when the other user wrote last.
 */
package com.sollador.justchat.chatrooms;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatActivity extends Activity {
    /**
     * Database key of this chat's node, set by createChatUid; loadUsersMessages, sendMessage and
     * onBackPressed all read it, so it must be set before any of them runs.
     */
    String chatUid;
    /**
     * Emoji codes paired by index with emojisRes, so code i shows drawable i, e.g. ":grin:" at
     * index 4 with e5. Both arrays hold 20 entries, and MsgActivity maps the same codes to the
     * same drawables, so a new emoji must go into all three places.
     */
    String[] emojis = {":)","<3",":D",":(",":grin:",":|",":_(",":angry:",";)", ">(", ";,", ":*",
            "?|",":P",":X",":S",":_o","8)",":@", ":shy:"};
    int[] emojisRes = {R.drawable.e1,R.drawable.e2,R.drawable.e3,R.drawable.e4,R.drawable.e5,R.drawable.e6,R.drawable.e7,
            R.drawable.e8,R.drawable.e9,R.drawable.e10,R.drawable.e11,R.drawable.e12,R.drawable.e13,R.drawable.e14,
            R.drawable.e15,R.drawable.e16,R.drawable.e17,R.drawable.e18,R.drawable.e19,R.drawable.e25};
    EditText editText;
    ListView listView;
    /**
     * Messages from the latest snapshot, one map per message with keys msg, utime, targetUserId
     * and targetUserName. It is null until the first snapshot arrives, which sendMessage checks
     * for.
     */
    ArrayList<HashMap<String, String>> listMessages;
    RelativeLayout emojiPopup;
    GridView gridView;
    ImageButton btnEmoji;
    ImageView imageViewAvatar;
    TextView textViewTitle;
    DatabaseReference userAvatar, chatRef;
    /**
     * Kept so onDestroy can remove exactly the listeners added in loadAvatar and
     * loadUsersMessages.
     */
    ValueEventListener avatarListener, chatListener;
    /**
     * True between onStart and onStop of a chat screen; being static, it is shared by all
     * instances and can be read without one.
     */
    static boolean active = false;



    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chat);

        // Order matters: views are bound before loadInfo and loadAvatar use them, and chatUid is
        // built before loadUsersMessages reads it.
        initGuiElements();
        loadInfo();
        createChatUid(WelcomeActivity.userId, getIntent().getStringExtra("userid"));
        loadAvatar();
        loadUsersMessages();
        populateEmojiGrid();

    }

    private void loadAvatar(){

        userAvatar = FirebaseDatabase.getInstance().getReference("user_avatars")
                .child(getIntent().getStringExtra("userid"));
        // Live listener, so a changed avatar URL reloads the header image for as long as the
        // screen exists.
        avatarListener = userAvatar.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue()!=null) {
                    Log.e("avatar", dataSnapshot.getKey() + dataSnapshot.getValue());
                    // The stored value is used as an image URL and loaded asynchronously into the
                    // header view.
                    Picasso.with(getApplicationContext()).load((String)dataSnapshot.getValue())
                            .into(imageViewAvatar);
                }
            }
            @Override public void onCancelled(DatabaseError error) { }
        });



    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed screen stops hearing its avatar and chat.
        userAvatar.removeEventListener(avatarListener);
        chatRef.removeEventListener(chatListener);
    }

    @Override
    public void onBackPressed(){
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        // The "000" child is not a message: it holds the unread marker that sendMessage writes as
        // "1_" plus the sender id, or "0" once read.
        final DatabaseReference msgReadRef = database.getReference(chatUid).child("000");
        msgReadRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if(dataSnapshot.getValue(String.class)!=null) {
                    String value = dataSnapshot.getValue(String.class);
                    // Reset only when the marker does not carry this user's id, i.e. the last
                    // message came from the other user. The mark is read once, so a message that
                    // arrives after finish stays unread.
                    if(!value.contains(WelcomeActivity.userId)) {
                        msgReadRef.setValue("0");
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });



        // Called right after the read is started, so the screen closes without waiting for its
        // result.
        finish();
    }


    private void initGuiElements(){
        listView = (ListView)findViewById(R.id.listView);
        editText = (EditText)findViewById(R.id.editText);
        gridView = (GridView)findViewById(R.id.gridView);
        emojiPopup = (RelativeLayout)findViewById(R.id.emojiPopup);
        btnEmoji = (ImageButton)findViewById(R.id.btnEmoji);
        imageViewAvatar = (ImageView)findViewById(R.id.imageView6);
        textViewTitle = (TextView)findViewById(R.id.textView4);
    }

    private void populateEmojiGrid(){

        final ArrayList<HashMap<String, String>> listEmoji = new ArrayList<HashMap<String, String>>();
        for(int i=0;i<emojis.length;i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("emoji", emojis[i]);
            map.put("emojires", String.valueOf(emojisRes[i]));
            listEmoji.add(map);
        }

        final EmojiActivity adapterEmoji = new EmojiActivity(getApplicationContext(),listEmoji);
        gridView.setAdapter(adapterEmoji);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A field with no selection can report -1, so both ends are clamped to 0.
                int start = Math.max(editText.getSelectionStart(), 0);
                int end = Math.max(editText.getSelectionEnd(), 0);
                // min and max cover a selection made backwards, e.g. start 5 and end 2 replaces
                // characters 2 to 5; with no selection the code is simply inserted at the cursor.
                editText.getText().replace(Math.min(start, end), Math.max(start, end),
                        listEmoji.get(position).get("emoji"), 0, listEmoji.get(position).get("emoji").length());

            }
        });
    }


    private void createChatUid(String u1, String u2){

        // Ordering the ids by hashCode lets both participants build the same key whichever side
        // opens the chat: if u1 hashes to 9 and u2 to 4 the key is u1_u2, and the partner, calling
        // with the arguments swapped, takes the else branch and gets the same string.
        if(u1.hashCode()>u2.hashCode()){
            chatUid = u1 +"_"+ u2;
        }else{
            chatUid = u2 +"_"+ u1;
        }
    }

    private void loadInfo(){
        textViewTitle.setText("Chat with " + getIntent().getStringExtra("username"));
    }

    /**
     * The listener fires once with the current data and again on every change, and each time the
     * whole list is rebuilt from scratch.
     */
    private void loadUsersMessages(){

        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        chatRef = database.getReference(chatUid);

        chatListener = chatRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                listMessages = new ArrayList<HashMap<String, String>>();
                listMessages.clear();

                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {

                    Log.e("fblog", (String) postSnapshot.getValue());

                    // Skips the unread marker so that only timestamp-keyed children become
                    // messages.
                    if(!postSnapshot.getKey().equals("000")) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("msg", (String) postSnapshot.getValue());
                        map.put("utime", postSnapshot.getKey());
                        // Each message carries the partner's id so MsgActivity can place it on the
                        // incoming or outgoing side.
                        map.put("targetUserId", getIntent().getStringExtra("userid"));
                        map.put("targetUserName", getIntent().getStringExtra("username"));
                        listMessages.add(map);
                    }
                }

                listView.onSaveInstanceState();
                // A fresh adapter per snapshot replaces the previous list wholesale.
                final MsgActivity adapter = new MsgActivity(getApplicationContext(), listMessages);
                listView.setAdapter(adapter);

                // Posted so the jump to the last message runs after the list has laid out the new
                // adapter's rows.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(adapter.getCount() - 1);

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Only logs; the list keeps whatever it last showed.
                Log.e("fblog", "Failed to read value.", error.toException());
            }
        });

    }

    public void btnSendClick(View view) {

        sendMessage(editText.getText().toString());

    }

    private void sendMessage(String s){

        // Empty input writes nothing but still falls through to clear the field and hide the
        // popup.
        if(s.length()>0) {
            // The key is seconds, matching MsgActivity, which multiplies it by 1000 for display.
            // A second that already holds a message moves on to the next, so none is overwritten.
            long unixTime = System.currentTimeMillis() / 1000L;
            // Trace: keys 100 and 101 exist and the clock gives 100; the first match moves it to
            // 101 and the second to 102. One pass steps over a run like this only because the
            // taken keys are met in ascending order.
            if (listMessages != null) {
                for (HashMap<String, String> m : listMessages) {
                    if (m.get("utime").equals(String.valueOf(unixTime))) {
                        unixTime++;
                    }
                }
            }

            FirebaseDatabase database = FirebaseDatabase.getInstance();

                DatabaseReference msgRef = database.getReference(chatUid).child(String.valueOf(unixTime));
                // The stored value is the sender id, the "|:|" separator and the text; MsgActivity
                // splits on that separator.
                msgRef.setValue(WelcomeActivity.userId + "|:|" + s);



            // mark the chat as having an unread message from this user
            DatabaseReference msgReadRef = database.getReference(chatUid).child("000");
            // The marker embeds the sender's id so that onBackPressed on the sender's own screen
            // leaves it set.
            msgReadRef.setValue("1_"+WelcomeActivity.userId);
        }

        editText.setText("");
        emojiPopup.setVisibility(View.GONE);

    }

    public void btnEmojiClick(View view) {

        // Toggles the emoji grid; sendMessage also hides it after each send.
        if(emojiPopup.getVisibility()==View.VISIBLE){
            emojiPopup.setVisibility(View.GONE);
        }else{
            emojiPopup.setVisibility(View.VISIBLE);
        }

    }
}
