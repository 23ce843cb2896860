/*
 * Turns a list of posts into list rows that mix date headers with post rows, and binds each row to
 * inflated views. convertData walks the posts in order and inserts a header whenever the
 * server-time day number changes. It carries the last day across calls in _prevClearDate, so a
 * batch appended later starts a new header only when the day changes. doFilter works in two modes:
 * the default mode matches post text, author or formatted time and then appends further matching
 * posts from the database; the tag mode marks the first matching tag as selected. Per-row caches
 * on PostObject (viewTags, dateString, postText) are filled on first bind and cleared by the
 * filters.
 */
package ru.cymevo.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import pl.charmas.android.tagview.TagView;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.Post;
import ru.cymevo.data.Tag;
import ru.cymevo.database.DbPostsHelper;
import ru.cymevo.utils.DateUtils;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UrlReplacer;

/**
 * Also serves as the tag-click and view-click listener for every row it inflates, so all clicks
 * are forwarded to the single IOnClickListener.
 */
public class PostsAdapter extends PostsBaseAdapter<ViewObject> implements TagView.IOnTagClick, View.OnClickListener {
	public static final int OBJECT_TYPE_OBJECT = 0;
	public static final int OBJECT_TYPE_DATE_HEADER = 1;
	
	/**
	 * Day number (server-time milliseconds / 86400000) of the last converted post; a post whose
	 * day differs from it gets a header, so resetting it to 0 gives the next batch a leading
	 * header.
	 */
	protected long _prevClearDate = 0;
	
	public static int FILTER_MODE_DEFAULT = 0;
	public static int FILTER_MODE_BY_TAGS = FILTER_MODE_DEFAULT + 1;
	private int m_filterMode = FILTER_MODE_DEFAULT;
	
	public static interface IOnFinishListener {
		public void onFinished(boolean success);
	}
	public static interface IOnClickListener {
		void onLikeClick(View view, Post post, IOnFinishListener onFinishListener);
		void onShareClick(View view, Post post, IOnFinishListener onFinishListener);
		public void onTextClick(View view, Post post);
		public void onImageClick(View view, Post post);
		public void onTagClick(View view, Tag tag);
		public void onFilterSet(int filterMode);
		public void onLinkClick(View view, String text, String url);
		public void onPhoneClick(View view, String phone);
	}

	/**
	 * Name-keyed lookup passed to Post.parseTags; when it is null, tags are never parsed, so the
	 * tag view stays hidden unless viewTags were already cached.
	 */
	private final HashMap<String, Tag> allTags;
	private final IOnClickListener onClickListener;
	protected final Integer dateColor;
    /**
     * Defaults to this adapter, so tag taps reach onClick(View, TagView.Tag); a subclass may point
     * it elsewhere.
     */
    protected TagView.IOnTagClick tagClickCallback = this;

	private final String tagSeparator = "  ";
	
	private ArrayList<Post> items;

	private String sEllipsis;

	/**
	 * Rows are converted before the other fields are assigned, which works because convertData
	 * reads only _prevClearDate and the posts; init() runs last so a subclass hook sees every
	 * field set.
	 */
	public PostsAdapter(LayoutInflater inflater, ArrayList<Post> items, HashMap<String, Tag> allTags, IOnClickListener onClickListener) {
		super(inflater, inflater.getContext().getResources().getDimensionPixelSize(R.dimen.talks_image_size), null, null);
		
		mObjects = convertData(items);
		this.items = items;
		this.allTags = allTags;
		this.onClickListener = onClickListener;
		
		final Resources resources = mContext.getResources();
		dateColor = Integer.valueOf(resources.getColor(R.color.talks_name_color));

		init();
	}
	
    protected void init() {
	}

	/**
	 * Replaces the rows only; items, _prevClearDate and the list view are left untouched, with no
	 * change notification.
	 */
	public void setData(ArrayList<ViewObject> objects) {
		mObjects = objects;
	}
	
