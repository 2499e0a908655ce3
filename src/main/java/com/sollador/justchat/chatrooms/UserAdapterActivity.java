/*
 * List adapter for the user list. Each item map supplies username, status, newmsg and userid,
 * which getView turns into the name, an online or offline icon and a new-message icon. The avatar
 * and favourite star come from one-off database reads. Favourite state is read from user_favorites
 * under the signed-in user's id and merged into WelcomeActivity.myFavStr, and while
 * WelcomeActivity.filterFav is set, rows that are not favourites are collapsed. Row 0 is kept but
 * drawn invisible.
 */
package com.sollador.justchat.chatrooms;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class UserAdapterActivity extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String>> mItems;

    /**
     * One view type per row means a recycled view only ever comes back for the same position, so
     * the visibility and height changes made in getView never carry over to another user's row.
     */
    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }


    public UserAdapterActivity(Context c, ArrayList<HashMap<String, String>> items) {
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

        FirebaseDatabase database = FirebaseDatabase.getInstance();

        View v = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.welcome_activity, null);
        }


        TextView textViewName = (TextView)v.findViewById(R.id.textView);
        ImageView imageViewStatus = (ImageView) v.findViewById(R.id.imageView3);
        ImageView imageViewNewMsg = (ImageView) v.findViewById(R.id.imageView4);
        ImageView imageViewAvatar = (ImageView) v.findViewById(R.id.imageView2);
        ImageView imageViewStar = (ImageView) v.findViewById(R.id.imageView12);

        textViewName.setText(mItems.get(position).get("username"));

        // Any status other than "online" shows the offline icon.
        if(mItems.get(position).get("status").equals("online")){
            imageViewStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.online));
        }else{
            imageViewStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.offline));
        }

        // Only "1" shows the new-message icon; any other value hides it.
        if(mItems.get(position).get("newmsg").equals("1")){
            imageViewNewMsg.setVisibility(View.VISIBLE);
        }else{
            imageViewNewMsg.setVisibility(View.GONE);
        }

        // Each bind reads the avatar and favourites once; WelcomeActivity rebuilds the list when
        // the database changes.
        getUsersAvatar(mItems.get(position).get("userid"), imageViewAvatar, database);


        // Row 0 stays in the list and keeps its space, but it is invisible and skips the favourite
        // lookup.
        if(position==0) {
            v.setVisibility(View.INVISIBLE);
        }else{
            // show the favorite star, or hide the row when filtering by favorites
        getIfUserIsFavorite(mItems.get(position).get("userid"), imageViewStar, database, v);
        }

        return v;
    }


    private void getIfUserIsFavorite(final String userid, final ImageView imgstar, final FirebaseDatabase db,
                                     final View v){

       // The user's favourites are read as one string and matched with contains, so membership is
       // a substring test.
       final DatabaseReference userFav = db.getReference("user_favorites")
                .child(WelcomeActivity.userId);
        userFav.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If there is no favourites node, neither the star nor the row is touched.
                if (dataSnapshot.getValue()!=null) {
                    String favdata = (String)dataSnapshot.getValue();
                    Log.e("favdata", favdata);
                    if(favdata.contains(userid)) {
                        // Adds each id to the shared comma-joined myFavStr only once, e.g. "x"
                        // becomes "x,u7" the first time u7 is found.
                        if (!WelcomeActivity.myFavStr.contains(userid)) {
                            WelcomeActivity.myFavStr = WelcomeActivity.myFavStr + "," + userid;
                        }
                        imgstar.setVisibility(View.VISIBLE);
                    }else{//user is not in favorites need to hide chat item
                        imgstar.setVisibility(View.GONE);
                        if(WelcomeActivity.filterFav) {
                            v.setVisibility(View.GONE);
                            // The row is collapsed to 1 pixel rather than removed, because the
                            // adapter's item count stays the same.
                            v.getLayoutParams().height = 1;
                        }
                    }
                }
            }
            @Override public void onCancelled(DatabaseError error) { }
        });

    }



    private void getUsersAvatar(String uid, final ImageView aImg, FirebaseDatabase db){

        final DatabaseReference userAvatar = db.getReference("user_avatars")
                .child(uid);
        userAvatar.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue()!=null) {
                    Log.e("avatar", dataSnapshot.getKey() + dataSnapshot.getValue());
                    // Uses the adapter's context; the load is asynchronous, so the image appears
                    // after the row is shown.
                    Picasso.with(mContext).load((String)dataSnapshot.getValue())
                            .into(aImg);
                }
            }
            @Override public void onCancelled(DatabaseError error) { }
        });

    }
}
