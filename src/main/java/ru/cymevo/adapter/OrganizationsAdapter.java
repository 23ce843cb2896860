/*
 * Binds a list of organizations to list rows, showing title, rating, distance with address,
 * working hours, discount mark, colored background and an optional remote icon, and lets a row's
 * phone icon report its organization to a callback. Per-organization display strings (distance
 * text, working-hours title) are computed once in getView and cached on the Organization objects;
 * setLocation clears the distance cache so rows recompute. The displayed list mObjects can be
 * swapped for a "working now" subset, with the full list kept in allList, and re-sorted by one of
 * four comparators. Filtering either matches titles in memory or runs a database query, depending
 * on whether the data fits in one 25-item page.
 */
package ru.cymevo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.support.v4.util.Pair;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.Organization;
import ru.cymevo.data.OrganizationColorDrawable;
import ru.cymevo.database.DbOrganizationsHelper;
import ru.beldelix.FilterableArrayAdapter;

/**
 * The adapter registers itself as the click listener of every row's phone icon, so onClick
 * receives clicks from all rows and reads the organization from the icon's tag.
 */
public class OrganizationsAdapter extends FilterableArrayAdapter<Organization> implements View.OnClickListener {

    private final LayoutInflater inflater;
    private final IPhoneClick onPhoneClick;
    /**
     * Keyed by an organization's bg_color_id; looked up in setBackgroundColor to build a row's
     * gradient. May be null, in which case no row gets a colored background.
     */
    private final SparseArray<OrganizationColorDrawable> organizationColorDrawables;

    /**
     * Values 1, 2 and 3 select the distance, rating and vote-count comparators in setSortMode; any
     * other value selects ordering by pos. Also passed to the database query in doFilter.
     */
    private int sortMode;
    /**
     * Used to compute distances for organizations with coordinates but no stored distance, and
     * passed to the database filter query; may be null, in which case those distances are not
     * computed.
     */
    private Location location;
    private ImageLoader imageLoader;
    /**
     * The image loader, its options and its listener are created together by initImageLoader on
     * the first row that has an image; displayOptions being null is the signal that this has not
     * happened yet.
     */
    private DisplayImageOptions displayOptions;
    private ImageLoadingListener imageLoadingListener;
    /**
     * Localized kilometre unit, read from resources on first use in getDistanceAndAddress and
     * reused afterwards.
     */
    private String longUnit;
    /**
     * Created lazily in getDistanceAndAddress and only needed for distances of 1000 km or more.
     */
    private DecimalFormat decimalFormatter;
    /**
     * Category passed to the database search in doFilter, so filtered results stay within this
     * category.
     */
    private long categoryId;
    private final int distanceColor;
    /**
     * Last filter prefix applied by doFilter; cleared by onClearFilter and resetFilter.
     */
    private CharSequence prefixString;
    /**
     * True while mObjects holds only the organizations working now and allList holds the full
     * list.
     */
    private boolean workingOnly;

    /**
     * The initial list becomes the filter source mOriginalValues when it is not null;
     * distanceColor is read once here so each distance span reuses it.
     */
    @SuppressWarnings("unchecked")
    public OrganizationsAdapter(LayoutInflater inflater, ArrayList<Organization> list, long categoryId, SparseArray<OrganizationColorDrawable> organizationColorDrawables, IPhoneClick onPhoneClick, int sortMode, Location location) {
        super(inflater.getContext(), 0, list);
        this.sortMode = sortMode;
        this.location = location;
        this.inflater = inflater;
        this.onPhoneClick = onPhoneClick;
        this.organizationColorDrawables = organizationColorDrawables;
        this.categoryId = categoryId;
        this.distanceColor = mContext.getResources().getColor(R.color.text);
        if (list != null) {
            mOriginalValues = list;
        }
    }