    /**
     * Capacity 5/4 of the post count leaves room for one header per four posts, e.g. 8 posts
     * reserve 10 slots. Example: days 19000, 19000, 19001 with _prevClearDate 0 give header, post,
     * post, header, post, and leave _prevClearDate at 19001. Headers keep the raw date, not the
     * server-time one.
     */
    private ArrayList<ViewObject> convertData(ArrayList<Post> objects) {
		ArrayList<ViewObject> result;

		if (objects != null && false == objects.isEmpty()) {
			final int m = (objects.size() * 5) / 4;
			result = new ArrayList<ViewObject>(m);
			long clearDate = _prevClearDate;

			for (Post post : objects) {
				PostObject object = new PostObject();
				object.type = OBJECT_TYPE_OBJECT;
				object.post = post;
				
				final long dateMs = getDate(post);
				
				final long dateUTC = DateUtils.utcToServerTime(dateMs);
				// day number in server time
                final long clear = dateUTC / 86400000L;

                if (clear != clearDate) {
					DateHeaderObject header = new DateHeaderObject();
					header.date = dateMs;
					header.type = OBJECT_TYPE_DATE_HEADER;
					result.add(header);
					clearDate = clear;
				}

				result.add(object);
			}
			
			_prevClearDate = clearDate;
			
		} else {
			result = new ArrayList<ViewObject>();
		}
		
		return result;
	}
	
	public int getFilterMode() {
		return m_filterMode;
	}
	
	/**
	 * A null text keeps whatever tag was selected before; the mode is switched to tag matching
	 * before the inherited filter runs.
	 */
	public void filterByTags(CharSequence text, Tag selectedTag) {
		if (text != null) {
			this.selectedTag = selectedTag;
		}
		m_filterMode = FILTER_MODE_BY_TAGS;
		mFilter.filter(text);
	}
	
	public void filterByDefault(CharSequence text) {
		selectedTag = null;
		m_filterMode = FILTER_MODE_DEFAULT;
		mFilter.filter(text);
	}

	@Override
	protected void onClearFilter(ArrayList<ViewObject> list) {
		if (list != null) {
			for (ViewObject object : list) {
				if (object.type != OBJECT_TYPE_OBJECT) {
					continue;
				} else {
					PostObject post = ((PostObject)object);
					if (post.selectedTag != null) {
						post.selectedTag = null;
						post.viewTags = null;
					}
				}
			}
		}

		filterSet = false;
	}

