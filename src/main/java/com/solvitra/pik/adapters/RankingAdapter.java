/*
 * Shows the user ranking as rows with position, name, shutter points and a Picasso-loaded avatar,
 * recycling rows through a ViewHolder kept in the view's tag. The first row is highlighted in
 * light blue and bold only when a user is logged in and that row's id equals the stored user id.
 * Tapping a row sends an analytics event carrying the ranking position. It then opens
 * ProfileActivity with the user as JSON, animating the avatar on Lollipop and newer.
 */
package com.solvitra.pik.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvitra.pik.R;
import com.solvitra.pik.activities.MainApplication;
import com.solvitra.pik.activities.ProfileActivity;
import com.solvitra.pik.obj.User;
import com.solvitra.pik.utils.PikSharedPreferences;
import com.solvitra.pik.views.CircleImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;

public class RankingAdapter extends ArrayAdapter<User> {
    public RankingAdapter(Context context, ArrayList<User> users) {
       super(context, R.layout.ranking_user_item, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final User user = getItem(position);
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.ranking_user_item,
                    parent, false);
            viewHolder.rlRowWrapper = (RelativeLayout) convertView.findViewById(R.id.rlRowWrapper);
            viewHolder.civAvatar = (CircleImageView) convertView.findViewById(R.id.civAvatar);
            viewHolder.tvRank = (TextView) convertView.findViewById(R.id.tvRank);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.tvShutterPoints = (TextView) convertView.findViewById(R.id.tvShutterPoints);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Concatenating an empty string turns the numeric position into text. An int passed
        // straight to setText would be read as a string resource id.
        viewHolder.tvRank.setText(user.getRankingPosition() + "");
        viewHolder.tvName.setText(user.getName() + "");
        // The shutter points are passed as a format argument to the ranking_shutter_points string.
        viewHolder.tvShutterPoints.setText(getContext().getString(R.string.ranking_shutter_points,
                user.getShutterPoints()));

        // The highlight applies to index 0 only. For example, the logged-in user shown at index 3
        // gets the plain white style. isLogged is checked before the id comparison, so that
        // comparison is skipped when no one is logged in.
        if (position == 0
                && PikSharedPreferences.getInstance().isLogged(getContext())
                && user.getId().equals(PikSharedPreferences.getInstance().getUserId(getContext()))) {
            viewHolder.rlRowWrapper.setBackgroundResource(R.color.light_blue_pik);
            viewHolder.tvRank.setTypeface(null, Typeface.BOLD);
            viewHolder.tvName.setTypeface(null, Typeface.BOLD);
            viewHolder.tvShutterPoints.setTypeface(null, Typeface.BOLD);
        } else {
            // The reset to white and normal weight is needed because a recycled view may
            // previously have been the highlighted row.
            viewHolder.rlRowWrapper.setBackgroundResource(R.color.white);
            viewHolder.tvRank.setTypeface(null, Typeface.NORMAL);
            viewHolder.tvName.setTypeface(null, Typeface.NORMAL);
            viewHolder.tvShutterPoints.setTypeface(null, Typeface.NORMAL);
        }

        Picasso.with(getContext())
                .load(user.getAvatar())
                .into(viewHolder.civAvatar);

        // The whole row is the click target, and the listener is rebound each time to capture this
        // row's user.
        viewHolder.rlRowWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event value is the tapped user's ranking position.
                MainApplication.TRACKER.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("view_ranking_profile")
                        .setValue(user.getRankingPosition())
                        .build());
                viewProfile(viewHolder, user);
            }
        });

        return convertView;
    }

    /**
     * Serializes the whole User to JSON under user_info and starts ProfileActivity. From Lollipop
     * on, the avatar is shared as profile_photo, which requires the context to be an Activity.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void viewProfile(ViewHolder viewHolderReference, User user) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            intent.putExtra("user_info",new Gson().toJson(user));
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation((Activity) getContext(),
                            Pair.create((View) viewHolderReference.civAvatar, "profile_photo"));
            getContext().startActivity(intent, options.toBundle());
        } else {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            intent.putExtra("user_info",new Gson().toJson(user));
            getContext().startActivity(intent);
        }
    }


/** Needed to work on API lower than 11 **/
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void addAll(Collection<? extends User> collection) {
        // Adds users one by one below API 11, where ArrayAdapter.addAll does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.addAll(collection);
        } else {
            for (User u :collection) {
                super.add(u);
            }
        }
    }
    private static class ViewHolder {
        RelativeLayout rlRowWrapper;
        CircleImageView civAvatar;
        TextView tvRank;
        TextView tvName;
        TextView tvShutterPoints;
    }
}
