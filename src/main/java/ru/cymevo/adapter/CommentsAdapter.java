/*
 * Shows a post's comments as rows with the author's name, avatar, date, text, like count and a
 * reply control. Likes, replies, name taps, links and phone numbers go to an IOnClickListener when
 * one is set. The display text is built once per comment and cached in viewText. For a reply, the
 * parent comment is found by searching outward from the reply's position, and its author's name is
 * put in front as a clickable "@name". URLs and phone numbers in the text become links. Whether
 * the post's author wrote a comment is computed once, cached in the comment, and used to choose
 * the shown name, the avatar's anonymity and the name color.
 */
package ru.cymevo.adapter;

import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import java.util.ArrayList;

import ru.cymevo.R;
import ru.cymevo.data.EntityComment;
import ru.cymevo.data.Post;
import ru.cymevo.utils.UrlReplacer;

public class CommentsAdapter extends PostsBaseAdapter<EntityComment> implements View.OnClickListener
{
	/**
	 * Each call is made only when a listener was given; the listener may be null.
	 */
	public interface IOnClickListener 
		{
		void onSendClick(View v, Post post, int pos, EntityComment comment);
		void onLikeClick(View v, Post post, EntityComment comment);
		void onUserNameClick(View v, Post post, EntityComment comment);
		void onLinkClick(View v, String text, String link);
		void onPhoneClick(View v, String phone);
	}
	
	final IOnClickListener onClickListener;
	final Post post;
	/**
	 * Kept boxed so setNameColor can compare a view's tag with the same Integer object by
	 * reference.
	 */
	private final Integer nameColor;	// цвет ника в заголовке
	private final Integer nameOwnColor;	// цвет ника в заголовке, если это комментарий владельца темы
	
	public CommentsAdapter(LayoutInflater inflater, Post post, ArrayList<EntityComment> comments,
		SparseArray<TextDrawable> sparsePlaceholders, IOnClickListener listener)
	{
		super(inflater,
				inflater.getContext().getResources().getDimensionPixelSize(R.dimen.talks_image_size),
				sparsePlaceholders, comments);
		this.onClickListener = listener;
		this.post = post;
		final Resources resources = mContext.getResources();
		nameColor = resources.getColor(R.color.talks_name_color);
		nameOwnColor = resources.getColor(R.color.comment_name_own_color);
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Unread rows are 0 and read rows are 1. The unread highlight is applied only when a row
		// is inflated, so the two kinds must never recycle into each other.
		return getItem(position).unread ? 0 : 1;
	}

	@Override
	public long getItemId(int position)
	{
		// Stable ids rely on comment ids being unique within the list.
		EntityComment entity = getItem(position);
		return entity.id;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View itemView;
		ViewHolder holder;
		EntityComment comment = mObjects.get(position);
		
		if (convertView == null)
		{
			itemView = inflater.inflate(R.layout.comment_list_item, parent, false);
			TextView text = (TextView) itemView.findViewById(R.id.item_text);
			TextView date = (TextView) itemView.findViewById(R.id.item_date);
			ImageView icon = (ImageView) itemView.findViewById(R.id.item_avatar);
			TextView likeCount = (TextView) itemView.findViewById(R.id.icon_like_count);
			// One listener serves all rows; onClick tells the like and reply controls apart by
			// view id.
			likeCount.setOnClickListener(this);
			TextView name = (TextView) itemView.findViewById(R.id.item_title);
			TextView reply = (TextView) itemView.findViewById(R.id.reply);
			reply.setOnClickListener(this);
			holder = new ViewHolder(name, date, icon, text, likeCount, reply);
			if (comment.unread)
			{
				itemView.findViewById(R.id.selected).setVisibility(View.VISIBLE);
				date.setTextColor(primaryColor);
			}
			text.setOnTouchListener(this);
			itemView.setTag(holder);
		}
		else
		{
			itemView = convertView;
			holder = (ViewHolder) itemView.getTag();
		}
		
		// Set on every bind, because a recycled row's reply control must point at its current
		// position for onClick.
		holder.reply.setTag(position);
		// isOwnerComment is a Boolean, where null means not yet computed, so the id comparison
		// runs once per comment.
		if (comment.isOwnerComment == null)
			comment.isOwnerComment = isOwnerComment(post, comment);
		String name;
		// если это комментарий владельца темы
		if (comment.isOwnerComment && post != null &&
			// и пост анонимный, и комментарий НЕ анонимный
			post.isAnonymous && !comment.isAnonymous)
			// то использовать имя автора публикации
			name = post.authorName;
		else
			name = comment.authorName;
	
		final TextView nameTitle = holder.name;
		setNameColor(nameTitle, comment.isOwnerComment, comment);
		nameTitle.setText(name != null ? name : "");
		
		// For the post owner's comment the avatar is anonymous if either the post or the comment
		// is; otherwise only the comment's flag counts.
		showAvatar(name, holder.icon, comment.avatar,
			comment.isOwnerComment && post != null ? post.isAnonymous || comment.isAnonymous :
					comment.isAnonymous);
		
		holder.date.setText(dateFormatter.formatDateTime(comment.createdAt));
		TextView text = holder.text;
		text.setText(getCommentText(comment, position));
		// The comment in the text tag is read back by the "@name" span and by onLinkClick.
		text.setTag(comment);
		TextView likeCount = holder.likeCount;
		likeCount.setTag(comment);
		likeCount.setText(comment.likeCount > 0 ? Integer.toString(comment.likeCount) : "");
			 		
		return itemView;
	}
	
