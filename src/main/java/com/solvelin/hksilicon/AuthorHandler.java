package com.solvelin.hksilicon;

import android.os.Handler;
import android.os.Message;

import com.solvelin.feed.Topic;

/**
 * Updates AuthorActivity's subscribe button when author data arrives.
 */
class AuthorHandler extends Handler {
	final AuthorActivity activity;
	
	AuthorHandler(AuthorActivity activity){
		this.activity = activity;
	}
	@Override
	public void handleMessage(Message msg) {
		Topic author = null;
		switch(msg.what){
		case 21: // author data ready
			if(activity.authorId != null){
				author = activity.subscriptionManager.getAuthor(activity.authorId);
				if(author != null){
					// Subscribe 1 selects the alternate icon. Any other value, or no stored
					// author, gets the default button.
					if(author.getSubscribe() == 1){
						activity.subscribeImg.setBackgroundResource(R.drawable.ic_action_subscribe_author1b);
					}else{
						activity.subscribeImg.setBackgroundResource(R.drawable.barbtn_subscribe_author);
					}
				}else{
					activity.subscribeImg.setBackgroundResource(R.drawable.barbtn_subscribe_author);
				}
			}
			break;
		default:
			break;
		}
	}
}
