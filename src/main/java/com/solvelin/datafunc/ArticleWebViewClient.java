/*
 * Intercepts every link tapped in an article's web view and routes it. A URL equal to the share
 * string resource shares the article to Facebook. Plain http jpg or png links open an image pager
 * over all images in the description, and technews links load that article into the same frame
 * layout. Other http links open externally. It always returns true, so the web view never
 * navigates itself, and other URLs ending in jpg, png or gif do nothing.
 */
package com.solvelin.datafunc;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.solvelin.feed.Article;
import com.solvelin.hksilicon.R;
import com.solvelin.imagepager.ImagePagerActivity;

import java.util.ArrayList;
import java.util.Iterator;

class ArticleWebViewClient extends WebViewClient {

	final ArticleManager manager;
	
	private final Article article;
	private final WebView webView;
	private final FrameLayout frameLayout;
	
	ArticleWebViewClient(final ArticleManager manager, final Article article, final WebView webView, final FrameLayout frameLayout)
    {
		this.manager = manager;
        this.article = article;
        this.webView = webView;
        this.frameLayout = frameLayout;
     }
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
		if(url.equals(manager.context.getString(R.string.text_btn_share_with_facebook))){
			if(manager.tracker != null)
				manager.tracker.trackEvent("ui_action", "share_fb", article.getId(), 0L);
				
            //Share on Facebook
			String link = article.getUrl();
			String message = (new StringBuilder()).append(article.getName()).append(" ").append(link).toString();
            boolean hasApp = false;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", message);
            // This searches the SEND handlers for one in the com.facebook.katana package and stops
            // at the first match, pinning the intent to it.
            Iterator iterator = manager.context.getPackageManager().queryIntentActivities(intent, 0).iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                ResolveInfo resolveinfo = (ResolveInfo)iterator.next();
                String packageName = resolveinfo.activityInfo.packageName.toLowerCase();
                if(packageName.equals("com.facebook.katana"))
                {
                    hasApp = true;
                    intent.setPackage(resolveinfo.activityInfo.packageName);
                    break;
                }
            } while(true);
            // Without that app, the sharer page opens in a browser view with the title and link
            // appended as plain text to the u parameter.
            if(!hasApp){
            	String sharerUrl = (new StringBuilder()).append("https://www.facebook.com/sharer/sharer.php?u=").append(message).toString();
                intent = new Intent("android.intent.action.VIEW", Uri.parse(sharerUrl));
            }
            manager.context.startActivity(intent);
			return true;
		} else if(url.matches("http://[^\\s]+\\.(jpg|png)")){
			ArrayList<String> list = manager.extractImageUrls(article.getDescription());
			
			int i = 0;
			int j = list.size();
			// This is a linear search for the tapped URL. For example, tapping the third of five
			// images leaves i at 2, which becomes the pager's starting position.
			for(; i < j; i++){
				String imageUrl = list.get(i);
				if(url.equals(imageUrl)){
					break;
				}
			}
			// start at the first image when the clicked one is not in the list
			if(i >= j){
				i = 0;
			}
			
			Intent intent = new Intent(manager.context, ImagePagerActivity.class);
			intent.putExtra("pos", i);
			intent.putStringArrayListExtra("array", list);
			
			manager.context.startActivity(intent);
			
			return true;
		} if (url.matches(".*.jpg|.*.png|.*.gif")) {
		} else if(url.matches("\\bhttp.*technews.*")){
			// Keeps only the digits after articles/, e.g. a URL containing articles/1234/x gives
			// 1234. With no such segment, the whole URL is kept unchanged.
			String articleId = url.replaceAll(".*articles\\/(\\d+).*", "$1");
			Message msg = new Message();
			msg.what = 10;
			msg.obj = articleId;
			manager.handler.sendMessage(msg);
			webView.setTag(articleId);
			manager.loadArticleInto(articleId, frameLayout);
		} else if(url.matches("\\bhttp.*")){
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			manager.context.startActivity(intent);
		}
		
        return true;
    }

}
