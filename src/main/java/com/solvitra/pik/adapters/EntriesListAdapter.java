/*
 * Shows each Entry as an entry_item row with the author's name and avatar, the photo, and its
 * comment and vote counts. Tapping the vote count, or double-tapping the photo, flips the vote in
 * the local Entry at once, redraws and animates the row, and then calls the server; on failure it
 * flips the vote back. Other taps open the author's profile or the comments, or show a menu to
 * share, delete or report the entry. Comments and login are started for result with HomeActivity
 * request codes, and several paths cast the context to HomeActivity, so the adapter must be
 * created with one. Listeners are rebound on every getView, so they capture the entry and position
 * the row shows at that moment.
 */
package com.solvitra.pik.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvitra.pik.R;
import com.solvitra.pik.activities.EntryCommentsActivity;
import com.solvitra.pik.activities.HomeActivity;
import com.solvitra.pik.activities.LoginActivity;
import com.solvitra.pik.activities.MainApplication;
import com.solvitra.pik.activities.ProfileActivity;
import com.solvitra.pik.network.PikRestAdapter;
import com.solvitra.pik.obj.Entry;
import com.solvitra.pik.obj.ErrorResponse;
import com.solvitra.pik.utils.PikSharedPreferences;
import com.solvitra.pik.views.CircleImageView;
import com.solvitra.pik.views.SquaredImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EntriesListAdapter extends ArrayAdapter<Entry> {
	/**
	 * Tag used for the vote and delete log messages.
	 */
	private static final String TAG = "EntriesListAdapter";
	
    /**
     * One detector is shared by every row. Its listener only answers onDoubleTap, so onTouchEvent
     * returns true just when the second tap of a double tap goes down. Field initializers run
     * after the super constructor, so getContext() is already set here.
     */
    private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
    	@Override
    	public boolean onDoubleTap(MotionEvent e) {
    		return true;
    	}
    });
	
	public EntriesListAdapter(Context context, ArrayList<Entry> entries) {
		super(context, R.layout.entry_item, entries);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Entry entry = getItem(position);
		
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.entry_item, parent, false);
			viewHolder.llEntryWrapper = (LinearLayout) convertView.findViewById(R.id.llEntryWrapper);
			viewHolder.civAuthor = (CircleImageView) convertView.findViewById(R.id.civAuthor);
			viewHolder.sivPhoto = (SquaredImageView) convertView.findViewById(R.id.sivPhoto);
			viewHolder.ivBigLike = (ImageView) convertView.findViewById(R.id.ivBigLike);
			viewHolder.tvAuthor = (TextView) convertView.findViewById(R.id.tvAuthor);
			viewHolder.tvComments = (TextView) convertView.findViewById(R.id.tvComments);
			viewHolder.tvLikes = (TextView) convertView.findViewById(R.id.tvLikes);
			viewHolder.ivMoreOptions = (ImageView) convertView.findViewById(R.id.ivMoreOptions);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Hidden on every bind because rows are recycled; the double-tap animation makes it
		// visible only while it runs.
		viewHolder.ivBigLike.setVisibility(View.INVISIBLE);
		
		viewHolder.tvAuthor.setText(entry.getAuthor().getName());
		viewHolder.tvComments.setText(entry.getComments()+"");
		viewHolder.tvLikes.setText(entry.getVotes()+"");
		
		// Both branches set the icon, the text colour and the big overlay image, so a recycled row
		// never keeps the previous entry's vote styling.
		if (entry.isHasVoted()) {
			viewHolder.tvLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_up_orange_36dp, 0, 0, 0);
			viewHolder.tvLikes.setTextColor(getContext().getResources().getColor(R.color.orange_pik));
			viewHolder.ivBigLike.setImageResource(R.drawable.ic_thumb_up_white_48dp);
		} else {
			viewHolder.tvLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_up_grey_36dp, 0, 0, 0);
			viewHolder.tvLikes.setTextColor(getContext().getResources().getColor(R.color.medium_grey));
			viewHolder.ivBigLike.setImageResource(R.drawable.ic_thumb_down_white_48dp);
		}

		Picasso.with(getContext()).load(entry.getAuthor().getAvatar()).into(viewHolder.civAuthor);
		Picasso.with(getContext()).load(entry.getPhoto()).into(viewHolder.sivPhoto);
		
		// Listeners are set on every bind, replacing those of the row's previous entry.
		setClickListeners(viewHolder, entry, position);
		
		return convertView;
	}
	
	/**
	 * The parameters are final so the anonymous listeners can capture them. The position is kept
	 * so that voteEntry reads the item back from the adapter when the tap happens.
	 */
	private void setClickListeners(final ViewHolder viewHolder, final Entry entry, final int position) {
		viewHolder.tvLikes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Send event for tracking
				MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "like_button_click").build());
				
				// false selects the small button animation instead of the big overlay.
				voteEntry(viewHolder, position, false);
			}
		});
		
		viewHolder.sivPhoto.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The down is consumed so that the rest of each tap reaches this view and the
				// detector; only a double tap votes.
				boolean ret = event.getActionMasked() == MotionEvent.ACTION_DOWN;
				
        		// When a double tap is detected, true is returned even for events other than a
        		// down.
        		if (gestureDetector.onTouchEvent(event)) {
        			ret = true;
        			// Send event for tracking
    				MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "like_double_tap").build());
    				
    				// true plays the big overlay animation.
    				voteEntry(viewHolder, position, true);
        		}
        		
				return ret;
			}
		});
		
		viewHolder.tvComments.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Send event for tracking
				MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "view_comments").build());
				
				viewComments(entry);
			}
		});
		
		viewHolder.civAuthor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Send event for tracking
				MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "view_entry_author").build());
				
				viewProfile(viewHolder, entry);
			}
		});
		
		viewHolder.tvAuthor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Send event for tracking
				MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "view_entry_author").build());
				
				viewProfile(viewHolder, entry);
			}
		});
		
		viewHolder.ivMoreOptions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Send event for tracking
				MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "view_entry_more_options").build());
				
				// A new popup is built on each tap, anchored to the options icon, so the delete
				// item's visibility is worked out again every time.
				PopupMenu popup = new PopupMenu(getContext(), viewHolder.ivMoreOptions);

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						boolean ret = true;
						
						switch (item.getItemId()) {
						case R.id.mniShare:
							// Send event for tracking
							MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "share_entry").build());
							
							shareEntry(entry);
							break;
						case R.id.mniDelete: // Double check, as the option is already hidden
							// Send event for tracking
							MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "delete_entry").build());
							
							deleteEntry(viewHolder, entry);
							break;
						case R.id.mniReport:
							// Send event for tracking
							MainApplication.TRACKER.send(new HitBuilders.EventBuilder("ui_action", "report_entry").build());
							
							reportEntry(entry); // No need for confirmation dialogue
							break;
						default:
							// Returning false for an unknown item lets the menu's other handlers
							// process it.
							ret = false;
							break;
						}
						
						return ret;
					}
				});
				
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.entry_options, popup.getMenu());
				
				MenuItem mniDelete = popup.getMenu().findItem(R.id.mniDelete);
				
				// Show delete option only if logged user is the author
				if (PikSharedPreferences.getInstance().isLogged(getContext()) &&
						entry.getAuthor().getId().equals(PikSharedPreferences.getInstance().getUserId(getContext()))) {
					mniDelete.setEnabled(true);
					mniDelete.setVisible(true);
				} else {
					mniDelete.setEnabled(false);
					mniDelete.setVisible(false);
				}
				
				popup.show();
			}
		});
	}
	
	private void voteEntry(final ViewHolder viewHolderReference, final int position, boolean doubleTap) {
		// Nothing happens at all while the challenge is closed: no toggle, no request and no login
		// prompt.
		if (!((HomeActivity) getContext()).isChallengeClosed()) {
			if (PikSharedPreferences.getInstance().isLogged(getContext())) {
				// Example: an entry with 5 votes and hasVoted false becomes 6 votes and true. If
				// the request then fails, the failure handler flips it once more, back to 5 and
				// false.
				final Entry e = getItem(position);
				
				if (e.isHasVoted()) {
					e.setVotes(e.getVotes()-1);
					e.setHasVoted(false);
				} else {
					e.setVotes(e.getVotes()+1);
					e.setHasVoted(true);
				}
				
				// Redraws the rows so getView shows the new count and colour before the server
				// answers.
				notifyDataSetChanged();
				
				if (doubleTap) {
					Animation animBigLike = AnimationUtils.loadAnimation(getContext(), R.anim.double_tap_like_animation);
					animBigLike.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							viewHolderReference.ivBigLike.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							// Do nothing
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							viewHolderReference.ivBigLike.setVisibility(View.INVISIBLE);
						}
					});
					
					viewHolderReference.ivBigLike.startAnimation(animBigLike);
				} else {
					Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.like_button_animation);
					viewHolderReference.tvLikes.startAnimation(anim);
				}
				
				// The same endpoint is called whether the tap adds or removes a vote. Only failure
				// changes local state, by undoing the flip.
				PikRestAdapter.getInstance(getContext()).voteEntry(e.getId(), new Callback<Void>() {

					@Override
					public void success(Void nothing, Response response) {
						Log.d(TAG, "Entry successfully voted");
					}

					@Override
					public void failure(RetrofitError re) {
						Log.e(TAG, "Error voting entry", re);
						
						if (e.isHasVoted()) {
							e.setVotes(e.getVotes()-1);
							e.setHasVoted(false);
						} else {
							e.setVotes(e.getVotes()+1);
							e.setHasVoted(true);
						}
						
						notifyDataSetChanged();
					}
				});
			} else {
				// LOGIN_TO_VOTE marks the login result for HomeActivity's onActivityResult.
				Intent i = new Intent(getContext(), LoginActivity.class);
				((Activity) getContext()).startActivityForResult(i, HomeActivity.LOGIN_TO_VOTE);
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void viewComments(Entry entryReference) {
		// The shared-element transition needs API 21 and an open challenge, plus a view with id
		// fabAddEntry in the activity. In every other case the comments open without a transition.
		// Both paths use VIEW_COMMENTS.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !((HomeActivity) getContext()).isChallengeClosed()) {
			Intent intent = new Intent(getContext(), EntryCommentsActivity.class);
			// The receiver reads the entry back from "entry_info"; both branches pass it the same
			// way.
			intent.putExtra("entry_info", new Gson().toJson(entryReference));
			
            // The floating button is paired with the transition name "main_action_button", and the
            // comments screen must use that same name for the shared-element animation to match.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) getContext(),
            		Pair.create(((Activity) getContext()).findViewById(R.id.fabAddEntry), "main_action_button"));
            
            ((Activity) getContext()).startActivityForResult(intent, HomeActivity.VIEW_COMMENTS, options.toBundle());
		} else {
			Intent i = new Intent(getContext(), EntryCommentsActivity.class);
			i.putExtra("entry_info", new Gson().toJson(entryReference));
			((Activity) getContext()).startActivityForResult(i, HomeActivity.VIEW_COMMENTS);
		}
	}
	
	/**
	 * The server answers with an ErrorResponse body, where null means the delete succeeded. A
	 * non-null body or a network failure shows a Snackbar whose Retry calls this method again with
	 * the same holder and entry, as often as the user taps it.
	 */
	private void deleteEntry(final ViewHolder viewHolderReference, final Entry entryReference) {
		PikRestAdapter.getInstance(getContext()).deleteEntry(entryReference.getId(), new Callback<ErrorResponse>() {

			@Override
			public void failure(RetrofitError re) {
				Log.e(TAG, "Error deleting entry", re);
				
				Snackbar.make(((Activity) getContext()).findViewById(android.R.id.content), R.string.error_deleting_entry, Snackbar.LENGTH_LONG)
	    		.setAction(R.string.retry, new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				deleteEntry(viewHolderReference, entryReference);
	    			}
	    		}).show();
			}

			@Override
			public void success(ErrorResponse error, Response response) {
				if (error == null) {
					// The row animates out first. The entry leaves the list only when the
					// animation ends, so the animation plays on the row that is still shown.
					Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.delete_item_animation);
					anim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							// Do nothing
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							// Do nothing
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// ArrayAdapter.remove takes out the first item equal to this entry.
							remove(entryReference);
							notifyDataSetChanged();
						}
					});
					viewHolderReference.llEntryWrapper.startAnimation(anim);
					
					Log.d(TAG, "Entry successfully deleted");
				} else {
					Snackbar.make(((Activity) getContext()).findViewById(android.R.id.content), R.string.error_deleting_entry, Snackbar.LENGTH_LONG)
		    		.setAction(R.string.retry, new View.OnClickListener() {
		    			
		    			@Override
		    			public void onClick(View v) {
		    				deleteEntry(viewHolderReference, entryReference);
		    			}
		    		}).show();
				}
			}});
	}
	
	/**
	 * The thanks message is shown before the request is sent, and neither callback changes the UI,
	 * so the user sees the same result whether the report succeeds or fails.
	 */
	private void reportEntry(Entry entryReference) {
		Snackbar.make(((Activity) getContext()).findViewById(android.R.id.content), R.string.thanks_reporting, Snackbar.LENGTH_LONG).show();
		
		PikRestAdapter.getInstance(getContext()).reportEntry(entryReference.getId(), new Callback<Void>() {

			@Override
			public void success(Void nothing, Response response) {
				// Do nothing
			}

			@Override
			public void failure(RetrofitError re) {
				// Do nothing
			}
		});
	}
	
	private void shareEntry(Entry entryReference) {
		// Example: a photo path ending in "/abc123.jpg" gives "abc123" after the text up to the
		// last slash and from the last dot is cut off. That id is formatted into the
		// share_entry_body string.
		String photoUrlId = entryReference.getPhoto().substring(entryReference.getPhoto().lastIndexOf("/")+1);
		photoUrlId = photoUrlId.substring(0, photoUrlId.lastIndexOf("."));
		
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.share_entry_title));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.share_entry_body, photoUrlId));
		getContext().startActivity(Intent.createChooser(sharingIntent, getContext().getString(R.string.share_using)));
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void viewProfile(ViewHolder viewHolderReference, Entry entry) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent(getContext(), ProfileActivity.class);
			intent.putExtra("user_info", new Gson().toJson(entry.getAuthor()));
			
	        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) getContext(),
	        		Pair.create((View) viewHolderReference.civAuthor, "profile_photo"));
			getContext().startActivity(intent, options.toBundle());
		} else {
			Intent intent = new Intent(getContext(), ProfileActivity.class);
			intent.putExtra("user_info", new Gson().toJson(entry.getAuthor()));
			getContext().startActivity(intent);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void addAll(Collection<? extends Entry> collection) {
	    // ArrayAdapter.addAll exists only from Honeycomb. Below that, entries are added one at a
	    // time, and each add may notify observers separately.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        super.addAll(collection);
	    } else {
	        for (Entry e : collection) {
	            super.add(e);
	        }
	    }
	}
	
	/**
	 * Caches the row's child views; ivBigLike is the overlay shown only during the double-tap
	 * animation.
	 */
	private static class ViewHolder {
		LinearLayout llEntryWrapper;
		CircleImageView civAuthor;
		SquaredImageView sivPhoto;
		TextView tvAuthor;
		TextView tvComments;
		TextView tvLikes;
		ImageView ivMoreOptions;
        ImageView ivBigLike;
	}
}
