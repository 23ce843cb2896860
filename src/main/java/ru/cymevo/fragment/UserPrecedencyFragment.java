/*
 * Shows a grid of selectable preference items built from three parallel resource arrays and
 * toggles an item through the adapter when it is tapped. The continue button joins the values of
 * the checked items with '|', stores the result under "usp", sends a tracker event and finishes
 * the activity. With nothing checked, it only finishes the activity.
 */
package ru.cymevo.fragment;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import ru.cymevo.Config;
import ru.cymevo.R;
import ru.cymevo.adapter.UserPredencyAdapter;
import ru.cymevo.data.UserPrecedency;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;

public class UserPrecedencyFragment extends Fragment implements AdapterView.OnItemClickListener {

    GridView gridViewPrecedencies;
    /**
     * The same array is handed to the adapter, and the continue handler reads the checked flags
     * from it.
     */
    UserPrecedency[] precedencies;
    public static final String NAME = "UserPrecedencyFragment";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (gridViewPrecedencies != null) {
            // Reads the column count again from resources, so the grid picks up the value for the
            // new configuration.
            gridViewPrecedencies.setNumColumns(getResources().getInteger(R.integer.grid_precedencies_column_count));
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserPredencyAdapter adapter = (UserPredencyAdapter) parent.getAdapter();
        adapter.setItemChecked(position);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_precedency, container, false);

        gridViewPrecedencies = (GridView) rootView.findViewById(R.id.grid_view_precedencies);

        Resources resources = inflater.getContext().getResources();
        String[] values = resources.getStringArray(R.array.user_precedency_values);
        String[] names = resources.getStringArray(R.array.user_precedency_names);
        TypedArray drawables = resources.obtainTypedArray(R.array.user_precedency_drawables);

        // The item count comes from the values array, so names and drawables must have at least
        // that many entries.
        int itemsCount = values.length;
        precedencies = new UserPrecedency[itemsCount];
        for (int i = 0; i < itemsCount; i++) {
            UserPrecedency item = new UserPrecedency();
            item.name = names[i];
            item.value = values[i];
            // -1 is used when an entry is missing or is not a resource.
            item.imageResourceId = drawables.getResourceId(i, -1);
            item.checked = false;
            precedencies[i] = item;
        }
        // Recycled only after every resource id has been read.
        drawables.recycle();

        UserPredencyAdapter adapter = new UserPredencyAdapter(inflater, precedencies);
        gridViewPrecedencies.setAdapter(adapter);

        gridViewPrecedencies.setOnItemClickListener(this);

        Button btnContinue = (Button) rootView.findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserPrecedency[] loadedPrecedencies = UserPrecedencyFragment.this.precedencies;
                // Stays null until the first checked item, which is how "nothing checked" is told
                // apart.
                StringBuilder builder = null;
                for (UserPrecedency precedency : loadedPrecedencies) {
                    if (precedency.checked) {
                        if (builder == null) {
                            builder = new StringBuilder();
                        }
                        builder.append(precedency.value).append('|');
                    }
                }
                if (builder != null) {
                    // Removes the trailing separator: checked "a" and "c" build "a|c|", which
                    // becomes "a|c".
                    builder.setLength(builder.length() - 1);
                    String precedencies = builder.toString();
                    SharedPreferences prefs = Config.getSharedPreferences(v.getContext());
                    Config.putString(prefs, "usp", precedencies);
                    TrackerEventHelper.sendEventStatistics(new TrackerEvent(TrackerHelper.getTracker(v), "app", "user_precedency", precedencies));
                    UserPrecedencyFragment.this.getActivity().finish();
                } else {
                    // With no selection, nothing is stored or tracked.
                    UserPrecedencyFragment.this.getActivity().finish();
                }
            }
        });

        return rootView;
    }
}
