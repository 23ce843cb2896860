package ru.cymevo.fragment;

import android.location.Location;

import ru.cymevo.MainActivity;
import ru.cymevo.data.Category;

/**
 * Placeholder for issue 7's catalogue (written there in parallel), so the home screen compiles in
 * this branch; at the merge issue 7's file replaces this one.
 */
public class CategoriesFragment {

    public static void openCategory(Category category, MainActivity activity, Location location, int index) {
    }
}
