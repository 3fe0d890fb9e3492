/*
 * A single dialog preference class serves four settings, told apart by key: the WebView cache, the
 * list cache through ClearListCacheTask, recent search suggestions, and unsaved title and article
 * rows. onClick() records which preference opened the dialog, and the button callback then acts on
 * that key. The negative button does nothing in every branch.
 */
package com.solvelin.hksilicon;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.provider.SearchRecentSuggestions;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.solvelin.datafunc.ArticleStore;
import com.solvelin.datafunc.TitleStore;

public class CustomDlgPreference extends DialogPreference {

    private String lastKey = "";
    Context context;

    public CustomDlgPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }

    @Override
    protected void onClick() {
        super.onClick();
        // Recorded here because the button callback receives only the dialog and the button, not
        // the preference that opened it.
        lastKey = getKey();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (lastKey.equals(context.getString(R.string.key_clear_internal))) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    (new WebView(context)).clearCache(true);
                    Toast.makeText(context, R.string.toast_internal_clear, Toast.LENGTH_SHORT).show();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        } else if (lastKey.equals(context.getString(R.string.key_clear_sdcard))) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // Runs as a background task and is given this preference.
                    new ClearListCacheTask(this).execute();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        } else if (lastKey.equals(context.getString(R.string.key_clear_search))) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:

                    // The authority and mode must match what SearchSuggestionProvider sets up,
                    // or the history is not found.
                    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
                            "com.solvelin.hksilicon.SearchSuggestionProvider", SearchSuggestionProvider.DATABASE_MODE_QUERIES);
                    suggestions.clearHistory();

                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        } else if (lastKey.equals(context.getString(R.string.key_clear_db))) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    ContentResolver cr = context.getContentResolver();
                    // Only rows with saved=0 are deleted, so entries the user saved stay in both
                    // tables.
                    cr.delete(TitleStore.TITLE_URI, "saved=0", null);
                    cr.delete(ArticleStore.ARTICLE_URI, "saved=0", null);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }

        }
    }

}