	@Override
	public void doFilter(final String textFilter,
			final List<ViewObject> allObjects,
			final ArrayList<ViewObject> objects) {
		if (FILTER_MODE_DEFAULT == m_filterMode) {
			selectedTag = null;
		}
		// One Matcher is reset onto each candidate string instead of building a new matcher per
		// post.
		final Matcher m = createMatcher(textFilter);
		
		for (ViewObject object : allObjects) {
			if (object.type != OBJECT_TYPE_OBJECT) {
				continue;
			} else {
				PostObject object2 = (PostObject)object;
				Post post = object2.post;

				if (FILTER_MODE_DEFAULT == m_filterMode) {
					if (object2.selectedTag != null) {
						object2.selectedTag = null;
						object2.viewTags = null;
					}
					// Checks text, then author, then formatted time; the first hit adds the post,
					// so each post is added at most once.
					if (m.reset(post.postText).find()) {
						objects.add(object);
					} else if (post.authorName != null && m.reset(post.authorName).find()) {
						objects.add(object);
					} else {
						String dateString = dateFormatter.formatTime(getDate(post));
						if (m.reset(dateString).find()) {
							objects.add(object);
						}
					}

				} else if (FILTER_MODE_BY_TAGS == m_filterMode) {
					// Tags are parsed lazily and cached on the Post; a failed parse caches an
					// empty array so it is not retried on the next filter.
					String tagsList = post.tagsList;
					Tag[] tags = post.tags;
					if (tags == null && tagsList != null && tagsList.length() != 0 && allTags != null && post.tags == null) {
						tags = Post.parseTags(tagsList, allTags);
						if (tags == null) {
							tags = new Tag[0];
						}
						post.tags = tags;
					}
					if (tags != null && tags.length != 0) {
						// Only the first matching tag becomes the selection; clearing viewTags
						// makes the next bind redraw that tag in its selected colour.
						for (Tag tag : tags) {
							if (m.reset(tag.name).find()) {
								object2.viewTags = null;
								object2.selectedTag = tag;
								objects.add(object);
								break;
							}
						}
					}
				}
			}
		}

		// Default-mode search also reads the database: beforeId is the id of the last in-memory
		// match, or Long.MAX_VALUE when nothing matched, and it is passed to DbPostsHelper.get1
		// with the "id" column, a limit of 100 and the filter text. The rows found are appended as
		// plain posts without date headers.
		if (FILTER_MODE_DEFAULT == m_filterMode && textFilter != null) {
			int idx = objects.size();
			long beforeId = 0;
			if (idx > 0) {
				final PostObject object = (PostObject)objects.get(idx - 1);
				beforeId = object.post.id;
			} else {
				beforeId = Long.MAX_VALUE;
			}
			final int limit = 100;
			final ArrayList<Post> dbResult = DbPostsHelper.get1(
					((_Application)GlobalContext.getApplication()).getDbHelper().getReadableDatabase(), "id", beforeId,
					limit, textFilter, null, new GenericCollectionAppendAdapter<Post, ArrayList<Post>>(new ArrayList<Post>()) {
						@Override
						public void add(Post item) {
							getCollection().add(item);
						}
					});
			if (dbResult != null && false == dbResult.isEmpty()) {
				for (Post post : dbResult) {
					PostObject postObject = new PostObject();
					postObject.type = OBJECT_TYPE_OBJECT;
					postObject.post = post;
					objects.add(postObject);
				}
			}
		}

		// Marks the results as filtered; onClearFilter sets it back to false.
		filterSet = true;
	}

	/**
	 * publishedAt wins when positive; otherwise createdAt is used, both for grouping and for the
	 * shown time.
	 */
	private long getDate(Post item) {
		final long dateMs;
		if (item.publishedAt > 0) {
			dateMs = item.publishedAt;
		} else {
			dateMs = item.createdAt;
		}

		return dateMs;
	}
	
