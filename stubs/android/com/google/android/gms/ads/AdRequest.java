// Stand-in for Google Play services' AdRequest: an empty request; no ad is fetched.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
