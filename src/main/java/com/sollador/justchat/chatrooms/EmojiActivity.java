/*
 * Feeds the emoji popup's grid from a list of maps that the caller owns and keeps. getCount and
 * getView are the only methods that read the list: each grid cell inflates or reuses one
 * emoji_activity layout and shows the drawable whose id is stored as text under emojires.
 */
package com.sollador.justchat.chatrooms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid adapter for the emoji popup; each map holds the emoji code and, under emojires, the id of
 * its drawable as a string.
 */
public class EmojiActivity extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String>> mItems;

    public EmojiActivity(Context c, ArrayList<HashMap<String, String>> items) {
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
        // Grid recycling hands back a row that was already inflated, so a new layout is inflated
        // only when none is offered.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.emoji_activity, null);
        }

        ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
        // Integer.parseInt throws NumberFormatException when a map has no emojires entry or holds
        // non-numeric text, so every map needs a numeric resource id.
        imageView.setImageResource(Integer.parseInt(mItems.get(position).get("emojires")));

        return v;
    }
}
