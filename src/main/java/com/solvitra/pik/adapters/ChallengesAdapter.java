/*
 * Shows each Challenge as a challenge_item row with its description and preview photo. A tap on
 * the row sends an analytics event and opens HomeActivity with the challenge serialized to JSON
 * under "challenge_info". Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.solvitra.pik.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvitra.pik.R;
import com.solvitra.pik.activities.HomeActivity;
import com.solvitra.pik.activities.MainApplication;
import com.solvitra.pik.obj.Challenge;
import com.solvitra.pik.views.SquaredImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;

public class ChallengesAdapter extends ArrayAdapter<Challenge> {

	public ChallengesAdapter(Context context, ArrayList<Challenge> challenges) {
		super(context, R.layout.challenge_item, challenges);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Challenge challenge = getItem(position);
		
		ViewHolder viewHolder = null;
		// A row is inflated and its child views looked up only when no recycled view is given. The
		// holder is stored as the tag so that later binds of the same view skip findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.challenge_item, parent, false);
			viewHolder.rlRowWrapper = (RelativeLayout) convertView.findViewById(R.id.rlRowWrapper);
			viewHolder.sivWinnerEntry = (SquaredImageView) convertView.findViewById(R.id.sivWinnerEntry);
			viewHolder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Concatenating with "" makes a null description show as the text "null".
		viewHolder.tvDescription.setText(challenge.getDescription()+"");
		
        // Rows are recycled, so the fallback icon must be set whenever there is no preview, and a
        // load still pending for the row cancelled. Without it, a row with a null or empty preview
        // would keep, or later get, the previous challenge's photo.
        if (challenge.getPreviewPhoto() != null && !challenge.getPreviewPhoto().equals(""))
            Picasso.with(getContext()).load(challenge.getPreviewPhoto()).into(viewHolder.sivWinnerEntry);
        else {
            Picasso.with(getContext()).cancelRequest(viewHolder.sivWinnerEntry);
            viewHolder.sivWinnerEntry.setImageResource(R.drawable.ic_launcher);
        }
		
		// The anonymous listener can only capture final locals. The listener is replaced on every
		// bind, so it always refers to the challenge this row currently shows.
		final ViewHolder viewHolderReference = viewHolder;
		final Challenge challengeReference = challenge;
		
		viewHolder.rlRowWrapper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Send event for tracking
				MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "view_previous_challenge").build());
				
				viewChallenge(viewHolderReference, challengeReference);
			}
		});
		
		return convertView;
	}
	
	private void viewChallenge(ViewHolder viewHolderReference, Challenge challenge) {
		Intent intent = new Intent(getContext(), HomeActivity.class);
		// Gson serializes the whole challenge, and HomeActivity must read it back from the same
		// "challenge_info" key.
		intent.putExtra("challenge_info", new Gson().toJson(challenge));
		getContext().startActivity(intent);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void addAll(Collection<? extends Challenge> collection) {
	    // ArrayAdapter.addAll exists only from Honeycomb. Below that, items are added one at a
	    // time, and each add may notify observers separately.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        super.addAll(collection);
	    } else {
	        for (Challenge c : collection) {
	            super.add(c);
	        }
	    }
	}
	
	/**
	 * Caches the row's child views so recycled rows can be rebound without new lookups.
	 */
	private static class ViewHolder {
		RelativeLayout rlRowWrapper;
		SquaredImageView sivWinnerEntry;
		TextView tvDescription;
	}
}