	/**
	 * Returns the cached viewText when present, so later changes to commentText are not shown
	 * unless viewText is cleared. getView sets isOwnerComment before calling, which the unboxing
	 * below needs.
	 */
	private CharSequence getCommentText(EntityComment comment, int position)
	{
		CharSequence text;
		// определить на какой комментарий это ответ
		CharSequence viewText = comment.viewText;
		if (viewText != null)
			return viewText;
		CharSequence commentText = comment.commentText;
		if (commentText == null)
		{
			return comment.viewText = "";
		}
		int beginName = -1;
		int endName = -1;
		CharSequence string;
		String name = null;
		long parentCommentId = comment.parentCommentId;
		// The prefix is only added to replies not written by the post owner; e.g. name "Ann" and
		// text "hi" give "@Ann hi" with the name span over 0..4.
		if (0 != parentCommentId && !comment.isOwnerComment)
		{
			final EntityComment near = findNear(parentCommentId, position);
			if (near != null)
			{
				if (near.isOwnerComment == null)
					near.isOwnerComment = isOwnerComment(post, near);
				name = near.isOwnerComment && post != null && post.isAnonymous && !near.isAnonymous ?
						post.authorName : near.authorName;
			}
		}
		if (name == null || name.length() == 0)
			string = commentText;
		else
		{
			StringBuilder sb = new StringBuilder(1 + name.length() + 2 + commentText.length());
			sb.append('@');
			sb.append(name);
			beginName = 0;
			endName = sb.length();
			sb.append(' '); 
			sb.append(commentText);
			string = sb;
		}
		UrlReplacer replacer = new UrlReplacer(string, false);
		text = replacer.doReplace();
		// When URLs were found the replacer's result is Spannable and holds URLSpans. Phone links
		// are added to a fresh copy of the built string, and the URL spans are copied onto it. If
		// no phone number is found, the replacer's text is kept as it is.
		if (replacer.foundUrls())
		{
			Spannable spannable = (Spannable) text;
			URLSpan[] urlSpans = spannable.getSpans(0, text.length(), URLSpan.class);
			final SpannableString spannableString = new SpannableString(string);
			if (Linkify.addLinks(spannableString, Linkify.PHONE_NUMBERS))
			{
				final int length_urlSpans;
				if (urlSpans != null && (length_urlSpans = urlSpans.length) != 0)
				{
					for (int i=0; i<length_urlSpans; i++)
					{
						URLSpan span = urlSpans[i];
						final int end = spannable.getSpanEnd(span); 
						spannableString.setSpan(span, spannable.getSpanStart(span), end, 0);
					}
				}
				text = spannableString;
			}
		}
		else
		{
			// With no URLs, only phone numbers are linked.
			SpannableString spannableString = new SpannableString(text);
			Linkify.addLinks(spannableString, Linkify.PHONE_NUMBERS);
			text = spannableString;
		}
		// beginName stays -1 unless a name was put in front, so plain comments get no name span.
		if (beginName >= 0)
		{
			if (!(text instanceof Spannable))
				text = new SpannableString(text);
			addNameSpan((Spannable)text, beginName, endName);
		}
		return comment.viewText = text;
	}
	
	/**
	 * One ClickableSpan is shared by every comment's name; it finds the comment from the tag on
	 * the clicked text view.
	 */
	private Object nameSpan;
	
