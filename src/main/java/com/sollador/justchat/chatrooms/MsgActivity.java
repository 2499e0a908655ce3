/*
 * List adapter that turns ChatActivity's messages into chat bubbles. Each item is a map whose msg
 * holds the sender id and the text joined by "|:|", and whose utime holds the database key in
 * seconds. getView formats that time and chooses the bubble's side by comparing the sender with
 * targetUserId. It then replaces every emoji code in the text with an inline image span. The
 * constructor keeps the caller's list itself, and ChatActivity supplies a new one with each
 * snapshot.
 */
package com.sollador.justchat.chatrooms;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MsgActivity extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String>> mItems;



    public MsgActivity(Context c, ArrayList<HashMap<String, String>> items) {
        mContext = c;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        // Reuses a recycled row when the list offers one; the text, time, background and gravity
        // are all set again below, so a reused row keeps nothing from its last message.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.msg_activity, null);
        }

        TextView textViewMsg = (TextView)v.findViewById(R.id.textView);
        TextView textViewTime = (TextView)v.findViewById(R.id.textViewTime);
        LinearLayout msgLayout = (LinearLayout)v.findViewById(R.id.msgLayout);
        RelativeLayout msgWrapper = (RelativeLayout)v.findViewById(R.id.msgWrapper);
        String rawmsg = mItems.get(position).get("msg");
        // split takes a regex, so the separator's characters are escaped; "u1|:|hi" yields ["u1",
        // "hi"].
        String[] rawmsgarr = rawmsg.split("\\|\\:\\|");

        // Long.valueOf throws NumberFormatException on a non-numeric key, and ChatActivity drops
        // the "000" marker before items reach this point. The key is in seconds, e.g. 60 becomes
        // 60000 ms.
        long unixSeconds = Long.valueOf(mItems.get(position).get("utime"));
        Date date = new Date(unixSeconds*1000L); // *1000 is to convert seconds to milliseconds
        // Uses the device's default locale and time zone, so the same key can show different clock
        // times on different devices.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm"); // the format of your date
        String formattedDate = sdf.format(date);

        textViewTime.setText(formattedDate);



        // A value without the separator splits into a single element, leaving the text empty.
        String msg = rawmsgarr.length > 1 ? rawmsgarr[1] : "";

        // Messages from the chat partner go left with the incoming shape; every other sender,
        // including the user, goes right.
        if(rawmsgarr[0].equals(mItems.get(position).get("targetUserId"))){
            msgLayout.setBackgroundResource(R.drawable.shape_in);
            msgWrapper.setGravity(Gravity.LEFT);
        }else{
            msgLayout.setBackgroundResource(R.drawable.shape_out);
            msgWrapper.setGravity(Gravity.RIGHT);
        }


        //replace emoji

        SpannableString text = new SpannableString (msg);
        if(msg.contains(":)")) {
            // Searching again from index + 1 finds every occurrence: "a :) b :)" gets spans at 2
            // to 4 and 7 to 9. Each span's end is the index plus the code's length.
            for (int index = msg.indexOf(":)"); index >= 0; index = msg.indexOf(":)", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e1);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains("<3")) {
            for (int index = msg.indexOf("<3"); index >= 0; index = msg.indexOf("<3", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e2);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains(":D")) {
            for (int index = msg.indexOf(":D"); index >= 0; index = msg.indexOf(":D", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e3);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains(":(")) {
            for (int index = msg.indexOf(":("); index >= 0; index = msg.indexOf(":(", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e4);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains(":grin:")) {
            for (int index = msg.indexOf(":grin:"); index >= 0; index = msg.indexOf(":grin:", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e5);
                // Longer codes need their own span length, here 6 for ":grin:"; a mismatched
                // length would cover a neighbouring character or leave part of the code showing.
                text.setSpan (is, index, index + 6, 0);
            }
        }
        if(msg.contains(":|")) {
            for (int index = msg.indexOf(":|"); index >= 0; index = msg.indexOf(":|", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e6);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains(":_(")) {
            for (int index = msg.indexOf(":_("); index >= 0; index = msg.indexOf(":_(", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e7);
                text.setSpan (is, index, index + 3, 0);
            }
        }
        if(msg.contains(":angry:")) {
            for (int index = msg.indexOf(":angry:"); index >= 0; index = msg.indexOf(":angry:", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e8);
                // 7 is the length of ":angry:".
                text.setSpan (is, index, index + 7, 0);
            }
        }
        if(msg.contains(";)")) {
            for (int index = msg.indexOf(";)"); index >= 0; index = msg.indexOf(";)", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e9);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains(">(")) {
            for (int index = msg.indexOf(">("); index >= 0; index = msg.indexOf(">(", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e10);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains(";,")) {
            for (int index = msg.indexOf(";,"); index >= 0; index = msg.indexOf(";,", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e11);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains(":*")) {
            for (int index = msg.indexOf(":*"); index >= 0; index = msg.indexOf(":*", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e12);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains("?|")) {
            for (int index = msg.indexOf("?|"); index >= 0; index = msg.indexOf("?|", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e13);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains(":P")) {
            for (int index = msg.indexOf(":P"); index >= 0; index = msg.indexOf(":P", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e14);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains(":X")) {
            for (int index = msg.indexOf(":X"); index >= 0; index = msg.indexOf(":X", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e15);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains(":S")) {
            for (int index = msg.indexOf(":S"); index >= 0; index = msg.indexOf(":S", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e16);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains(":_o")) {
            for (int index = msg.indexOf(":_o"); index >= 0; index = msg.indexOf(":_o", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e17);
                // 3 is the length of ":_o", as for ":_(" above.
                text.setSpan (is, index, index + 3, 0);
            }
        }
        if(msg.contains("8)")) {
            for (int index = msg.indexOf("8)"); index >= 0; index = msg.indexOf("8)", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e18);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains(":@")) {
            for (int index = msg.indexOf(":@"); index >= 0; index = msg.indexOf(":@", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e19);
                text.setSpan (is, index, index + 2, 0);
            }
        }
        if(msg.contains(":shy:")) {
            for (int index = msg.indexOf(":shy:"); index >= 0; index = msg.indexOf(":shy:", index + 1)) {
                ImageSpan is = new ImageSpan(mContext, R.drawable.e25);
                // ":shy:" is five characters and maps to e25, the last entry of ChatActivity's
                // emojisRes, keeping the two tables in step.
                text.setSpan (is, index, index + 5, 0);
            }
        }


        textViewMsg.setText(text);

        return v;
    }
}
