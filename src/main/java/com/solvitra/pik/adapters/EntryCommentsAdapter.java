/*
 * Shows an entry's comments as chat-style rows, each with the author's name, the comment text and
 * an avatar that Picasso loads. A row is mirrored to the right side when the author's id matches
 * the user id stored in PikSharedPreferences. getView reuses recycled rows through a ViewHolder
 * kept in the view's tag, so every visual setting is rewritten on each bind. Tapping the avatar or
 * the name sends an analytics event and opens ProfileActivity with the author as JSON, with a
 * shared-element transition on Lollipop and newer.
 */
package com.solvitra.pik.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvitra.pik.R;
import com.solvitra.pik.activities.MainApplication;
import com.solvitra.pik.activities.ProfileActivity;
import com.solvitra.pik.obj.Comment;
import com.solvitra.pik.utils.PikSharedPreferences;
import com.solvitra.pik.views.CircleImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;

public class EntryCommentsAdapter extends ArrayAdapter<Comment> {

    public EntryCommentsAdapter(Context context, ArrayList<Comment> comments) {
        super(context, R.layout.comment_item, comments);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Comment comment = getItem(position);
        final ViewHolder viewHolder;
        // A null convertView means there is no recycled row, so the layout is inflated once and
        // its children are looked up and cached in a ViewHolder set as the tag. Later binds skip
        // findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.comment_item,
                    parent, false);
            viewHolder.llBubbleWrapper = (LinearLayout) convertView.findViewById(R.id.llBubbleWrapper);
            viewHolder.civAuthor = (CircleImageView) convertView.findViewById(R.id.civAuthor);
            viewHolder.tvAuthor = (TextView) convertView.findViewById(R.id.tvAuthor);
            viewHolder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row still shows the previous comment's text, avatar and side, so
            // everything below must overwrite all of them.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvAuthor.setText(comment.getAuthor().getName());
        // Concatenating an empty string always passes a String to setText. A null comment shows as
        // the word null.
        viewHolder.tvComment.setText(comment.getComment() + "");
        // Picasso loads asynchronously. A new request into the same recycled image view replaces
        // the earlier one, so an old avatar does not land in this row.
        Picasso.with(getContext())
                .load(comment.getAuthor().getAvatar())
                .into(viewHolder.civAuthor);

        // The comparison runs on the author's id, so getId must not return null. When no user id
        // is stored, equals(null) is false and the row takes the other side.
        if (comment.getAuthor().getId().equals(PikSharedPreferences.getInstance().getUserId(getContext()))) {
            // Both branches set the side explicitly, because a recycled row may have been laid out
            // for the opposite side.
            setCommentDirection(viewHolder, true);
        } else {
            setCommentDirection(viewHolder, false);
        }

        // The listeners are reassigned on every bind so that they capture this row's comment, not
        // the one the recycled view showed before.
        viewHolder.civAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApplication.TRACKER.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("view_comment_author")
                        .build());
                viewProfile(viewHolder, comment);
            }
        });

        viewHolder.tvAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApplication.TRACKER.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("view_comment_author")
                        .build());
                viewProfile(viewHolder, comment);
            }
        });

        return convertView;
    }
    
    /**
     * Own comments put the avatar at the right edge with the bubble to its left; other comments do
     * the reverse. RelativeLayout params keep earlier rules, so each rule for the opposite side is
     * cleared with addRule(verb, 0) before the new one is added. Otherwise a recycled row would
     * hold conflicting anchors. setLayoutParams is called again so the view lays itself out with
     * the changed rules.
     */
    private void setCommentDirection(ViewHolder viewHolder, boolean isMine) {
        RelativeLayout.LayoutParams lpCivAuthor = (RelativeLayout.LayoutParams) viewHolder.civAuthor.getLayoutParams();
        RelativeLayout.LayoutParams lpLlBubbleWrapper = (RelativeLayout.LayoutParams) viewHolder.llBubbleWrapper.getLayoutParams();
        if (isMine) {
            lpCivAuthor.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lpCivAuthor.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            viewHolder.civAuthor.setLayoutParams(lpCivAuthor);
            lpLlBubbleWrapper.addRule(RelativeLayout.RIGHT_OF, 0);
            lpLlBubbleWrapper.addRule(RelativeLayout.LEFT_OF, viewHolder.civAuthor.getId());
            lpLlBubbleWrapper.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lpLlBubbleWrapper.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            viewHolder.llBubbleWrapper.setLayoutParams(lpLlBubbleWrapper);
            // The orange right-pointing bubble marks own comments and the blue one marks others,
            // matching the side chosen above.
            viewHolder.llBubbleWrapper.setBackgroundResource(R.drawable.ic_chat_bubble_orange_right_48dp);
        } else {
            lpCivAuthor.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lpCivAuthor.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            viewHolder.civAuthor.setLayoutParams(lpCivAuthor);
            lpLlBubbleWrapper.addRule(RelativeLayout.LEFT_OF, 0);
            lpLlBubbleWrapper.addRule(RelativeLayout.RIGHT_OF, viewHolder.civAuthor.getId());
            lpLlBubbleWrapper.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lpLlBubbleWrapper.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            viewHolder.llBubbleWrapper.setLayoutParams(lpLlBubbleWrapper);
            viewHolder.llBubbleWrapper.setBackgroundResource(R.drawable.ic_chat_bubble_blue_48dp);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void viewProfile(ViewHolder viewHolderReference, Comment comment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            intent.putExtra("user_info", new Gson().toJson(comment.getAuthor()));
            // The cast requires the adapter's context to be an Activity. The avatar is paired with
            // the transition name profile_photo, which shared-element transitions use to match
            // views across screens.
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation((Activity) getContext(),
                            Pair.create((View) viewHolderReference.civAuthor,"profile_photo"));
            getContext().startActivity(intent, options.toBundle());
        } else {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            intent.putExtra("user_info", new Gson().toJson(comment.getAuthor()));
            getContext().startActivity(intent);
        }
    }

    /** Needed to work on API lower than 11 **/
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override public void addAll(Collection<? extends Comment> collection) {
        // ArrayAdapter.addAll exists only from API 11. Older devices get the same items by adding
        // them one at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.addAll(collection);
        } else {
            for (Comment c :collection) {
                super.add(c);
            }
        }
    }

    private static class ViewHolder {
        LinearLayout llBubbleWrapper;
        CircleImageView civAuthor;
        TextView tvAuthor;
        TextView tvComment;
    }
}