	@Override
	public int getItemViewType(int position) {
		final ViewObject object = getItem(position);
		int type = object.type;

		if (OBJECT_TYPE_DATE_HEADER == type) {
			// headers
			type = 0;
		} else {
			// objects
			final Post post = ((PostObject)object).post;
			switch (post.authorType) {
			case 1:
				type = 1;
				break;

			default:
				type = 2;
				break;
			}
		}

		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	/**
	 * Inflates a post row and makes this adapter the click listener for the text, image, like and
	 * share views, and the touch listener for the text. The ViewHolder is stored as the view's tag
	 * for getView to read back.
	 */
	protected View initObjectView(PostObject postObject, ViewGroup viewGroup) {
		final Post post = postObject.post;

		View view = inflater.inflate(R.layout.post_list_item, viewGroup, false);
		TextView itemText = (TextView)view.findViewById(R.id.item_text);
        itemText.setOnClickListener(this);
        itemText.setOnTouchListener(this);
        TextView itemDate = (TextView)view.findViewById(R.id.item_date);
		ImageView itemAvatarIcon = (ImageView)view.findViewById(R.id.item_avatar);
        ImageView itemImageView = (ImageView)view.findViewById(R.id.item_image);
        itemImageView.setOnClickListener(this);

		TagView tagView = (TagView)view.findViewById(R.id.tag_view);
		tagView.setMovementMethod(LinkMovementMethod.getInstance());

		final TextView icon_like_count = (TextView)view.findViewById(R.id.icon_like_count);
        icon_like_count.setOnClickListener(this);
		final TextView icon_share_count = (TextView)view.findViewById(R.id.icon_share_count);
        icon_share_count.setOnClickListener(this);
		final TextView item_title = (TextView)view.findViewById(R.id.item_title);
		ViewHolder holder = new ViewHolder(
				item_title,
				itemDate, itemAvatarIcon, itemText, itemImageView, tagView,
				(TextView)view.findViewById(R.id.icon_comments_count),
				icon_like_count,
				icon_share_count,
				view.findViewById(R.id.selected));

		// Set once here and never rebound; setObjectView skips name and avatar for these posts.
		if (1 == post.authorType) {
			item_title.setText(view.getResources().getText(R.string.app_name));
			itemAvatarIcon.setImageResource(R.mipmap.ic_launcher);
		}

		view.setTag(holder);

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewObject object = mObjects.get(position);
		View view = convertView;

		if (view == null) {
			if (object.type == OBJECT_TYPE_OBJECT) {
				view = initObjectView((PostObject)object, parent);
			} else {
				view = initHeaderObject(parent);
			}
		}
		
		if (object.type == OBJECT_TYPE_OBJECT) {
			setObjectView((PostObject)object, (ViewHolder)view.getTag(), view, position);
		} else {
			setDateHeaderView((DateHeaderObject)object, (TextView)view.getTag());
		}

		return view;
	}

	/**
	 * The header view's tag is its title TextView, which setDateHeaderView receives directly.
	 */
	private View initHeaderObject(ViewGroup parent) {
		View view = inflater.inflate(R.layout.date_header, parent, false);
		view.setTag(view.findViewById(R.id.title));
		return view;
	}

	private void setDateHeaderView(DateHeaderObject object, TextView view) {
		CharSequence text = dateFormatter.formatDate(object.date);

		// An empty formatted date leaves the previous text on a recycled header.
		if (text.length() > 0) {
			view.setText(text);
		}
	}

	/**
	 * Binds one post row, filling the lazy caches on PostObject as it goes, so later binds of the
	 * same object reuse them.
	 */
	private void setObjectView(PostObject object, ViewHolder holder, View view, int position) {
		Post post = object.post;

		setObjectDate(object, post, holder.selected, holder.date);

		final String imageUrl = post.image;
		final ImageView imageView = holder.image;
		if (imageUrl != null && 0 != imageUrl.length()) {

			// The image is tagged with its post for click handling and hidden until loading
			// completes; the listener reveals it, and on failure it stays hidden.
			imageView.setTag(post);

			imageView.setVisibility(View.GONE);
			// Display options are built on first use and reused afterwards.
			if (displayOptions == null) {
				displayOptions = buildImageDisplayOptions();
			}
			imageLoader.displayImage(imageUrl, new ImageViewAware(imageView), displayOptions, null, imageImageLoadingListener, null);
		} else {
			imageView.setVisibility(View.GONE);
		}

		if (1 != post.authorType) {
			String name = post.authorName;

			holder.name.setText(name != null ? name : "");

			showAvatar(name, holder.icon, post.avatar, post.isAnonymous);
		}

		final TextView text = holder.text;
		text.setTag(post);
		setPostText(object, post, text);

		String tagsList = post.tagsList;
		ArrayList<TagView.Tag> viewTags = object.viewTags;
		// Chips are built once per PostObject and cached. A tag identical (==) to the selected one
		// uses its selected colour as its normal colour, so it stands out after a tag filter.
		if (viewTags == null && tagsList != null && tagsList.length() != 0 && allTags != null) {
			Tag[] tags = post.tags;
			if (tags == null) {
				tags = Post.parseTags(tagsList, allTags);
				if (tags == null) {
					tags = new Tag[0];
				}
				post.tags = tags;
			}
			if (tags != null) {
				final int m = tags.length;
				viewTags = new ArrayList<TagView.Tag>(m);
				for (int i = 0; i < m; ++i) {
					Tag tag = tags[i];
					TagView.Tag t = new TagView.Tag(tag.name, (tag == object.selectedTag) ? tag.intSelectedColor : tag.intColor, tag.intSelectedColor, tag);
					viewTags.add(t);
				}
				object.viewTags = viewTags;
			}
		}

		final TagView tagView = holder.tagView;

		// Rows with no cached chips hide the tag view.
		if (viewTags != null) {
			if (tagView.getVisibility() != View.VISIBLE) {
				tagView.setVisibility(View.VISIBLE);
			}

			tagView.setTags(viewTags, tagSeparator, tagClickCallback);
		} else {
			tagView.setVisibility(View.GONE);
		}

		holder.icon_like_count.setTag(post);
        holder.icon_share_count.setTag(post);

		// Zero or negative counts show as empty text rather than "0".
		holder.icon_comments_count.setText(post.commentsCount > 0 ? Integer.toString(post.commentsCount) : "");
		holder.icon_like_count.setText(post.likeCount > 0 ? Integer.toString(post.likeCount) : "");
		holder.icon_share_count.setText(post.sharedCount > 0 ? Integer.toString(post.sharedCount) : "");
	}

	/**
	 * The formatted text is cached on the PostObject after the first call, shortened to 150
	 * characters.
	 */
	protected void setPostText(PostObject post, Post postData, TextView text) {
		final CharSequence cs;

		cs = post.postText;
		text.setText(cs != null ? cs : (post.postText = getText(postData.postText, 150)));
	}

	@SuppressWarnings("deprecation")
	protected void setObjectDate(PostObject object, Post post, View selectedView, TextView dateView) {
		final Integer color;
    	final int newFlag;

    	final boolean _new = post.unread;

    	if (_new) {
    		newFlag = View.VISIBLE;
    		color = primaryColor;
    	} else {
    		newFlag = View.GONE;
    		color = dateColor;
    	}

    	// usually new flag is already hidden or visible, don't need to call setVisibility
    	if (selectedView.getVisibility() != newFlag) {
    		selectedView.setVisibility(newFlag);
    	}

    	if (dateView.getTag() != color) {
    		dateView.setTextColor(color.intValue());
    		dateView.setTag(color);
    	}

    	// The formatted time is computed once and cached on the row object.
    	final CharSequence cs = object.dateString;
    	final CharSequence dateString;
    	if (cs == null) {
    		dateString = object.dateString = dateFormatter.formatTime(getDate(post));
    	} else {
    		dateString = cs;
    	}
    	if (dateString != null) {
    		dateView.setText(dateString);
    	}
	}
	
	/**
	 * Resets the day tracker so the first new post always gets a header; the list is kept by
	 * reference.
	 */
	public void setPosts(ArrayList<Post> posts, boolean notify) {
		this.items = posts;
		
		_prevClearDate = 0;
		
		setObjects(convertData(posts), notify);
	}

	@Override
	public void onClick(View view, TagView.Tag tag) {
		if (onClickListener != null) {
			onClickListener.onTagClick(view, (Tag)tag.getTag());
		}
	}

	private Tag selectedTag;

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return mObjects.get(position).type == OBJECT_TYPE_OBJECT;
	}
	
