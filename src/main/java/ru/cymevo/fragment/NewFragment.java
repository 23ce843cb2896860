/*
 * Shows one news item in full. setData supplies the item, title, search context, read request,
 * callback and origin. createView ties the scroll view to the bottom bar and calls init, which
 * fills in the header image, date, title, source line, linkified body and gallery. onViewCreated
 * sends an "open" tracker event and, when asked, marks the item read a moment later. Marking it
 * read updates the shared unread count, the database, the activity badge and the callback. The
 * header image opens a full-screen preview, share sends the link, and a tapped link either dials a
 * tel: number or opens the url, with tracking.
 */
package ru.cymevo.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.News;
import ru.cymevo.data.Picture;
import ru.cymevo.data.RootData;
import ru.cymevo.database.DbNewsHelper;
import ru.cymevo.parser.PicturesParser;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.DateFormatter;
import ru.cymevo.utils.PictureUtils;
import ru.cymevo.utils.UrlReplacer;
import ru.beldelix.CustomLinkMovementMethod;
import ru.beldelix.Density;
import ru.beldelix.IOnLinkClick;
import ru.beldelix.URLColorSpan;

public class NewFragment extends BaseFragment implements IOnLinkClick, View.OnClickListener {
    public static final String NAME = "NewFragment";

    /**
     * A pending request to mark the item read. It is cleared only once the marking runs while an
     * activity is attached.
     */
    private boolean setRead;
    private boolean calledFromNewsList;
    private News item;
    private CharSequence title;
    /**
     * Told about the item after it has been marked read.
     */
    private IOnNewRead onNewReadListener;

    public NewFragment() {
        setHasOptionsMenu( true );
    }

    /**
     * Call this before the view is created. With a null item, createView skips init and tracking
     * reports entity id 0.
     */
    public void setData(News news, CharSequence title, String searchContext, boolean setRead, final IOnNewRead onNewReadListener, boolean fromListView){
        this.item = news;
        this.title = title;
        this.searchContext = searchContext;
        this.setRead = setRead;
        this.calledFromNewsList = fromListView;
        this.onNewReadListener = onNewReadListener;
    }

    @Override
    public CharSequence getTitle() {
        return this.title;
    }

    /**
     * Loads the url through the application's shared ImageLoader and shows the cover drawable when
     * the url is empty or the load fails. The url is stored in the view's tag so that onClick can
     * preview the same image.
     */
    private void setIcon( final ImageView view, final String pic){
        final Context context = view.getContext();

        final _Application a = (_Application) context.getApplicationContext();
        final ImageLoader loader = a.getImageLoader();
        final DisplayImageOptions.Builder builder = a.generateDefaultImageOptionsBuilder();

        builder.showImageForEmptyUri( R.drawable.cover );
        builder.showImageOnFail( R.drawable.cover );
        loader.displayImage(pic, view, builder.build());

        view.setTag( pic );
        view.setOnClickListener( this );
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated( v, savedInstanceState );

        final long id = item!=null? item.id:0;
        // The label nests three parameters: entity_id, then search_context, then title, which is
        // null when there is no item.
        TrackerEvent e = new TrackerEvent( TrackerHelper.getTracker( v ),
                "pages",
                "open",
                "page",
                "news",
                TrackerEventHelper.appendLabelParameter( TrackerEventHelper.makeLabelParameter( "entity_id", String.valueOf( id ) ),
                        TrackerEventHelper.appendLabelParameter( TrackerEventHelper.makeLabelParameter( "search_context", searchContext ),
                                TrackerEventHelper.makeLabelParameter( "title", item!=null?item.title:null ) )),
                id
        );
        TrackerEventHelper.sendEventStatistics( e );
        if( setRead ) {
            // Marking is deferred to a later pass of the view's message queue rather than done
            // inside onViewCreated.
            v.postDelayed( new Runnable() {
                @Override
                public void run() {
                    setRead();
                }
            },1);
        }
    }

    /**
     * The item is flagged read in memory before the attachment check. If no activity is attached,
     * the setRead flag stays true and the counter, database and callback are left untouched.
     */
    void setRead() {
        if(item == null) {
            return;
        }

        item.unread = false;

        MainActivity a = (MainActivity) getActivity();

        if( a == null ) {
            return;
        }
        setRead = false;

        _Application app = (_Application) a.getApplicationContext();
        RootData rd = app._rootData;
        if( rd != null) {
            // The decrement is clamped at zero: a count of 0 becomes -1 and is reset to 0.
            rd.unReadNewsCount--;
            if( rd.unReadNewsCount < 0) {
                rd.unReadNewsCount = 0;
            }
        }
        // Stores the read state by item id so that it outlasts this screen.
        DbNewsHelper.markAsRead( app.getDbHelper().getWritableDatabase(), item.id);

        a.updateNewsUnreadCount(false);

        if(this.onNewReadListener!=null) {
            onNewReadListener.onSetRead( item );
        }
    }

