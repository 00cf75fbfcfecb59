/*
 * Inflates the events layout and shows it; it loads no data and handles no input of its own.
 */
package es.ellarix.gymup.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.ellarix.gymup.R;

public class EventsFragment extends BaseFragment {
    public EventsFragment() {
        // Required empty public constructor
    }

    /**
     * An empty Bundle is attached as arguments, so getArguments returns a Bundle with no entries
     * rather than null.
     */
    public static EventsFragment newInstance(String param1, String param2) {
        EventsFragment fragment = new EventsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events, container, false);
        return view;
    }

    /**
     * Left empty, so a back press gets no extra handling from this fragment.
     */
    @Override
    public void onBackPressed() {
    }
}