	/**
	 * Counts posts in the source list, which can differ from the row count because of headers and
	 * filtering.
	 */
	public int getPostsCount() {
		return items != null ? items.size() : 0;
	}

	/**
	 * pos 0 inserts at the front and any other value appends. For a front insert, conversion
	 * starts from day 0 so the batch opens with its own header, then _prevClearDate is restored
	 * because it tracks the tail of the list. If the old first row is a header for the batch's
	 * last day, it is dropped: new posts on day 19001 before an existing 19001 header give one
	 * 19001 header above both groups.
	 */
	public void addPosts(int pos, ArrayList<Post> posts, boolean notifyDataChanged) {
		if (posts == null || true == posts.isEmpty()) {
			return;
		}

		final boolean prepend = pos == 0 && mObjects != null && false == mObjects.isEmpty();
		final long prevClearDate = _prevClearDate;
		if (prepend) {
			// Newer posts start their own day sequence; the last day of the list stays as it was.
			_prevClearDate = 0;
		}
		final ArrayList<ViewObject> objects = convertData(posts);
		final long newLastDay = _prevClearDate;
		if (prepend) {
			_prevClearDate = prevClearDate;
		}
		if (objects == null || true == objects.isEmpty()) {
			return;
		}

		if (items == null) {
			items = posts;
		} else {
			// The source list is kept in the same order as the rows; a null list simply adopts the
			// caller's list.
			items.addAll(pos == 0 ? 0 : items.size(), posts);
		}
		
		if (mObjects == null) {
			mObjects = objects;

		} else {
			if (prepend) {
				final ViewObject first = mObjects.get(0);
				if (first.type == OBJECT_TYPE_DATE_HEADER
						&& DateUtils.utcToServerTime(((DateHeaderObject)first).date) / 86400000L == newLastDay) {
					mObjects.remove(0);
				}
			}
			mObjects.addAll(pos == 0 ? 0 : mObjects.size(), objects);

		}
		
		if (true == notifyDataChanged) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Indexes the source post list, not the rows; an out-of-range index throws from ArrayList.get.
	 */
	public Post getPostItemInternal(int index) {
		return items == null ? null : items.get(index);
	}

	/**
	 * Walks upward from pos to the nearest post row, so a header maps to the post above it; a
	 * header at 0 yields null.
	 */
	public Post getPostItem(int pos) {
		Post result = null;
		if (mObjects != null && pos >= 0 && pos < mObjects.size()) {
			// nearest post at or above the position
			for (int i = pos; i >= 0; --i) {
				ViewObject object = mObjects.get(i);
				if (object.type == OBJECT_TYPE_OBJECT) {
					result = ((PostObject)object).post;
					break;
				}
			}
		}

		return result;
	}
	
	/**
	 * Only completion matters: it makes the image view visible, which setObjectView hid before
	 * starting the load.
	 */
	private static class _ImageLoadingListener implements ImageLoadingListener {

		public _ImageLoadingListener() {
		}
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}
	}

