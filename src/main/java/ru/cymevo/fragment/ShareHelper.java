/*
 * Builds and launches the Android share chooser for an action, event, news item, organization or
 * post. shareLink classifies the item, builds a web link from a type-specific path segment and the
 * item id, and fills a per-type text template read from the app's options database. When it can,
 * it also attaches an image. That image is a temporary copy of the item's picture from the image
 * loader's disk cache, or a rendered default cover for news items without a picture. The file is
 * exposed as a content URI through the application file provider. After the chooser starts, a
 * tracker event is sent, and any throwable along the way goes to the exception tracker instead of
 * propagating.
 */
package ru.cymevo.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.cymevo.ApplicationFileProvider;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.Action;
import ru.cymevo.data.Entity;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.Event;
import ru.cymevo.data.News;
import ru.cymevo.data.Organization;
import ru.cymevo.data.Picture;
import ru.cymevo.data.Post;
import ru.cymevo.data.Tag;
import ru.cymevo.database.DbOptionsHelper;
import ru.cymevo.parser.PicturesParser;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerExceptionHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.DateFormatter;
import ru.cymevo.utils.DateUtils;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.PictureUtils;

// Типы сущностей: 24 - акции, 25 - события, 26 - новости, 27 - организации, 13 - посты
public class ShareHelper {

	/**
	 * Request code passed to startActivityForResult, so the hosting activity can recognise the
	 * chooser's result in onActivityResult.
	 */
	public static final int REQUEST_SHARE_RESULT = 2045;
	
