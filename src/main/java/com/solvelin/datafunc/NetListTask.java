/*
 * Fetches a page of summaries as text over HTTP on a worker thread and has the host parse it.
 * Then, on the UI thread, it records each summary in host.pageStore, posts the ids as what 4 and
 * starts an ArticleSaveThread. fetchList turns a failure into an error code, and deliverList posts
 * that code as the status. Cancellation posts 6 from onCancelled, which AsyncTask calls in place
 * of onPostExecute.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;

import com.solvelin.feed.ArticleSummary;
import com.solvelin.util.HttpUtil;

/**
 * Loads one page of article summaries over HTTP off the UI thread and reports to host.handler.
 * Every message carries the page in arg2, so replies can be matched to the request that caused
 * them.
 */
public class NetListTask extends AsyncTask {

    final TitleListManager host;
    int loadType = 0;
    int page;
    /**
     * Written by fetchList on the worker thread, only when it returns null. Read by deliverList
     * after AsyncTask hands the result to the UI thread.
     */
    int errorCode;

    public NetListTask(TitleListManager host, int loadType, int page) {
        this.host = host;
        this.loadType = loadType;
        this.page = page;
    }

    private void sendStatus(int what) {
        Message message = new Message();
        message.what = what;
        message.arg2 = page;
        this.host.handler.sendMessage(message);
    }

    protected ArrayList fetchList(String... params) {
        ArrayList articles = null;
        String reply = HttpUtil.fetchString(params[0]);
        // A null reply maps to 15, and the literal replies 0 and -1 map to 41 and 42. Any other
        // text is parsed.
        if (reply == null) {
            errorCode = 15;
        } else if (reply.equals("0")) {
            errorCode = 41;
        } else if (reply.equals("-1")) {
            errorCode = 42;
        } else {
            articles = host.parseArticles(reply);
        }
        return articles;
    }

    protected void deliverList(ArrayList articles) {
        boolean isLastPage = false;
        if (articles != null) {
            ArrayList<String> ids = new ArrayList<>();
            for (int i = 0; i < articles.size(); i++) {
                ArticleSummary summary = (ArticleSummary) articles
                        .get(i);
                String articleId = summary.getId();
                this.host.pageStore.cacheTitle(articleId, summary);
                ids.add(articleId);
            }
            Message message = new Message();
            message.what = 4;
            message.arg1 = loadType;
            message.arg2 = page;
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("StringList", ids);
            // If getCurrentPage returns 20 and 12 summaries arrive, LoadLastPage is true. Twenty
            // or more summaries give false.
            if (articles.size() < TitleListManager.instance
                    .getCurrentPage()) {
                isLastPage = true;
            }
            bundle.putBoolean("LoadLastPage", isLastPage);
            message.setData(bundle);
            this.host.handler.sendMessage(message);
            new ArticleSaveThread(host, articles).start();
        } else {
            sendStatus(errorCode);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        return fetchList((String[]) params);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        sendStatus(6);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverList((ArrayList) result);
    }
}