    @Nullable
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate( R.layout.new_fragment, container, false );
        final View scroll = v.findViewById( R.id.scrollView );
        final MainActivity a = (MainActivity)getActivity();
        // Assumes the fragment is attached to a MainActivity while its view is being created.
        final BottomNavigationBar bottomNavigationBar = a.getBottomNavigationBar();
        final NestedScrollView scrollView = (NestedScrollView) scroll;
        // Nested scrolling is turned off, and scroll changes instead go to a listener that drives
        // the bottom navigation bar.
        scrollView.setNestedScrollingEnabled( false );
        scrollView.setOnScrollChangeListener( new BottomBarScrollNestedViewOnScrollChangeListener( bottomNavigationBar ) );

        final LinearLayout root = (LinearLayout) v.findViewById(R.id.linear);
        final View contentRoot = a.getContentRoot();
        if( contentRoot !=null ) {
            // Sets the content's minimum height one pixel above the activity's content area: an
            // area 1200 px tall gives a 1201 px minimum.
            root.setMinimumHeight( contentRoot.getHeight()+1 );
        }
        if(item!=null) {
            init(inflater, v, root);
        }
        // The share button is wired even without an item; onClick ignores share when the item is
        // null.
        root.findViewById( R.id.item_share ).setOnClickListener( this );
        return v;
    }

    /**
     * Expects a non-null item; createView only calls it after checking.
     */
    protected void init( LayoutInflater inflater, View v, LinearLayout root ) {
        String pic = item != null? item.pic : null;
        ArrayList<Picture> pictures = null;
        CustomLinkMovementMethod movementMethod = null;
        final ImageView image = (ImageView) root.findViewById(R.id.item_image);

        if(item.pictures!=null && !item.pictures.isEmpty()){
            pictures = PicturesParser.parse( item.pictures, null, null);
        }
        // Header image priority: the item's own pic, then the first entry of its parsed gallery,
        // then the cover drawable.
        if( pic != null && pic.length() != 0 ) {
            String file = PictureUtils.prepareUrl( pic, null );
            setIcon( image, file);
        } else {
            String content = pictures!=null&&!pictures.isEmpty()? PicturesParser.getFirstPictureItem( v.getContext(), pictures ) : null;
            if( content != null && content.length() != 0){
                setIcon( image, content);
            }else{
                showSplashImage(image);
            }
        }

        // The formatted date is cached on the item, so later views of the same item skip
        // formatting.
        CharSequence date = item.dateString;
        if( date == null ) {
            DateFormatter formatter = new DateFormatter(inflater.getContext());
            CharSequence ds = formatter.formatDateTime( item.date );
            item.dateString = date = ds;
        }

        TextView dateView = (TextView) root.findViewById(R.id.item_date);
        if( date != null ) {
            dateView.setText(date);
        }

        String caption = item.title;
        ((TextView)root.findViewById(R.id.item_title)).setText(caption);

        final String sourceLink = item.origin_link;
        final String sourceTitle = item.origin_title;

        TextView sourceView = (TextView) root.findViewById(R.id.source);
        // Builds a grey "source" label, then the source title, or the link when the title is
        // empty. With a link, the text becomes a clickable URLColorSpan handled by
        // CustomLinkMovementMethod. Without one, it is only coloured like a url.
        if(!TextUtils.isEmpty( sourceLink ) || !TextUtils.isEmpty( sourceTitle ) ){
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(getText(R.string.source));
            final int color = getResources().getColor( R.color.text_grey );
            sb.setSpan( new ForegroundColorSpan( color ), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            sb.append(' ');
            int start = sb.length();
            if(sourceTitle!=null && sourceTitle.length()!=0) {
                sb.append( sourceTitle );
            }else{
                sb.append(sourceLink);
            }
            if( sourceLink != null && sourceLink.length()!=0 ) {
                sb.setSpan( new URLColorSpan( sourceLink, getResources().getColor( R.color.url_color ), true ), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                sourceView.setLinksClickable( true );
                movementMethod = new CustomLinkMovementMethod( this );
                sourceView.setMovementMethod( movementMethod );
            } else {
                sb.setSpan(new ForegroundColorSpan( getResources().getColor( R.color.url_color)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            sourceView.setText( sb );
        }
        String body = item.body;
        if( body != null && body.length() != 0 ) {
            TextView text = (TextView) root.findViewById(R.id.item_text);
            UrlReplacer replacer = new UrlReplacer( body, false );

            CharSequence content = replacer.doReplace();
            boolean replaced = false;

            // When the replacer found urls, the raw body is scanned again for phone numbers. If
            // any are found, that linked copy is used with the replacer's spans added at their
            // ranges; if none are, the replacer's content is kept. Either way the text holds
            // links, so replaced is true.
            if(replacer.foundUrls()){
                Spannable oldSpanned = (Spannable) content;
                URLSpan[] spans = oldSpanned.getSpans( 0, content.length(), URLSpan.class );
                SpannableString linked = new SpannableString( body );
                if(Linkify.addLinks( linked, Linkify.PHONE_NUMBERS )) {
                    // keep the url spans found by the replacer alongside the phone links
                    if(spans!=null && spans.length!=0) {
                        for (URLSpan oldSpan : spans) {
                            int end = oldSpanned.getSpanEnd( oldSpan );
                            int start = oldSpanned.getSpanStart( oldSpan );
                            linked.setSpan( oldSpan, start, end, 0 );
                        }
                    }
                    content = linked;
                }
                replaced = true;
            }else{
                // With no urls, only phone numbers can become links, and replaced shows whether
                // any were found.
                SpannableString linked = new SpannableString( content );
                content = linked;
                replaced = Linkify.addLinks( linked, Linkify.PHONE_NUMBERS );
            }
            if(replaced) {
                // Reuses the movement method made for the source line, if any, so both views route
                // taps to onLinkClick.
                if (movementMethod == null) {
                    movementMethod = new CustomLinkMovementMethod( this );
                }
                text.setLinksClickable( true );
                text.setMovementMethod( movementMethod );
            }
            text.setText(content);
        }
        if(pictures!=null && !pictures.isEmpty()) {
            if(!initPictures(root, pictures)) {

                if (sourceView != null && sourceView.getVisibility() != View.GONE) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) sourceView.getLayoutParams();
                    mlp.bottomMargin = Density.getIntValue( getResources(), 16 );
                }
            }
        }
    }

    @Override
    public void onLinkClick(URLSpan which, View widget) {
        MainActivity a = (MainActivity) getActivity();
        if( a == null ) {
            return;
        }
        final String url = which.getURL();
        if( url.startsWith( "tel:" ) ) {
            String phoneString = url.substring( 4 );
            a.makePhoneCall( phoneString, true );
        } else {
            a.openUrl( which.getURL(), this.item!=null?this.item.title:this.title, false );
            final long id = this.item!=null?this.item.id:0;
            TrackerEventHelper.sendEventStatistics( new TrackerEvent(
                    TrackerHelper.getTracker( widget ),
                    "pages",
                    "site-click",
                    "open-link",
                    "news",
                    TrackerEventHelper.appendLabelParameter( TrackerEventHelper.makeLabelParameter("entity_id", String.valueOf(id)),
                            TrackerEventHelper.makeLabelParameter("url", which.getURL() )),
                    id
            ) );
        }
    }

    /**
     * Reveals the gallery heading and lets GalleryViewHelper add the picture and video views under
     * root, then returns true.
     */
    private boolean initPictures(LinearLayout root, ArrayList<Picture> pictures){
        View gallery_title = root.findViewById( R.id.gallery_title );
        gallery_title.setVisibility( View.VISIBLE );
        new GalleryViewHelper(this, item ).addPicturesAndVideos( root, pictures );
        return true;
    }

    /**
     * A null url is ignored. Otherwise an ImagePreview is opened as a detail fragment, with the
     * item's title as its title.
     */
    private void previewImage(final String url){
        if( url == null ) {
            return;
        }
        ImagePreview imv = new ImagePreview();

        imv.setData( url, item.title);
        openDetailFragment(imv, "ImagePreview");
    }

    @Override
    public void onClick(View v) {
        // The header image carries its url as the tag set in setIcon; the share button needs the
        // item, so it is skipped when there is none.
        switch( v.getId() ) {
            case R.id.item_image:
                previewImage((String)v.getTag());
                break;
            case R.id.item_share: {
                if (this.item == null) {
                    break;
                }
                ShareHelper.shareLink(getActivity(), v, this.item);
                TrackerEventHelper.sendEventStatistics( new TrackerEvent(
                        TrackerHelper.getTracker( v ),
                        "pages",
                        "button-click",
                        "share",
                        "news",
                        TrackerEventHelper.makeLabelParameter(
                                "entity_id",
                                String.valueOf( this.item.id )
                        ),
                        this.item.id
                ));
                break;
            }
            default: break;
        }
    }

    /**
     * Receives the news item once it has been marked read.
     */
    public interface IOnNewRead{
        void onSetRead(News item);
    }

    @Override
    public boolean openDetailFragment(Fragment f, String tag) {
        saveView = true;
        return super.openDetailFragment( f, tag );
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Uses the same cover drawable that setIcon shows for empty or failed urls.
     */
    private void showSplashImage(ImageView view) {
        view.setImageResource( R.drawable.cover );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
