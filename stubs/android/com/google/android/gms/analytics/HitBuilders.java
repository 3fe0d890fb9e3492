// Stand-in for Google Play services' analytics HitBuilders: builds the hit's fields; nothing sends them.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
	public static class AppViewBuilder {
		private final Map<String, String> params = new HashMap<String, String>();

		public AppViewBuilder setCampaignParamsFromUrl(String url) {
			params.put("campaign", url);
			return this;
		}

		public Map<String, String> build() {
			return params;
		}
	}

	public static class EventBuilder {
		private final Map<String, String> params = new HashMap<String, String>();

		public EventBuilder setCategory(String category) {
			params.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			params.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			params.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			params.put("value", String.valueOf(value));
			return this;
		}

		public Map<String, String> build() {
			return params;
		}
	}
}
