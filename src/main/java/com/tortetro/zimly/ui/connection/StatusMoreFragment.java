/*
 * Shows the streaming servers of an account as a plain list and hands the one the user taps back
 * to the hosting activity as its result. onAttach reads the token argument and sets up the action
 * bar. onStart starts loader 0, which fetches the servers in the background with that token, and
 * onStop destroys it, so the servers are fetched again each time the fragment starts.
 * onLoadFinished copies the result into the list field that the anonymous adapter reads, then
 * reveals the list. A click puts the chosen Server into the result Intent and finishes the
 * activity.
 */
package com.tortetro.zimly.ui.connection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.tortetro.zimly.list.ListLoader;
import com.tortetro.zimly.network.RendezConnector;

import java.util.ArrayList;
import java.util.List;

public class StatusMoreFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<Server>> {

    /**
     * Set in onAttach by a cast, so the host must be an ActionBarActivity with a support action
     * bar; it is used later to return the result and finish.
     */
    private ActionBarActivity mActivity;
    private String mZcToken;

    /**
     * Backing data of the adapter: replaced whole in onLoadFinished and read by getCount, getItem,
     * getView and onListItemClick.
     */
    ArrayList<Server> list = new ArrayList<Server>();
    
    
    public static final int REQUEST_AUTHORIZATION = 60001;
    /**
     * Extra key under which the chosen Server is returned in the result Intent.
     */
    public static final String RESULT_SERVER = "server";

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        mActivity = (ActionBarActivity) activity;
        
        ActionBar actionBar = mActivity.getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.title_pc_more);
        
        // The fragment must be created with an arguments Bundle; a missing "ZCTOKEN" entry leaves
        // the token null, and the loader passes it on as is.
        mZcToken = getArguments().getString("ZCTOKEN");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // The adapter reads the list field directly, so any change to that list must be followed
        // by notifyDataSetChanged.
        setListAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public Server getItem(int position) {
                return list.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View v, ViewGroup parent) {
                if (v == null) {
                    // Reuses the recycled row and inflates the preference row layout only when
                    // there is none to reuse.
                    v = layoutInflater.inflate(R.layout.preference, parent, false);
                }

                Server server = getItem(position);
                ((TextView) v.findViewById(R.id.title)).setText(server.name);

                // Only the title is shown. The delete button is hidden and made unfocusable so
                // that a tap on the row reaches onListItemClick.
                v.findViewById(R.id.summary).setVisibility(View.GONE);
                v.findViewById(R.id.preference_delete_button).setVisibility(View.GONE);
                v.findViewById(R.id.preference_delete_button).setFocusable(false);
                
                return v;
            }
        });

        setEmptyText(getResources().getString(R.string.connection_message_no_server));
        // Shows the progress state until the first load finishes.
        setListShown(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Id 0 reuses a running loader, or creates one through onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Destroying the loader here means the next onStart builds a fresh one and fetches the
        // servers again.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public Loader<List<Server>> onCreateLoader(int id, Bundle args) {
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        return new ListLoader<Server>(activity, new ListLoader.LoadDelegate<Server>() {
            @Override
            public List<Server> load() {
                ArrayList<Server> servers = new ArrayList<Server>();                
                // Fills the passed list in place; its return value is not used here.
                RendezConnector.getStreamingServers(mZcToken, servers);            
                return servers;
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<List<Server>> loader, List<Server> data) {
        // Clear then addAll replaces the contents rather than appending, so a reload with 3
        // servers after one with 5 leaves exactly 3.
        list.clear();
        list.addAll(data);
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        // Animates the reveal only while the fragment is resumed, otherwise shows it at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Server>> loader) {
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
               
        Intent data = new Intent();
        // The host reads the server back under RESULT_SERVER; finish closes the screen as soon as
        // the result is set.
        data.putExtra(RESULT_SERVER, list.get(position));
        mActivity.setResult(ActionBarActivity.RESULT_OK, data);
        mActivity.finish();
    }
}
