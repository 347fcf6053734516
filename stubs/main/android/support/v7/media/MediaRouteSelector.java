// Stand-in for android.support.v7.media.MediaRouteSelector of the mediarouter-v7 support library (not served by
// any registry here).
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
	final List<String> mControlCategories;

	MediaRouteSelector(List<String> controlCategories) {
		mControlCategories = controlCategories;
	}

	public static final class Builder {
		private final List<String> mControlCategories = new ArrayList<>();

		public Builder addControlCategory(String category) {
			mControlCategories.add(category);
			return this;
		}

		/**
		 * The built selector shares this builder's list, unlike the support library's.
		 */
		public MediaRouteSelector build() {
			return new MediaRouteSelector(mControlCategories);
		}
	}
}
