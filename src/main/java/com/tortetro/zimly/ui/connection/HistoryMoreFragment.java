/*
 * Shows the PIN history taken from the "list" argument, one row per entry with the PIN as title
 * and the server name as summary. A tap ends the host activity with the chosen PinInfo as its
 * result. onAttach reads the list and sets up the action bar, onViewCreated binds the list to an
 * adapter, and onListItemClick returns the choice.
 */
package com.tortetro.zimly.ui.connection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbezo.zimly.R;

import java.util.ArrayList;

/**
 * Lists the whole PIN login history passed in the "list" argument and returns the tapped entry as
 * the "pin_info" extra.
 */
public class HistoryMoreFragment extends ListFragment {

    private ArrayList<PinInfo> list;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be an ActionBarActivity; any other activity makes this cast throw.
        ActionBar actionBar = ((ActionBarActivity) activity).getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.title_pin_history);

        // The fragment must be created with arguments holding a parcelable list under "list";
        // without arguments getArguments() returns null and this throws.
        list = getArguments().getParcelableArrayList("list");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter wraps this same list, so the position in onListItemClick indexes the entry
        // that was shown.
        setListAdapter(new ArrayAdapter<PinInfo>(getActivity(), R.layout.preference, list) {

            @Override
            public View getView(int position, View v, ViewGroup parent) {
                if (v == null) {
                    // Reuses the settings row layout; recycled rows skip inflation.
                    v = getActivity().getLayoutInflater().inflate(R.layout.preference, parent, false);
                }

                PinInfo pinInfo = getItem(position);
                ((TextView) v.findViewById(R.id.title)).setText(pinInfo.pincode);
                ((TextView) v.findViewById(R.id.summary)).setText(pinInfo.name);
                // The row layout's delete button is hidden, so entries cannot be removed from this
                // screen.
                v.findViewById(R.id.preference_delete_button).setVisibility(View.GONE);

                return v;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        // PinInfo is Parcelable, so the whole entry, passcode included, travels in the result
        // intent.
        data.putExtra("pin_info", list.get(position));
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