	private void addNameSpan(Spannable text, int beginName, int endName)
	{
		Object span = nameSpan;
		
		if (span == null)
		{
			final int linkColor = mContext.getResources().getColor(R.color.accent);	
			span = nameSpan = new ClickableSpan()
				{
					@Override
				    public void updateDrawState(TextPaint ds)
					{
						ds.setColor(linkColor);
					}
					
					@Override
					public void onClick(View v)
					{
						if (onClickListener != null)
							onClickListener.onUserNameClick(v, post, (EntityComment) v.getTag());
					}
				};
		}
		
		// The span covers only "@name", not the space after it.
		text.setSpan(span, beginName, endName, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Linear search by id; returns null when no comment has that id or the list is null.
	 */
	private EntityComment getEntity(long id)
	{
		final ArrayList<EntityComment> comments = mObjects;

		if (comments != null)
		{
			for (EntityComment comment : comments)
			{
				if (comment.id == id)
					return comment;
			}
		}
		return null;
	}
	
	/**
	 * Searches back from position to 0 first, then forward to the end, so the closest earlier
	 * match wins. A position past the end returns null.
	 */
	private EntityComment findNear(long id, int position)
	{
		final ArrayList<EntityComment> comments = mObjects;

		if (comments != null)
		{
			final int size = comments.size();
			if (position >= size)
				return null;
			EntityComment comment;
			for (int i = position; i >= 0; i--)
			{
				comment = comments.get(i);
				if (comment.id == id)
					return comment;
			}
			for (int i = position; i < size; i++)
			{
				comment = comments.get(i);
				if (comment.id == id)
					return comment;
			}
		}
		return null;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		default:
			break;
			
		case R.id.icon_like_count:
			if (onClickListener != null)
				onClickListener.onLikeClick(v, post, (EntityComment) v.getTag());
			break;
			
		case R.id.reply:
			if (onClickListener != null)
			{
				// The position comes from the tag set in getView, not from the clicked row's
				// current layout position.
				int pos = (Integer) v.getTag();
				onClickListener.onSendClick(v, post, pos, mObjects.get(pos));
			}
			break;
		}
	}

	// сравнить идентификатор пользователя с поставом и владельцем комментария
	public static boolean isOwnerComment(final Post post, String userId, String baseUserId)
	{
		if (post == null)
			return false;
		String id1 = post.baseUserId;
		String id2;
		if (id1 == null || id1.length() == 0)
		{
			id1 = post.userId;
			id2 = (userId != null && userId.length() != 0) ? userId : baseUserId;
		}
		else
		{
			id2 = (baseUserId == null || baseUserId.length() == 0) ? userId : baseUserId;
		}
		if (id2 == null || id1 == null)
			return false;
		int length_1 = id1.length();
		return length_1 != 0 && id2.length() == length_1 && id1.regionMatches(0, id2, 0, length_1);
	}
	
	// сравнить идентификатор пользователя с поставом и владельцем комментария
	public static boolean isOwnerComment(final Post post, EntityComment comment)
	{
		if (post == null)
			return false;
		if (isOwnerComment(post, comment.userId, comment.baseUserId))
			return true;
		return false;
	}

	/**
	 * A non-owner comment still gets the owner color when its author name exactly equals the
	 * post's author name. The tag remembers the color applied, so setTextColor is skipped when it
	 * is unchanged.
	 */
	private void setNameColor(TextView nameTitle, boolean isOwnerComment, EntityComment comment)
	{
		if (!isOwnerComment)
		{
			String name1 = post != null ? post.authorName : null;
			String name2 = comment.authorName;
			if (name1 != null && name2 != null)
			{
				int length = name1.length();
				int length2;
				if (length == (length2 = name2.length()))
					isOwnerComment = name1.regionMatches(0, name2, 0, length2);
			}
		}
		Integer color = isOwnerComment ? nameOwnColor : nameColor;
		
		if (nameTitle.getTag() != color)
		{
			nameTitle.setTextColor(color);
			nameTitle.setTag(color);
		}
	}

	@Override
	public void add(EntityComment comment)
	{
		// Appends straight to the list, with no change notification here.
		mObjects.add(comment);
	}
	
	/**
	 * Passes the list's current end as the index, or 0 when there is no list, together with
	 * atStart, on to addObjects.
	 */
	public void addComments(ArrayList<EntityComment> comments, boolean atStart)
	{
		int index;
		final ArrayList<EntityComment> list = mObjects;
		if (list == null)
			index = 0;
		else
			index = list.size();
		addObjects(index, comments, atStart);
	}

	public int getItemPosition(EntityComment comment)
	{
		// indexOf matches by equals, whereas getItemPositionById matches by id.
		return mObjects != null ? mObjects.indexOf(comment) : -1;
	}
	
	public int getItemPositionById(long id)
	{
		ArrayList<EntityComment> list = this.mObjects;
		if (list != null)
		{
			final int size = list.size();
			for (int i = 0; i < size; i++)
			{
				if (list.get(i).id == id)
					return i;
			}
		}
		return -1;
	}
	
	private static final class ViewHolder
	{
		public final ImageView icon;
		public final TextView name;
		public final TextView date;
		public final TextView likeCount;
		public final TextView text;
		public final TextView reply;

		public ViewHolder(TextView name, TextView date, ImageView icon, TextView text,
				TextView likeCount, TextView reply)
		{
			super();
			this.name = name;
			this.date = date;
			this.icon = icon;
			this.text = text;
			this.likeCount = likeCount;
			this.reply = reply;
		}
	}

	@Override
	protected void onLinkClick(View v, String text)
	{
		// The clicked view's tag is the comment set in getView, so the listener gets the comment's
		// raw text alongside the link.
		if (onClickListener != null)
		{
			EntityComment entityComment = (EntityComment) v.getTag();
			onClickListener.onLinkClick(v, entityComment != null ? entityComment.commentText : null,
				text);
		}
	}
	
	@Override
	protected void onPhoneClick(View v, String phone)
	{
		if (onClickListener != null)
			onClickListener.onPhoneClick(v, phone);
	}
}
