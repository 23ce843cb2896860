/*
 * Bottom navigation item that carries an extra integer id and looks up its title string resource
 * only once, caching it in mTitle.
 */
package ru.cymevo.fragment;

import android.content.Context;

import com.ashokvarma.bottomnavigation.BottomNavigationItem;

public class NavigationItem extends BottomNavigationItem {
    private final int id;

    public NavigationItem(int id, int icon, int text){
        super(icon, text);
        this.id = id;
    }

    @Override
    public String getTitle( final Context context ) {
        if(mTitle == null) {
            mTitle = context.getString(mTitleResource);
        }
        return mTitle;
    }

    public int getId(){
        return id;
    }
}
