package com.cyrotia.audioguide.ui.activities;

import android.app.Activity;
import android.app.ListFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cyrotia.audioguide.data.AppData;

import app.poi.LabelledItem;
import adapters.RouteListAdapter;

import java.util.List;

/**
 * A list fragment representing a list of routes. List items are given an
 * 'activated' state upon selection.
 */
public class RouteListFragment extends ListFragment {
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";


    /**
     * The current activated item position.
     */
    public int activatedPosition = -1;

    /**
     * A callback interface that all activities containing this fragment must implement. This mechanism allows
     * activities to be notified of item selections.
     */
    public interface RouteSelectionListener {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(String id);
    }

    /**
     * The fragment's current callback object, which is notified of list item clicks.
     */
    public RouteSelectionListener callbacks = emptyCallbacks;

    /**
     * Throws IllegalStateException unless the host activity implements RouteSelectionListener, so callbacks
     * only ever holds the host or emptyCallbacks.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof RouteSelectionListener)) {
            throw new IllegalStateException("Activity must implement fragment's " +
                    "callbacks.");
        }

        callbacks = (RouteSelectionListener) activity;
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);		
		
		// populate POI list adapter
		List<LabelledItem> items = AppData.getInstance().getRoutes();
		// Routes are read once, when the fragment is created; the adapter is not rebuilt later in
		// this class.
		RouteListAdapter adapter = new RouteListAdapter(getActivity(), items);
		
		// replace adapter
		setListAdapter(adapter);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
        
        getView().setBackgroundColor(Color.BLACK);
    }
    
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // A saved position takes precedence over the "item_id" argument, so a recreated
            // fragment keeps the user's last selection.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
        else {
        	if (getArguments() != null && getArguments().containsKey("item_id")){
        		// "item_id" holds a list position as text, the same form passed to onItemSelected;
        		// a non-numeric value throws NumberFormatException.
        		setActivatedPosition(Integer.parseInt(getArguments().getString("item_id")));
        	}
        	else{
        		// Activates the first row only if the list is non-empty, in single-choice mode and
        		// has nothing checked yet; this also notifies the callbacks.
        		if ((getListView().getCount() > 0) && (getListView().getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE) && (getListView().getCheckedItemPosition() == AbsListView.INVALID_POSITION))
        			setActivatedPosition(0);
        	}
        }

    }

    @Override
    public final void onDetach() {
        // Clears the callback after detaching so later selections do not reach the old activity.
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        callbacks = emptyCallbacks;
    }

    @Override
    public final void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Activate the clicked item and notify the active callbacks interface that an item has been selected.
        setActivatedPosition(position);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An invalid position is not stored, so a restore falls back to the "item_id" argument or
        // the first-row default.
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
        }
    }

    /**
     * A dummy implementation of the {@link RouteSelectionListener} interface that does nothing. Used only when this fragment is
     * not attached to an activity.
     */
    public static RouteSelectionListener emptyCallbacks = new RouteSelectionListener() {
        @Override
        public final void onItemSelected(String id) {
        }
    };
    /**
     * Marks the given position as activated and notifies the callbacks; an invalid position clears the activation.
     */
    public final void setActivatedPosition(int position) {
        // An invalid position unchecks the previously activated row and does not notify the
        // callbacks.
        if (position == AbsListView.INVALID_POSITION) {
            getListView().setItemChecked(activatedPosition, false);
        }
        else {
            getListView().setItemChecked(position, true);
            // The id passed on is the position as a decimal string, for example "3" for the fourth
            // row.
            callbacks.onItemSelected(String.valueOf(position));
        }

        activatedPosition = position;
    }
}