    /**
     * Returns the currently displayed list, which is the working-only subset while working-only
     * mode is on.
     */
    public ArrayList<Organization> getItems() {
        return mObjects;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Type 0 for organizations with a null or empty image, 1 otherwise, matching the two types
     * declared by getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        String img = mObjects.get(position).image;
        return (img == null || img.length() == 0) ? 0 : 1;
    }

    /**
     * Stable ids hold because getItemId returns the organization's own id rather than its
     * position.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Builds "<km> <unit> <meters>." colored with distanceColor, followed by the uncolored
     * address. The value is in meters as supplied by getView, despite the parameter name. Example:
     * 1500.6 gives distKm 1 and meters (int)(500.6 + 0.5) = 501, so "1 <unit> 501 <meters>." plus
     * the address.
     */
    private CharSequence getDistanceAndAddress(double distDegrees, String address) {
        int distMeters;
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Below 1000 only the meters part is shown, rounded half up: 742.5 gives 743.
        if (distDegrees >= 1000.0) {
            int distKm = (int) (distDegrees / 1000.0);
            if (distKm < 1000) {
                ssb.append(Integer.toString(distKm, 10));
            } else {
                // For 1000 km or more the kilometres are grouped by three with a space, so
                // 1234567.4 m gives distKm 1234, printed as "1 234".
                if (decimalFormatter == null) {
                    DecimalFormat decimalFormatter = new DecimalFormat();
                    decimalFormatter.setGroupingSize(3);
                    decimalFormatter.setGroupingUsed(true);
                    DecimalFormatSymbols symbs = new DecimalFormatSymbols();
                    symbs.setGroupingSeparator(' ');
                    decimalFormatter.setDecimalFormatSymbols(symbs);
                    this.decimalFormatter = decimalFormatter;
                }
                ssb.append(decimalFormatter.format(distKm));
            }
            ssb.append(' ');
            if (longUnit == null)
                this.longUnit = inflater.getContext().getString(R.string.distance_km);
            ssb.append(longUnit);
            ssb.append(' ');

            // Remainder after whole kilometres, rounded half up; for 1234567.4 this is (int)(567.4
            // + 0.5) = 567.
            distMeters = (int) (distDegrees - 1000.0 * distKm + 0.5);
        } else {
            distMeters = (int) (distDegrees + 0.5);
        }
        ssb.append(mContext.getResources().getQuantityString(R.plurals.meters, distMeters, distMeters));
        ssb.append('.');
        // The span covers only the text built so far, and EXCLUSIVE_EXCLUSIVE keeps it from
        // extending over the address appended next, so the address keeps the view's default color.
        ssb.setSpan(new ForegroundColorSpan(distanceColor), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (address != null)
            ssb.append(' ').append(address);
        return ssb;
    }

    /**
     * Reuses convertView through the OrganizationViewHolder in its tag, then rebinds every field.
     * Fields that are toggled (phone visibility, rating style, discount mark, background, icon)
     * are set in both states, so a recycled row never keeps another organization's look.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        OrganizationViewHolder viewHolder;
        Organization organization = getItem(position);

        // A new row gets its child views looked up once and stored in the holder; the phone icon
        // gets this adapter as its listener only here, since recycled rows already have it.
        if (convertView == null) {
            itemView = inflater.inflate(R.layout.organizations_list_item, parent, false);
            TextView title = (TextView) itemView.findViewById(R.id.item_text);

            ImageView phone = (ImageView) itemView.findViewById(R.id.item_phone);
            phone.setOnClickListener(this);

            TextView workingHours = (TextView) itemView.findViewById(R.id.working_hours);
            TextView address = (TextView) itemView.findViewById(R.id.distance);
            View viewDiscount = itemView.findViewById(R.id.item_discount);
            ImageView iconImage = (ImageView) itemView.findViewById(R.id.item_image);
            TextView tvRatings = (TextView) itemView.findViewById(R.id.ratings);
            TextView tvVotesСount = (TextView) itemView.findViewById(R.id.item_votes_count);
            viewHolder = new OrganizationViewHolder(title, address, workingHours, phone, viewDiscount, iconImage, tvRatings, tvVotesСount);
            itemView.setTag(viewHolder);
        } else {
            viewHolder = (OrganizationViewHolder) convertView.getTag();
            itemView = convertView;
        }

        // The organization is stored on the phone icon so onClick can tell which row was tapped.
        ImageView phone = viewHolder.phoneView;
        phone.setTag(organization);
        // The phone icon shows only when the organization has phones and is either open now or has
        // no working hours set.
        if (organization.phones_count > 0 && (organization.isWorkingNow() || organization.isWorkingHoursNotSet())) {
            phone.setVisibility(View.VISIBLE);
        } else {
            phone.setVisibility(View.GONE);
        }

        String title = organization.title;
        viewHolder.title.setText(title);

        Context context = itemView.getContext();
        Resources resources = context.getResources();
        int votes_count = organization.votes_count;
        TextView tvRatings = viewHolder.tvRatings;
        // The tag on tvRatings marks whether the rated style is applied (Boolean.TRUE) or not
        // (null), so background resources are swapped only when the state changes. A freshly
        // inflated row (convertView null) always gets the no-rating style applied.
        if (votes_count == 0) {
            if (tvRatings.getTag() != null || convertView == null) {
                tvRatings.setTag(null);
                tvRatings.setBackgroundResource(R.drawable.no_rating_border);
                tvRatings.setText("0");
                viewHolder.tvVotesСount.setText(R.string.no_votes);
            }
        } else {
            // Example: a recycled row last showing 0 votes has a null tag, so the rated border is
            // set and the tag becomes TRUE; binding another rated organization later skips this
            // block.
            if (tvRatings.getTag() == null) {
                tvRatings.setTag(Boolean.TRUE);
                tvRatings.setBackgroundResource(R.drawable.rating_border);
            }
            // Formatted with "#.##", so a rating of 4.0 shows as "4" and 4.567 as "4.57".
            tvRatings.setText(votesRatingFormatter.format(organization.votes_rating));
            viewHolder.tvVotesСount.setText(resources.getQuantityString(R.plurals.reviews, votes_count, votes_count));
        }

        // distanceText is cached on the organization, so the computation below runs only until it
        // succeeds once, or again after setLocation clears the cache.
        CharSequence distanceText = organization.distanceText;
        if (distanceText == null &&
                organization.hasCoordinates) {
            Double dist = organization.distance;
            // A positive stored distance is used as is; otherwise, with a known location, it is
            // computed from coordinates, converted to meters and stored on the organization, which
            // the distance sort in setSortMode then reads.
            if (dist != null && dist > 0) {
                distanceText = getDistanceAndAddress(dist, organization.address);
            } else if (location != null) {
                dist = DbOrganizationsHelper.getDistanceACos(location, organization);
                if (dist != null) {
                    dist = DbOrganizationsHelper.convertPartialDistanceToMeters(dist);

                    distanceText = getDistanceAndAddress(dist, organization.address);

                    organization.distance = dist;
                }
            }
            // Only a successful result is cached, so an organization without a usable distance is
            // retried on its next bind.
            if (distanceText != null) {
                organization.distanceText = distanceText;
            }
        }
        // Without a distance, the row shows the plain address, or an empty string if that is null
        // or empty too.
        if (distanceText == null) {
            distanceText = organization.address;
        }

        TextView address = viewHolder.distance;
        if (distanceText != null && distanceText.length() != 0) {
            address.setText(distanceText);
        } else {
            address.setText("");
        }

        // The working-hours title and the "working now" flag are computed once from the current
        // time and cached on the organization; later binds reuse both without consulting the clock
        // again.
        String workingHoursTitle = organization.workingHoursTitle;
        if (workingHoursTitle == null) {
            Pair<Boolean, String> pair = organization.getNearestWhString(System.currentTimeMillis(), getContext());
            workingHoursTitle = pair.second != null ? pair.second : "";
            organization.isWorkedNow = pair.first;
            organization.workingHoursTitle = workingHoursTitle;
        }
        TextView whView = viewHolder.workingHours;
        if (workingHoursTitle != null && workingHoursTitle.length() != 0) {
            // Open organizations use the grey text color; closed ones use the hard-coded ARGB
            // color.
            whView.setTextColor(organization.isWorkedNow ? resources.getColor(R.color.text_grey) : 0xFFE03D51);
            whView.setText(workingHoursTitle);
        } else {
            whView.setText("");
        }

        View viewDiscount = viewHolder.viewDiscount;
        if (organization.has_discount) {
            viewDiscount.setVisibility(View.VISIBLE);
        } else {
            viewDiscount.setVisibility(View.GONE);
        }

        int colorId = organization.bg_color_id;
        // Runs after the discount view is set up, because setBackgroundColor uses the discount
        // view's tag to remember whether this row has a gradient.
        setBackgroundColor(colorId, viewDiscount, itemView);

        ImageView iconImage = viewHolder.iconImage;
        String image = organization.image;
        // The icon is hidden before every bind and is made visible only by the loading listener
        // after a bitmap arrives, so a recycled row does not show the previous row's image while
        // the new one loads or when it has none.
        if (iconImage != null && iconImage.getVisibility() != View.GONE) {
            iconImage.setVisibility(View.GONE);
        }

        // Rows without an image never trigger the lazy image-loader setup.
        if (image != null && image.length() != 0) {
            if (displayOptions == null) {
                initImageLoader();
            }
            imageLoader.displayImage(image, iconImage, displayOptions, imageLoadingListener);
        }

        return itemView;
    }

    /**
     * Obtains the shared loader and default options from the application object. The listener's
     * only job is to reveal the target view once a non-null bitmap has loaded; start, failure and
     * cancellation leave the view hidden.
     */
    private void initImageLoader() {
        _Application app = (_Application) mContext.getApplicationContext();
        this.imageLoader = app.getImageLoader();
        this.displayOptions = app.generateDefaultImageOptionsBuilder().build();
        this.imageLoadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null)
                    view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };
    }

    /**
     * Only the phone icon uses this listener; the tapped organization comes from the tag getView
     * set, and nothing happens if the tag or callback is null.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_phone: {
                Organization organization = (Organization) v.getTag();
                if (organization != null && onPhoneClick != null) {
                    onPhoneClick.onClick(organization);
                }
                break;
            }
        }
    }

    /**
     * A null or empty list is ignored entirely, so with refresh true the current items are kept
     * rather than cleared. The method does not call notifyDataSetChanged.
     */
    public void addOrganizations(ArrayList<Organization> list, boolean refresh) {
        if (list != null && !list.isEmpty()) {
            if (refresh)
                mObjects.clear();
            mObjects.addAll(list);
        }
    }

    /**
     * The full page goes to allList and the caller's pre-filtered subset goes to mObjects, keeping
     * working-only mode consistent. Nothing happens if list is null or empty, even if workingOnly
     * is not; allList is touched only when it already exists. No change notification is sent.
     */
    public void addWorkingOnly(ArrayList<Organization> list, ArrayList<Organization> workingOnly, boolean refresh) {
        if (list != null && !list.isEmpty()) {
            if (allList != null) {
                if (refresh)
                    allList.clear();
                allList.addAll(list);
            }
            if (refresh)
                mObjects.clear();
            mObjects.addAll(workingOnly);
        }
    }

    /**
     * Проверяет, что наибольший из списков данных содержит меньше 25 элементов (одна страница)
     */
    public boolean isDataSizeLessOnePage() {
        // The size taken is the largest of allList, mObjects and mOriginalValues; for example,
        // sizes 30, 10 and 12 give 30, so the result is false.
        int dataSize = 0;
        if (this.allList != null)
            dataSize = allList.size();
        if (this.mObjects != null) {
            int i = mObjects.size();
            if (dataSize < i)
                dataSize = i;
        }
        if (mOriginalValues != null) {
            int i = mOriginalValues.size();
            if (dataSize < i)
                dataSize = i;
        }
        return dataSize < 25;
    }

    /**
     * Used in getView for the rating text: at most two fraction digits and no trailing zeros.
     */
    private DecimalFormat votesRatingFormatter = new DecimalFormat("#.##");

    /**
     * When the data fits in one page, every item is loaded, so titles are matched in memory with
     * the inherited matcher. Otherwise the database is queried for up to 25 matches in this
     * category, using the current location and sort mode. Either way the prefix is stored and
     * filterSet is raised.
     */
    @Override
    public void doFilter(String prefix, List<Organization> fullList, ArrayList<Organization> filteredList) {
        if (isDataSizeLessOnePage()) {
            Matcher matcher = createMatcher(prefix);

            for (Organization organization : fullList) {
                matcher.reset(organization.title);

                if (matcher.find())
                    filteredList.add(organization);
            }
        } else {
            // Reads through the application's database helper on whatever thread the filter runs
            // on; an empty or null result leaves filteredList unchanged.
            _Application app = (_Application) mContext.getApplicationContext();
            ArrayList<Organization> organizations = DbOrganizationsHelper.findOrganizations(app.getDbHelper().getReadableDatabase(), prefix, null, categoryId, 25, 0L, getLocation(), getSortMode());

            if (organizations != null && !organizations.isEmpty()) {
                filteredList.addAll(organizations);
            }
        }
        this.prefixString = prefix;
        filterSet = true;
    }


    /**
     * Clears the remembered prefix and the filter flag; the list argument is not used here.
     */
    @Override
    protected void onClearFilter(ArrayList<Organization> list) {
        prefixString = null;
        this.filterSet = false;
    }

    public String getFilterString() {
        return prefixString != null ? prefixString.toString() : null;
    }

    public void setFilterString(CharSequence prefixString) {
        this.prefixString = prefixString;
    }

    /**
     * The prefix is cleared before the superclass restores the list, so getFilterString returns
     * null afterwards.
     */
    @Override
    public ArrayList<Organization> resetFilter() {
        prefixString = null;
        return super.resetFilter();
    }

    /**
     * A row whose bg_color_id maps to a known drawable gets a top-left to bottom-right gradient,
     * and the drawable is left as a tag on the discount view. Otherwise the background is cleared
     * only when that tag shows an earlier gradient, so plain rows keep their layout background.
     */
    private void setBackgroundColor(int colorId, View viewDiscount, View itemView) {
        if (colorId > 0 && organizationColorDrawables != null) {
            OrganizationColorDrawable colorDrawable = organizationColorDrawables.get(colorId);
            if (colorDrawable != null) {
                viewDiscount.setTag(colorDrawable);

                GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{colorDrawable.colorStart, colorDrawable.colorEnd});

                itemView.setBackgroundDrawable(drawable);
                return;
            }
        }

        Object oTag = viewDiscount.getTag();

        if (oTag != null) {
            viewDiscount.setTag(null);
            itemView.setBackgroundDrawable(null);
        }
    }

    /**
     * Re-sorting only happens when the mode changes. Every comparator first puts organizations
     * with bg_color_id above 0 ahead of the rest, ordered by ascending bg_color_id and then by
     * pos; the mode only decides the order among organizations without a color.
     */
    public void setSortMode(int sortMode) {
        if (this.sortMode == sortMode) {
            return;
        }

        this.sortMode = sortMode;
        switch (sortMode) {
            case 1:
                // Mode 1, nearest first. Organizations whose distance is still null go after those
                // with a distance, and among themselves they keep ascending pos order.
                sort(new Comparator<Organization>() {
                    @Override
                    public int compare(Organization org1, Organization org2) {
                        int r = 0;
                        int bg1 = org1.bg_color_id;
                        if (bg1 > 0) {
                            int bg2 = org2.bg_color_id;
                            if (bg2 == bg1) {
                                if (org1.pos < org2.pos) {
                                    r = -1;
                                } else if (org1.pos > org2.pos) {
                                    r = 1;
                                }
                                return r;
                            } else {
                                return bg2 <= 0 || bg1 < bg2 ? -1 : 1;
                            }
                        } else if (org2.bg_color_id > 0) {
                            return 1;
                        }
                        // Example: among uncolored items with distances 300, null and 120, the
                        // order becomes 120, 300, then null.
                        Double dist1 = org1.distance;
                        Double dist2 = org2.distance;
                        if (dist1 != null && dist2 != null) {
                            if (dist1 < dist2) {
                                r = -1;
                            } else if (dist1 > dist2) {
                                r = 1;
                            }
                            return r;
                        }
                        if (dist1 == null && dist2 == null) {
                            if (org1.pos < org2.pos) {
                                r = -1;
                            } else if (org1.pos > org2.pos) {
                                r = 1;
                            }
                            return r;
                        } else if (dist2 != null) {
                            return 1;
                        }
                        return -1;
                    }
                });
                break;
            case 2:
                // Mode 2, highest votes_rating first. The reads are swapped on purpose (votes1
                // comes from org2) so the ascending comparison gives descending order; 4.8 sorts
                // before 3.9.
                sort(new Comparator<Organization>() {
                    @Override
                    public int compare(Organization org1, Organization org2) {
                        int r = 0;
                        int bg1 = org1.bg_color_id;
                        if (bg1 > 0) {
                            int bg2 = org2.bg_color_id;
                            if (bg2 == bg1) {
                                if (org1.pos < org2.pos) {
                                    r = -1;
                                } else if (org1.pos > org2.pos) {
                                    r = 1;
                                }
                                return r;
                            } else {
                                return bg2 <= 0 || bg1 < bg2 ? -1 : 1;
                            }
                        } else if (org2.bg_color_id > 0) {
                            return 1;
                        }
                        float votes1 = org2.votes_rating;
                        float votes2 = org1.votes_rating;
                        if (votes1 < votes2) {
                            r = -1;
                        } else if (votes1 > votes2) {
                            r = 1;
                        }
                        return r;
                    }
                });
                break;
            case 3:
                // Mode 3, most votes first: votes_count 12 sorts before 5, and equal counts
                // compare as 0.
                sort(new Comparator<Organization>() {
                    @Override
                    public int compare(Organization org1, Organization org2) {
                        int r = 0;
                        int bg1 = org1.bg_color_id;
                        if (bg1 > 0) {
                            int bg2 = org2.bg_color_id;
                            if (bg2 == bg1) {
                                if (org1.pos < org2.pos) {
                                    r = -1;
                                } else if (org1.pos > org2.pos) {
                                    r = 1;
                                }
                                return r;
                            } else {
                                return bg2 <= 0 || bg1 < bg2 ? -1 : 1;
                            }
                        } else if (org2.bg_color_id > 0) {
                            return 1;
                        }
                        int votesCount2 = org2.votes_count;
                        int votesCount1 = org1.votes_count;
                        if (votesCount2 < votesCount1) {
                            r = -1;
                        } else if (votesCount2 > votesCount1) {
                            r = 1;
                        }
                        return r;
                    }
                });
                break;
            default:
                // Any other mode: colored items first as above, then ascending pos.
                sort(new Comparator<Organization>() {
                    @Override
                    public int compare(Organization org1, Organization org2) {
                        int r = 0;
                        int bg1 = org1.bg_color_id;
                        if (bg1 > 0) {
                            int bg2 = org2.bg_color_id;
                            if (bg2 == bg1) {
                                if (org1.pos < org2.pos) {
                                    r = -1;
                                } else if (org1.pos > org2.pos) {
                                    r = 1;
                                }
                                return r;
                            } else {
                                return bg2 <= 0 || bg1 < bg2 ? -1 : 1;
                            }
                        } else if (org2.bg_color_id > 0) {
                            return 1;
                        }
                        return org1.pos < org2.pos ? -1 : (org1.pos > org2.pos ? 1 : 0);
                    }
                });
                break;
        }
    }

    /**
     * Only mObjects is sorted, so while working-only mode is on, the full allList keeps its
     * previous order. An empty or null list is left alone and sends no notification.
     */
    private void sort(Comparator<Organization> comparator) {
        if (mObjects != null && !mObjects.isEmpty()) {
            Collections.sort(mObjects, comparator);
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the cached distance and distance text of every organization, using allList when
     * present so hidden non-working items are reset too; getView then recomputes them from the new
     * location on the next bind.
     */
    public void setLocation(Location location) {
        this.location = location;
        ArrayList<Organization> list = allList != null ? allList : mObjects;
        if (list != null) {
            for (Organization org : list) {
                org.distance = null;
                org.distanceText = null;
            }
        }
        notifyDataSetChanged();
    }

    public Location getLocation() {
        return location;
    }

    public int getSortMode() {
        return sortMode;
    }

    /**
     * Callback for a tap on a row's phone icon, receiving that row's organization.
     */
    public static interface IPhoneClick {
        abstract void onClick(Organization organization);
    }

    /**
     * Holds a row's child views so getView looks them up only when the row is first inflated. The
     * distance field is the view that shows distance and address.
     */
    protected final static class OrganizationViewHolder {

        public final TextView title;
        public final TextView workingHours;
        public final TextView distance;
        public final ImageView phoneView;
        public final View viewDiscount;
        public final ImageView iconImage;
        public final TextView tvRatings;
        public final TextView tvVotesСount;

        public OrganizationViewHolder(TextView title, TextView distance, TextView workingHours, ImageView phoneView, View viewDiscount, ImageView iconImage, TextView tvRatings, TextView tvVotesСount) {
            this.title = title;
            this.workingHours = workingHours;
            this.distance = distance;
            this.phoneView = phoneView;
            this.viewDiscount = viewDiscount;
            this.iconImage = iconImage;
            this.tvRatings = tvRatings;
            this.tvVotesСount = tvVotesСount;
        }

    }

    /**
     * Full list saved when working-only mode turns on, and later restored; null until that first
     * happens.
     */
    private ArrayList<Organization> allList;

    public boolean isWorkingOnly() {
        return workingOnly;
    }

    /**
     * Turning the mode on moves the current mObjects into allList and shows a new list holding
     * only organizations that are open now or have no working hours set. Turning it off puts
     * allList back as mObjects.
     */
    public void setWorkingOnly(boolean workingOnly) {
        if (workingOnly) {
            allList = mObjects;
            int size = mObjects.size();
            // An empty list still gets a fresh empty ArrayList, so mObjects and allList are
            // distinct objects while the mode is on.
            if (size == 0) {
                mObjects = new ArrayList<Organization>();
            } else {
                ArrayList<Organization> workingList = new ArrayList<Organization>(size);
                for (Organization org : mObjects) {
                    if (org.isWorkingNow() ||
                            org.isWorkingHoursNotSet())
                        workingList.add(org);
                }
                mObjects = workingList;
            }
        } else
            mObjects = allList;
        this.workingOnly = workingOnly;
        notifyDataSetChanged();
    }

    /**
     * Works with hasStableIds: the organization's id identifies the row across sorting and
     * filtering.
     */
    @Override
    public long getItemId(int position) {
        return mObjects.get(position).id;
    }

    /**
     * Counts the full list when one has been saved, so hidden non-working organizations are
     * included; returns 0 if no list exists.
     */
    public long getAllCount() {
        ArrayList<Organization> list = allList != null ? allList : mObjects;
        return list != null ? list.size() : 0;
    }
}
