/*
 * Handles taps on an author's follow button: flips the stored subscription, logs an analytics
 * event and swaps the button icon before updating the data through setSubscription.
 */
package com.solvelin.datafunc;

import android.view.View;
import android.widget.ImageButton;

import com.solvelin.feed.Topic;
import com.solvelin.hksilicon.R;

class SubscribeClickListener implements View.OnClickListener {
	final AuthorManager manager;

	SubscribeClickListener(AuthorManager manager) {
		this.manager = manager;
	}

	@Override
	public void onClick(View view) {
		if (view instanceof ImageButton) {
			ImageButton followBtn = (ImageButton) view;
			// The tag holds the author id set by bindAuthorView; that author must be in the
			// manager's map.
			String authorId = (String) followBtn.getTag();
			Topic topic = manager.getAuthor(authorId);
			int subscribe = topic.getSubscribe();
			String now = manager.currentTimeString();
			// Only subscribe values 0 and 1 flip. Any other value leaves the button and data unchanged.
			if (subscribe == 1) {
				manager.tracker.trackEvent("ui_action", "unsubscribe", authorId, 0L);
				followBtn.setImageResource(R.drawable.ic_action_subscribe1);
				manager.setSubscription(authorId, 0, now);
			} else if (subscribe == 0) {
				manager.tracker.trackEvent("ui_action", "subscribe", authorId, 0L);
				followBtn.setImageResource(R.drawable.barbtn_unsubscribe);
				manager.setSubscription(authorId, 1, now);
			}

			// Redraws the button so the new icon shows immediately.
			followBtn.invalidate();
		}
	}
}