	/**
	 * Disables the tapped view for 2000 ms so repeated taps cannot open several choosers at once;
	 * v may be null, in which case only the share itself runs.
	 */
	static void shareLink(final Activity act, final View v, final Entity item) {
		if (v != null) {
			v.setEnabled(false);
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					v.setEnabled(true);
				}
			}, 2000);
		}
		try {
			// Each lookup below returns null or Undefined for an unsupported item, and the method
			// then quietly returns without showing anything or sending a tracker event.
			final int entityType = getEntityType(item);
			if (EntityType.Undefined == entityType) {
				return;
			}
			final String shareLinkPrefix = getShareLinkPrefix(entityType);
			if (shareLinkPrefix == null) {
				return;
			}
			final String shareLink = getSharedLink(shareLinkPrefix, item);
			if (shareLink == null) {
				return;
			}
			_Application myCityApplication = (_Application)act.getApplication();
			final SQLiteDatabase database = myCityApplication.getDbHelper().getReadableDatabase();
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// The text is always sent, even when an image is attached, so targets that ignore the
			// stream still get the title and link.
			shareIntent.putExtra(Intent.EXTRA_TEXT, format(item, act, entityType, shareLink, database));
			shareIntent.setType("text/plain");
			String thumbUrl = getPictureUrl(item, entityType);
			Uri shareImg = null;
			// News items are looked up even without a URL, because getPictureFileUri substitutes
			// the default cover for them; other types need a URL.
			if (null != thumbUrl || EntityType.New == entityType) {
				shareImg = getPictureFileUri(myCityApplication, thumbUrl, entityType);
			}
			if (shareImg != null) {
				shareIntent.putExtra(Intent.EXTRA_STREAM, shareImg);
				shareIntent.setType("image/*");
			}
			// Lets the chosen target read the file provider URI placed in EXTRA_STREAM; without it
			// the receiving app could not open the image.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			act.startActivityForResult(Intent.createChooser(shareIntent, act.getText(R.string.share_select_title)), REQUEST_SHARE_RESULT);
			
			String section = EntityType.entityType2entityHttpName(item.entityType);
			String itemStringId = String.valueOf(item.id);
			// Reported after the chooser starts, with the item's HTTP section name and its id both
			// as a label parameter and as the numeric value.
			TrackerEvent trackerEvent = new TrackerEvent(TrackerHelper.getTracker(act), "pages", "button-click", "share", section, TrackerEventHelper.makeLabelParameter("entity_id", itemStringId), item.id);
			TrackerEventHelper.sendEventStatistics(trackerEvent);
		} catch (Throwable t) {
			// act is checked because this catch also handles failures caused by a null activity
			// earlier in the try.
			if (act != null) {
				TrackerExceptionHelper.sendExceptionStatistics(TrackerHelper.getTracker(act), t, false);
			}
		}
	}
	
	private static Intent prepareShareIntent(final Intent shareIntent, final PackageManager pm, final List<ResolveInfo> targetedShareIntents, final Uri shareImg, final String text, final Entity item, final Intent source, final Activity act) {
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		for (int i = 0, n = targetedShareIntents.size(); i < n; i++) {
			final ResolveInfo info = targetedShareIntents.get(i);
			final String packageName = info.activityInfo.packageName;
			if (packageName.startsWith("com.viber.")) {
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
				intent.putExtra(Intent.EXTRA_TEXT, text);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intentList.add(new LabeledIntent(intent, packageName, info.loadLabel(pm), info.icon));
			} else {
				final Intent intent = new Intent();
				intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, text);
				if (shareImg != null) {
					intent.putExtra(Intent.EXTRA_STREAM, shareImg);
					intent.setType("image/*");
				} else {
					intent.setType("text/plain");
				}
				intent.setPackage(packageName);
				intentList.add(new LabeledIntent(intent, packageName, info.loadLabel(pm), info.icon));
			}

		}
		if (!intentList.isEmpty()) {
			shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
		}

		return shareIntent;
	}

	/**
	 * Assembles base host + prefix + "/shared/" + id + "?appid=201"; for example prefix "news" and
	 * id 15 give "<host>news/shared/15?appid=201". Which host is used depends on the application
	 * type, with type 2 selecting a different one.
	 */
	private static String getSharedLink(final String prefix, final Entity item) {
		StringBuilder builder = new StringBuilder(80);
		if (2 == ((_Application)GlobalContext.getApplication()).getApplicationType()) {
			builder.append("https://info.parents-app.example/");
		} else if ("201".length() == 2 && "201".regionMatches(0, "30", 0, 2)) {
			// FIXME проверка всегда false
			builder.append("http://test.cityapp.example/");
		} else {
			builder.append("http://info.cityapp.example/");
		}
		builder.append(prefix);
		builder.append("/shared/");

		builder.append(item.id);
		builder.append("?appid=");

		builder.append("201");
		return builder.toString();
	}
	
	/**
	 * Renders R.drawable.cover into a new PNG in the temp folder, named after the current time in
	 * milliseconds, and returns it, or null if decoding or writing throws. The quality argument
	 * 100 has no effect for PNG, which is lossless.
	 */
	private static File getDefaultDrawable(_Application myCityApplication) {
		final File picturesTempFolder = ApplicationFileProvider.getTempDirectory(myCityApplication);
		final File thumbFile = new File(picturesTempFolder, System.currentTimeMillis() + ".png");
		FileOutputStream out = null;
		try {
		    Bitmap mainBitmap  = BitmapFactory.decodeResource(myCityApplication.getResources(), R.drawable.cover);
		    out = new FileOutputStream(thumbFile);
		    mainBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}catch(Throwable t){
			return null;
		} finally {
			// Runs on both the success and failure paths, so the stream is closed even when null
			// is returned.
			if (out != null) IoUtils.closeSilently(out);
		}
		return thumbFile;
	}
	
	/**
	 * Returns null when there is no URL for a non-news item, or when the URL is not in the disk
	 * cache. Nothing is downloaded here; only an image the loader has already cached can be
	 * shared.
	 */
	private static Uri getPictureFileUri(final _Application myCityApplication, final String thumbUrl, final int entityType) {
		Uri shareImg = null;
		if (TextUtils.isEmpty(thumbUrl)) {
			if (entityType == EntityType.New) {
				File f = getDefaultDrawable(myCityApplication);
				if (null != f) {
					shareImg = ApplicationFileProvider.getPictureUri(f, 0);
				}
			}
		} else {
			File image = myCityApplication.getImageLoader().getDiskCache().get(thumbUrl);
			if (image != null && image.exists()) {
				final File picturesTempFolder = ApplicationFileProvider.getTempDirectory(myCityApplication);
				// FIXME эти файлы надо удалять из временной папки
				final File thumbFile = new File(picturesTempFolder, System.currentTimeMillis() + ".png");
				FileOutputStream outputStream = null;
				FileInputStream inputStream = null;
				try {
					outputStream = new FileOutputStream(thumbFile);
					inputStream = new FileInputStream(image);
					IoUtils.copyStream(inputStream, outputStream, null);
					shareImg = ApplicationFileProvider.getPictureUri(thumbFile, 0);
				} catch (IOException e) {
					// If copying fails, the cached file itself is exposed, using the second mode
					// argument instead of the one used for temp copies.
					shareImg = ApplicationFileProvider.getPictureUri(image, 1);
				} finally {
					if (outputStream != null)
						IoUtils.closeSilently(outputStream);
					if (inputStream != null)
						IoUtils.closeSilently(inputStream);
				}
			}
		}
		return shareImg;
	}

	/**
	 * Picks the image URL to attach for each entity type; null means no picture. Post items return
	 * their image field unchanged.
	 */
	private static String getPictureUrl(final Entity item, final int entityType) {
		String thumbUrl = null;
		switch (entityType) {
		case EntityType.Action:
		// Action and Event items share this branch and are read as Event: the avatar wins,
		// otherwise the first parsed picture, photo or video entry. A video counts only when it is
		// not hidden.
		case EntityType.Event: {
			final Event event = (Event) item;

			final String avatar = event.avatar;

			if (avatar != null && avatar.length() != 0) {
				thumbUrl = avatar;
			} else {
				final String pictures = event.pictures;
				final String photos = event.photos;
				final String video = event.is_video_hidden ? null : event.video;

				ArrayList<Picture> pictureItems = null;
				if (!TextUtils.isEmpty(pictures) || !TextUtils.isEmpty(photos) || !TextUtils.isEmpty(video)) {
					pictureItems = PicturesParser.parse(pictures, photos, video);
				}

				if (pictureItems != null && !pictureItems.isEmpty()) {
					thumbUrl = PicturesParser.getFirstPictureItem(GlobalContext.getApplication(), pictureItems);
				}
			}
			break;
		}

		case EntityType.New: {
			final News news = (News) item;
			final String avatar = news != null ? news.pic : null;

			final String pictures = news.pictures;
			ArrayList<Picture> pictureItems = null;
			// Pictures are parsed even when an avatar exists, but they are used only if the avatar
			// is empty.
			if (pictures != null && pictures.length() != 0) {
				pictureItems = PicturesParser.parse(pictures, null, null);
			}

			if (avatar != null && avatar.length() != 0) { // последняя причина сразу attach'ить
															// аватар
				thumbUrl = PictureUtils.prepareUrl(avatar, null);
			} else {
				if (pictureItems != null && !pictureItems.isEmpty()) {
					thumbUrl = PicturesParser.getFirstPictureItem(GlobalContext.getApplication(), pictureItems);
				}
				// Turns an empty result from getFirstPictureItem into null, so getPictureFileUri
				// treats it the same as having no picture.
				if (thumbUrl == null || thumbUrl.length() == 0) { // если нет ссылки или когда ее конвертнуть не
													// удалось
					thumbUrl = null;
				}
			}
			break;
		}
		case EntityType.Organization: {
			final Organization organization = (Organization) item;

			final String image = organization.image != null ? organization.image : null;
			if (image != null && image.length() != 0) {
				if ('/' == image.charAt(0)) { // если это относительный
																// путь
					thumbUrl = "http://" + "api.cityapp.example" + image;
				} else {
					thumbUrl = image; // используем напрямую тот url который пришел
				}
			} else {
				thumbUrl = null;
			}
			break;
		}

		case EntityType.Post: {
			final Post post = (Post) item;
			thumbUrl = post.image != null ? post.image : null;
			break;
		}
		}
		return thumbUrl;
	}

	// Вставляет пробел после каждой точки, кроме стоящей в конце строки
	private static String prepareString(String str, final boolean spaceToEnd) {
		// Null fields become "" so the replace calls in format never receive null.
		if (str == null) {
			return "";
		}
		if (str.length() == 0) {
			return str;
		}
		if (spaceToEnd) {
			// The lookbehind matches right after each '.', and the lookahead skips the string's
			// end. For example "a.b.c." becomes "a. b. c.". A dot already followed by a space
			// gains a second one.
			str = str.replaceAll("(?<=[\\.])(?!$)", " ");
		}
		return str;
	}

	/**
	 * Fills the type's template from the options database by replacing {{...}} placeholders; the
	 * result is null for a type not handled here.
	 */
	private static String format(final Entity item, final Context ctx, final int entityType, final String sharedLink, final SQLiteDatabase database) {
		String result = null;
		switch (entityType) {
		case EntityType.Action: {
			final Action action = (Action) item;
			final CharSequence time = Action.getDateString(action, ctx, new DateFormatter(ctx), true);
			result = getValueFromDB(database, default_action_share).replace("{{ACTION_TITLE}}", prepareString(action.title, false)).replace("{{START_AND_END_DATE}}", time).replace("{{SHARE_LINK}}", sharedLink);
			break;
		}
		case EntityType.Event: {
			final Event event = (Event) item;
			final DateFormatter dateFormatter = new DateFormatter(ctx);
			final CharSequence date = dateFormatter.formatDate(event.date);

			final Calendar localCalendar = Calendar.getInstance();
			// The time is taken in the server's time zone, not the device's, so shared times match
			// those the server publishes.
			localCalendar.setTimeZone(DateUtils.getServerTimeZone());
			localCalendar.setTime(new Date(event.date));
			final StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(localCalendar.get(Calendar.HOUR_OF_DAY));
			stringBuilder.append(':');
			int minutes = localCalendar.get(Calendar.MINUTE);
			// Only minutes are padded, so 9:05 is produced, not 09:05.
			if (minutes < 10) {
				stringBuilder.append('0');
			} // иначе 14:3 вместо 14:03
			stringBuilder.append(minutes);
			final CharSequence time = stringBuilder.toString();
			result = getValueFromDB(database, default_event_share).replace("{{EVENT_TITLE}}", prepareString(event.title, false)).replace("{{START_DATE}}", date).replace("{{START_TIME}}", time).replace("{{SHARE_LINK}}", sharedLink);
			break;
		}
		case EntityType.New: {
			final News news = (News) item;
			result = getValueFromDB(database, default_news_share).replace("{{NEWS_TITLE}}", prepareString(news.title, false)).replace("{{SHARE_LINK}}", sharedLink);
			break;
		}
		case EntityType.Organization: {
			final Organization organization = (Organization) item;
			result = getValueFromDB(database, default_organization_share).replace("{{ORGANIZATION_NAME}}", prepareString(organization.title, false)).replace("{{ADDRESS}}", prepareString(organization.address, true)).replace("{{SHARE_LINK}}", sharedLink);
			break;
		}
		case EntityType.Post: {
			final Post post = (Post) item;
			String template = getValueFromDB(database, default_app_post_share_text_template);
			// Only post templates fall back to a string resource when the options database has no
			// value for the key.
			if (template == null) {
				template = ctx.getString(R.string.default_app_post_share_text_template);
			}
			result = template.replace("{{APP_POST_IMAGE}}", post.image != null ? post.image : "");
			StringBuilder tagsList = null;
			
			if (post.tags != null) {
				tagsList = new StringBuilder();
				// Names are joined with a trailing comma each and empty names skipped; tags "a",
				// "" and "b" give "a,b," and then "a,b" after the trim below.
				for (Tag tag : post.tags) {
					if (tag.name != null && tag.name.length() != 0) {
						tagsList.append(tag.name);
						tagsList.append(',');
					}
				}
			}
			// tagsList is null only when post.tags is null; an empty list still yields an empty
			// builder, and both cases become "".
			if (tagsList != null) {
				final int length = tagsList.length();
				if (length > 0) {
					tagsList.setLength(length - 1);
				}
			}
			result = result.replace("{{APP_POST_TAGS}}", tagsList == null ? "" : tagsList.toString());
			
			String postPreviewText = post.postText != null ? post.postText : "";
			// A text longer than 80 characters keeps its first 79 and gains "...": 100 characters
			// become 82. A text of exactly 80 characters is kept whole.
			if (postPreviewText.length() > 80) {
				postPreviewText = postPreviewText.substring(0, 79) + "...";
			}
			
			result = result.replace("{{APP_POST_TEXT_PREVIEW}}", postPreviewText);
			result = result.replace("{{SHARE_LINK}}", sharedLink);
			break;
		}
		}
		return result;
	}

	private static String getValueFromDB(final SQLiteDatabase database, final String mapKey) {
		// The null default means a missing key comes back as null rather than an empty string.
		final String sharedTextTemplate = DbOptionsHelper.getString(database, mapKey, null);
		return sharedTextTemplate;
	}
	
	/**
	 * Action is tested before Event, so an object that is an instance of both is classified as
	 * Action. Anything else, including null, stays Undefined.
	 */
	private static int getEntityType(final Entity entity) {
		int entityType = EntityType.Undefined;
		if (entity instanceof Action) {
			entityType = EntityType.Action;
		} else if (entity instanceof Event) {
			entityType = EntityType.Event;
		} else if (entity instanceof News) {
			entityType = EntityType.New;
		} else if (entity instanceof Organization) {
			entityType = EntityType.Organization;
		} else if (entity instanceof Post) {
			entityType = EntityType.Post;
		}
		return entityType;
	}
	
	/**
	 * These segments form the path part of the shared link between the host and "/shared/".
	 */
	private static String getShareLinkPrefix(final int entityType) {
		String shareLinkPrefix = null;
		switch (entityType) {
		case EntityType.Action:
			shareLinkPrefix = "actions";
			break;
		case EntityType.Event:
			shareLinkPrefix = "events";
			break;
		case EntityType.New:
			shareLinkPrefix = "news";
			break;
		case EntityType.Organization:
			shareLinkPrefix = "organizations";
			break;
		case EntityType.Post:
			shareLinkPrefix = "applications_posts";
			break;
		}
		return shareLinkPrefix;
	}
	
	/**
	 * Keys into the options table that hold the per-type share text templates read by format.
	 */
	private static final String default_action_share = "default_action_share_text_template";
	private static final String default_event_share = "default_event_share_text_template";
	private static final String default_news_share = "default_news_share_text_template";
	private static final String default_organization_share = "default_organization_share_text_template";
	private static final String default_app_post_share_text_template = "default_app_post_share_text_template";

}
