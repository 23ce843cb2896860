/*
 * Shows a list of pictures as a full-screen, swipeable, zoomable gallery. setData supplies the
 * list, the starting index and a fallback title before the view is built. createView then wires a
 * ViewPager to an adapter that makes one PhotoView per picture, all sharing one progress bar. It
 * also adds a page listener that writes an "n / total" counter and pushes each page's title to
 * MainActivity. The title field is shared state: setData sets it, each page selection replaces it,
 * and getTitle() returns it. Zooming any photo past scale 1 locks the pager until the photo is
 * zoomed back out.
 */
package ru.cymevo.fragment;

import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo.data.Picture;
import ru.beldelix.HackyViewPagerEx;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class MultiImagePreview extends BaseFragment {
    public static final String FRAGMENT_TAG = "MultiImagePreview";

    /**
     * The same list object is held by the adapter and read by the page listener through the outer
     * instance, so both see one set of pictures.
     */
    ArrayList<Picture> picturesList;
    /**
     * Title of the page currently shown; getTitle() hands it to the host.
     */
    private CharSequence title;
    private CharSequence defaultTitle;
    private int initIndex=0;

    public MultiImagePreview() {
        setHasOptionsMenu( true );
    }

    /**
     * Call this before the view is created. It resolves the initial title from the picture at
     * initIndex, so initIndex must be a valid position in the given list.
     */
    public void setData(ArrayList<Picture> picturesList, int initIndex, final CharSequence defaultTitle){
        this.picturesList = picturesList!=null?picturesList:new ArrayList<Picture>();
        this.initIndex = initIndex;
        this.defaultTitle = defaultTitle;
        title = getTitle(picturesList.get(initIndex));
    }

    /**
     * Chooses the picture's own title, else the fallback title, else an empty string. For example,
     * a picture titled "" with a fallback of "Album" yields "Album".
     */
    CharSequence getTitle(Picture p){
        CharSequence pictureTitle = p.title;
        if(pictureTitle!=null && pictureTitle.length()!=0){
            return pictureTitle;
        }else{
            if(defaultTitle!=null && defaultTitle.length()!=0){
                return defaultTitle;
            }else{
                return "";
            }
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate( R.layout.multi_image_preview, container, false );
        ProgressBar bar = (ProgressBar) v.findViewById(R.id.progress);
        final ViewPager viewPager = (ViewPager) v.findViewById(R.id.view_pager);

        // Covers the case where setData was never called, so the adapter gets an empty list and
        // reports zero pages.
        if(picturesList == null) {
            picturesList = new ArrayList<>();
        }
        // The layout's pager must be a HackyViewPagerEx, because the adapter needs its setLocked
        // method to stop swiping while a photo is zoomed.
        final PagerAdapter adapter = new _PagerAdapter(picturesList, (HackyViewPagerEx) viewPager, bar);
        viewPager.setAdapter(adapter);
        // The counter's total is captured once here, so it does not follow later changes to the
        // list.
        final int itemCount = picturesList.size();

        final TextView text = (TextView) v.findViewById(R.id.text);
        final _OnPageChangeListener listener = new _OnPageChangeListener(itemCount, text);
        viewPager.addOnPageChangeListener( listener );
        // The pager already starts at page 0, so only a nonzero index needs an explicit jump;
        // page 0 fires no onPageSelected, so its counter is set here.
        if(initIndex>0) {
            viewPager.setCurrentItem( initIndex );
        } else if(itemCount>0) {
            listener.setText( 0 );
        }
        return v;
    }

    private final class _OnPageChangeListener implements ViewPager.OnPageChangeListener{
        private final TextView tv;
        private final int pageCount;

        public _OnPageChangeListener(int count, TextView textView){
            this.pageCount = count;
            this.tv = textView;
        }

        /**
         * Converts the zero-based position to a one-based counter: position 2 of 5 pages shows "3
         * / 5". It then refreshes the title and pushes it to the activity if the fragment is still
         * attached.
         */
        private void setText(int position){
            StringBuilder sb = new StringBuilder();
            sb.append(position+1)
                    .append(' ')
                    .append('/')
                    .append(' ')
                    .append(pageCount);
            tv.setText(sb);
            // Keeps the lookup inside the list even if the position is past its end.
            if(position<picturesList.size()){
                Picture position_pic = picturesList.get(position);
                title = getTitle(position_pic);
                // getActivity() returns null once the fragment is detached, so the title push is
                // skipped then.
                final MainActivity a = (MainActivity) getActivity();
                if(a!=null)
                    a.setTitleText(title);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            setText( position );
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Static, so it keeps no reference to the fragment; it works only from the list, the pager and
     * the progress bar it is given.
     */
    private static final class _PagerAdapter extends PagerAdapter {
        final HackyViewPagerEx viewPager;
        private final ProgressBar progressBar;
        private final ArrayList<Picture> picturesList;

        private _PagerAdapter(ArrayList<Picture> list, HackyViewPagerEx viewPager, ProgressBar progressBar) {
            this.viewPager = viewPager;
            this.progressBar = progressBar;
            this.picturesList = list;
        }

        @Override
        public int getCount() {
            return picturesList.size();
        }

        @Override
        public View instantiateItem(ViewGroup view, int position) {
            final PhotoView photoView = new PhotoView( view.getContext() );

            photoView.setImageUrl( picturesList.get( position ).url, progressBar);

            view.addView( photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

            // lock paging while the image is zoomed in
            photoView.setOnMatrixChangeListener( new PhotoViewAttacher.OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF p1) {
                    // A scale of 1.5, for example, locks the pager; pinching back to 1.0 or less
                    // unlocks it.
                    if( photoView.getScale() > 1.0f) {
                        viewPager.setLocked( true );
                    } else {
                        viewPager.setLocked( false );
                    }
                }
            } );
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page key is the view itself, so removing it from the container is all the
            // teardown needed.
            container.removeView( (View) object );
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Lets the base hook run first, then empties the menu before the base class builds its
        // part, so no earlier menu items carry over to this screen.
        beforeCreateOptionsMenu(menu);
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public boolean isSupportsBottomBar() {
        // Tells the host that this screen has no bottom bar.
        return false;
    }

}
