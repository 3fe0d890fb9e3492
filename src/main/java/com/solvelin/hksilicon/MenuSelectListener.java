/*
 * Receives menu navigation: a Bundle describing the article list, plus whether the selection
 * changed.
 */
package com.solvelin.hksilicon;

import android.os.Bundle;

public interface MenuSelectListener {
	void onNavigate(Bundle catInfo, boolean changed);
}
