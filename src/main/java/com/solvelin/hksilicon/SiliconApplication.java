/*
 * Process-wide holder for the language set by HKSiliconActivity.onCreate and for a loaded flag
 * that starts false.
 */
package com.solvelin.hksilicon;

import android.app.Application;

public class SiliconApplication extends Application {
    
    private String language;
    private boolean loaded = false;
    
    public void setLanguage(String language) {
        this.language = language;
    }
    
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
    
    public boolean isLoaded() {
        return loaded;
    }

}
