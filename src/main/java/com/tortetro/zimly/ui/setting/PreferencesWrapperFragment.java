package com.tortetro.zimly.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbezo.zimly.R;

/**
 * Runs PreferencesActivity embedded, with the host activity as its parent, and shows its window.
 */
public class PreferencesWrapperFragment extends EmbeddingFragment {
	private static final String ID_PREFERENCES = "preferences";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sets only the title; the action bar icon is left as the previous page set it.
		getActivity().setTitle(R.string.more_preferences);
		return embed(ID_PREFERENCES, PreferencesActivity.class);
	}
}
