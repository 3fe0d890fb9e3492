package com.solvelin.hksilicon;

import android.os.Bundle;

public interface MenuSelectListener {
	void onNavigate(Bundle b, boolean changed);
}