	ImageLoadingListener imageImageLoadingListener = new _ImageLoadingListener();

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.item_image:
			if (onClickListener != null) {
				onClickListener.onImageClick(view, (Post)view.getTag());
			}
			break;
		case R.id.item_text:
			if (onClickListener != null) {
				onClickListener.onTextClick(view, (Post)view.getTag());
			}
			break;
		case R.id.icon_like_count:
			if (onClickListener != null) {
				onClickListener.onLikeClick(view, (Post)view.getTag(), null);
			}
			break;
		case R.id.icon_share_count:
			if (onClickListener != null) {
				onClickListener.onShareClick(view, (Post)view.getTag(), null);
			}
			break;
		}
	}

	/**
	 * Row model for one post plus its per-row caches, which onClearFilter and doFilter clear when
	 * the tag selection changes.
	 */
	public static final class PostObject extends ViewObject {
		public Post post;
		public ArrayList<TagView.Tag> viewTags;
		public Tag selectedTag;
		public Date date;
		public CharSequence dateString;
		public CharSequence postText;
	}
	
	/**
	 * Holds the unconverted date of the first post of its day, which addPosts converts again to
	 * compare days.
	 */
	private static final class DateHeaderObject extends ViewObject {
		long date;
	}
	
	public Tag getCurrentFilterTag() {
		return selectedTag;
	}

	@Override
	protected void onFilterSet() {
		if (onClickListener != null) {
			onClickListener.onFilterSet(m_filterMode);
		}
	}

	@Override
	protected void onLinkClick(View view, String link) {
		if (onClickListener != null) {
			Post post = (Post)view.getTag();
			onClickListener.onLinkClick(view, post != null ? post.postText : null, link);
		}
	}

	@Override
	protected void onPhoneClick(View view, String phone) {
		if (onClickListener != null) {
			onClickListener.onPhoneClick(view, phone);
		}
	}

    /**
     * Holds the views of one post row so binding avoids repeated findViewById calls.
     */
    protected static final class ViewHolder {
        public final TextView name;
		public final TextView date;
        public final ImageView icon;
        public final TextView text;
        public final ImageView image;
		public final TagView tagView;
		public final View selected;

		public final TextView icon_comments_count;
		public final TextView icon_like_count;
		public final TextView icon_share_count;

		public ViewHolder(TextView name, TextView date, ImageView icon, TextView text, ImageView image, TagView tagView,
						  TextView icon_comments_count, TextView icon_like_count, TextView icon_share_count, View selected) {
            this.name = name;
            this.date = date;
            this.icon = icon;
            this.text = text;
            this.image = image;
            this.tagView = tagView;
			this.selected = selected;
			this.icon_comments_count = icon_comments_count;
			this.icon_like_count = icon_like_count;
			this.icon_share_count = icon_share_count;
		}
    }

	public ArrayList<Post> getPosts() {
		return items;
	}

	/**
	 * When UrlReplacer finds URLs, phone numbers are linked on a fresh copy of the raw text, and
	 * the URL spans are copied there at the offsets they had in the replaced text; if no phone
	 * numbers are found, the replaced text is used as is. Without URLs, phone links are added to a
	 * copy of the replaced text.
	 */
	protected CharSequence getText(final String text, int maxLength) {

		if (text == null || text.length() <= 0) {
			return "";
		}
		
		final boolean removeBrs = false;
		
		final UrlReplacer urlReplacer = new UrlReplacer(text, removeBrs);
		final CharSequence replaced = urlReplacer.doReplace();
		final CharSequence result;
		
		if (urlReplacer.foundUrls()) {
			Spannable expandedText = (Spannable)replaced;
			URLSpan[] existingURLSpans = expandedText.getSpans(0, replaced.length(), URLSpan.class);
			
			Spannable replaced2 = new SpannableString(text);
			
			if (Linkify.addLinks(replaced2, Linkify.PHONE_NUMBERS)) {
				if (existingURLSpans != null && existingURLSpans.length != 0) {
					for(URLSpan urlSpan : existingURLSpans) {
						replaced2.setSpan(urlSpan, expandedText.getSpanStart(urlSpan), expandedText.getSpanEnd(urlSpan), 0);
					}
				}
				
				result = replaced2;
			} else {
				result = expandedText;
			}
			
		} else {
			Spannable replaced2 = new SpannableString(replaced);
			result = replaced2;
			Linkify.addLinks(replaced2, Linkify.PHONE_NUMBERS);
		}
		
		final CharSequence out;
		if (result != null) {
			out = result;
		} else {
			out = replaced;
		}

		final int l = out.length();
		
		// Keeps maxLength - 1 characters and appends the ellipsis: a 200-character text with a
		// limit of 150 becomes 149 characters plus the ellipsis. A SpannableStringBuilder is
		// edited in place; other text is concatenated, keeping its spans. The ellipsis string is
		// loaded once and cached.
		if (maxLength > 0 && l > maxLength) {
			String ellipsis = sEllipsis;
			if (ellipsis == null) {
				sEllipsis = ellipsis = inflater.getContext().getResources().getString(R.string.ellipsis);
			}
			
			if (out instanceof SpannableStringBuilder) {
				((SpannableStringBuilder)out).replace(maxLength - 1, out.length(), ellipsis);
				return out;
			} else {
				return TextUtils.concat(out.subSequence(0, maxLength - 1), ellipsis);
			}
		} else {
			return out;
		}
	}
}
