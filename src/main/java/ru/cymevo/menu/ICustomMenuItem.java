/*
 * Menu items are set up by init, given a value by setValue and redrawn by show.
 */
package ru.cymevo.menu;

import android.view.Menu;

public interface ICustomMenuItem {
    public void init(Menu menu);
    public void show();
    public void setValue(Object value);
}
