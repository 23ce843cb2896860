/*
 * Splits a list of buttons into ViewPager pages, each page a grid backed by its own ButtonsAdapter
 * over that page's slice. Item clicks from every grid come back to this adapter. It asks the table
 * interface to open the button's target and, only when that succeeds, posts a tracker event on the
 * grid to be sent shortly afterwards.
 */
package ru.cymevo.adapter;

import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import ru.cymevo.IOpenTableInterface;
import ru.cymevo.R;
import ru.cymevo.data.Button;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;

public final class ButtonsPagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener {
    private final LayoutInflater inflater;
    
    private IOpenTableInterface tableInterface;
    private int numColumns;
    private final int pageButtonsCount;
    /**
     * The caller supplies the page count rather than it being derived from the list, so it must
     * not exceed the number of pages the buttons fill.
     */
    private final int pagesCount;
    private final int columnWidth;
    private final ArrayList<Button> buttons;
 
    public ButtonsPagerAdapter(
    		final LayoutInflater inflater, 
    		final ArrayList<Button> buttons, 
    		final int numColumns, 
    		final int pageButtonsCount,
            final int columnWidth, 
            final int pagesCount, 
            final int containerHeight, 
            final IOpenTableInterface tableInterface) {
        this.inflater = inflater;

        this.tableInterface = tableInterface;
        this.numColumns = numColumns;
        this.pageButtonsCount = pageButtonsCount;
        this.pagesCount = pagesCount;
        this.columnWidth = columnWidth;
        this.buttons = buttons;
    }
 
    @Override
    public int getCount() {
        return pagesCount;
    }
 
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
 
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }
 
    @Override
    public Object instantiateItem(View container, int position) {
        final View v = inflater.inflate(R.layout.buttons_page, null);
        
        final GridView buttonsGrid = (GridView) v.findViewById(R.id.gridView);
        
        // Формируем набор данных для текущей страницы ↓
        final int start = pageButtonsCount * position;
        // With 10 buttons and 8 per page, page 0 covers 0 to 8 and page 1 covers 8 to 10. A start
        // past the list size makes subList throw.
        final int end = Math.min(buttons.size(), start + pageButtonsCount);
        // Copying detaches the page list from the full list, because subList is only a view of it.
        final ArrayList<Button> pageButtons = new ArrayList<Button>(buttons.subList(start, end));
        
        // columnWidth is also passed as the cell size, so each button cell is a square one column
        // wide.
        buttonsGrid.setAdapter(new ButtonsAdapter(inflater, pageButtons, columnWidth));
        buttonsGrid.setOnItemClickListener(this);
        buttonsGrid.setClipChildren(false);
        // In the news list's header a focused grid asks for a new layout each time the list lays it out.
        buttonsGrid.setFocusable(false);
        
        final Resources resources = buttonsGrid.getContext().getResources();
		final int paddingTop = resources.getDimensionPixelOffset(R.dimen.main_buttons_grid_top_indent);
		final int paddingBottom = resources.getDimensionPixelOffset(R.dimen.main_buttons_grid_top_bottom_indent);
		buttonsGrid.setNumColumns(numColumns);
		buttonsGrid.setColumnWidth(columnWidth);
		buttonsGrid.setPadding(0, paddingTop, 0, paddingBottom);
		
        
        ((ViewPager) container).addView(v, 0);
 
        // The view is returned as its own page key, which isViewFromObject compares by identity
        // and destroyItem removes.
        return v;
    }
    
    private long lastClickTime = 0;
    
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
		// The grid's adapter is the per-page ButtonsAdapter, so the position indexes that page's
		// slice.
		final Button button = (Button) parent.getAdapter().getItem(position);
		// With no table interface set, clicks do nothing and no statistics are sent.
		if (tableInterface != null) {
			if (tableInterface.openItem(button.table, button.row_id, button.link, button.phone, false)) {
				// send click statistics after a 100 ms delay
				parent.postDelayed(new Runnable() {
					@Override
					public void run() {
						final TrackerEvent event = new TrackerEvent(TrackerHelper.getTracker(view.getContext()),
								"buttons", "click",
								TrackerEventHelper.makeLabel("button", String.valueOf(button.id)),
								TrackerEventHelper.makeLabel(button.title,
										TrackerEventHelper.makeLabel("click", String.valueOf(button.row_id))));
						TrackerEventHelper.sendEventStatistics(event);
					}
				}, 100L);
			}
		}
	};
	
	/**
	 * Replaces the handler used by later clicks on all pages. Null turns clicks off.
	 */
	public void setTableInterface(IOpenTableInterface tableInterface) {
		this.tableInterface = tableInterface;
	};
}
