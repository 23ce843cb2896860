/*
 * Builds an ordered list of Picture items from three sources: a JSON array of picture objects, a
 * pipe-separated string of image URLs and one YouTube URL. The combined list is sorted by pos, and
 * when no item is left the result is null, not an empty list. getFirstPictureItem picks a single
 * preview URL from such a list and falls back to a YouTube thumbnail when no plain picture is
 * present.
 */
package ru.cymevo.parser;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cymevo.data.Picture;
import ru.beldelix.YouTubeHelper;

public class PicturesParser {

	public static ArrayList<Picture> parse(String pictures, String images, String youTubeUrl) {
		ArrayList<Picture> result = parsePictures(pictures);

		if (images != null && 0 != images.length()) {
			// The pipe is a regex metacharacter, hence the escape; "a.jpg||b.jpg" yields "a.jpg",
			// "" and "b.jpg", and the empty middle entry is skipped below.
			String[] imgs = images.split("\\|");
			if (imgs != null) {
				int size = imgs.length;
				if (0 != size) {
					if (null == result) {
						result = new ArrayList<Picture>(size);
					}

					String pictureUrl = null;
					for (String img : imgs) {
						pictureUrl = img;
						if (null == pictureUrl || 0 == pictureUrl.length()) {
							continue;
						}

						Picture picture = new Picture();
						picture.type = Picture.TYPE_PICTURE;
						picture.url = img;

						result.add(picture);
					}
				}
			}
		}

		if (null != youTubeUrl && 0 != youTubeUrl.length()) {
			if (null == result) {
				result = new ArrayList<Picture>(1);
			}

			Picture picture = new Picture();
			picture.type = Picture.TYPE_VIDEO;
			picture.url = youTubeUrl;

			result.add(picture);
		}

		if (null == result) {
			return null;
		}

		int size = result.size();
		if (0 == size) {
			return null;
		}

		if (size > 1) {
			// Sorts by pos ascending; Collections.sort is stable, so items with equal pos keep
			// their insertion order: JSON entries first, then split URLs, then the video.
			Collections.sort(result, new Comparator<Picture>() {
				@Override
				public int compare(Picture lhs, Picture rhs) {
					int lLength = lhs.pos;
					int rLength = rhs.pos;

					return (lLength < rLength) ? -1 : ((lLength > rLength) ? 1 : 0);
				}
			});
		}

		return result;
	}

	private static ArrayList<Picture> parsePictures(String images) {
		if (null == images || 0 == images.length()) {
			return null;
		}

		JSONArray array;
		try {
			array = new JSONArray(images);
		} catch (JSONException ex) {
			// Malformed JSON yields null instead of passing the exception on.
			return null;
		}

		if (null == array) {
			return null;
		}

		int size = array.length();
		if (0 == size) {
			return null;
		}

		ArrayList<Picture> list = new ArrayList<Picture>(size);

		for (int n = 0; n < size; ++n) {
			JSONObject object = array.optJSONObject(n);
			if (null == object) {
				continue;
			}

			Picture picture = new Picture();

			picture.type = object.optInt("type", 0);
			// isNull is true for both a missing key and a JSON null, so such entries get a null
			// url and are skipped below.
			picture.url = object.isNull("url") ? null : object.optString("url");
			picture.title = object.optString("title");
			picture.pos = object.optInt("position");

			if (null == picture.url) {
				continue;
			}

			list.add(picture);
		}

		return list;
	}

	public static String getFirstPictureItem(Context context, ArrayList<Picture> pictures) {
		if (null == pictures) {
			return null;
		}

		if (pictures.isEmpty()) {
			return null;
		}

		String youTubeUrl = null;
		for (Picture picture : pictures) {
			if (Picture.TYPE_PICTURE == picture.type) {
				return picture.url;
			}

			// Remembers the url of the first item that is not TYPE_PICTURE; it is used only when
			// the loop finds no TYPE_PICTURE entry.
			if (null == youTubeUrl) {
				youTubeUrl = picture.url;
			}
		}

		if (null != youTubeUrl) {
			String videoId = YouTubeHelper.extractVideoIdFromUrl(youTubeUrl);
			if (null != videoId) {
				if (null == videoId) {
					return null;
				}

				YouTubeHelper.ThumbUrl thumb = YouTubeHelper.getYouTubeThumbnail(context, videoId);

				if (null != thumb) {
					return thumb.fallbackUrl;
				}
			}
		}

		return null;
	}
}
