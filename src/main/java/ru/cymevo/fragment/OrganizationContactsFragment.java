/*
 * Builds an organization's contacts page from the inherited organization object. It inflates a
 * layout and inserts a working-hours table that groups runs of days sharing the same schedule
 * text. It also shows a link to a published delivery entry, formatted phone rows, the address and
 * the site. New views are placed at positions computed from existing children (after the
 * working-hours title, after the address view). Clicks on the delivery link and the report button
 * go through one onClick, and taps on links in the site text are forwarded to baseFragment.
 */
package ru.cymevo.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.OrganizationPhone;
import ru.cymevo.database.DbDeliveryOrganizationsHelper;
import ru.cymevo.utils.PhoneFormatHelper;
import ru.cymevo.utils.UrlReplacer;
import ru.beldelix.CustomLinkMovementMethod;
import ru.beldelix.Density;
import ru.beldelix.IOnLinkClick;
import ru.beldelix._DBHelper;

/**
 * Implements both listener interfaces so the fragment itself can be given to views as click
 * handler and to the link movement method as link handler.
 */
public class OrganizationContactsFragment extends OrganizationPageFragment
	implements View.OnClickListener, IOnLinkClick
{
	public static final String NAME = "OrganizationContactsFragment";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		final View contactsPage = inflater.inflate(R.layout.organization_contacts,
				container, false);
		final LinearLayout layout
			= (LinearLayout)contactsPage.findViewById(R.id.layout);

		contactsPage.findViewById(R.id.send_report_error).setOnClickListener(this);

		// With no organization, only the report-error button is wired and the inflated views keep
		// their layout defaults.
		if(organization != null)
		{
			// Delivery setup runs inside initWorkingHours on both of its paths, so it is not
			// called again here.
			initWorkingHours(layout);
			initContacts(layout);
		}

		return contactsPage;
	}

	private void initWorkingHours(LinearLayout layout)
	{
		final boolean work_always = organization.workSchedule.work_always;
		final TextView workAlways = ((TextView)layout.findViewById(R.id.round_the_clock));

		// Round-the-clock organizations show only that label and the delivery link and return
		// early, so the day table below does not run for them.
		if (work_always)
		{
			workAlways.setText(getText(R.string.round_the_clock));
			initDelivery(layout);
			return;
		}

		workAlways.setVisibility(View.GONE);

		//Get work hours for all the week
		final String[] workSchedule = new String[]
			{
				organization.workSchedule.work_monday,
				organization.workSchedule.work_tuesday,
				organization.workSchedule.work_wednesday,
				organization.workSchedule.work_thursday,
				organization.workSchedule.work_friday,
				organization.workSchedule.work_saturday,
				organization.workSchedule.work_sunday
			};

		final Context context = layout.getContext();
		final Resources resources = context.getResources();

		//Group consecutive days with the same working time
		final String[] days = resources.getStringArray(R.array.days);

		final ArrayList<WorkingHoursGroup> groups
			= new ArrayList<OrganizationContactsFragment.WorkingHoursGroup>(workSchedule.length);
		WorkingHoursGroup prevGroup = null;

		// A day is compared only with the group of the last non-empty day before it. Example:
		// Mon–Fri "9-18", Sat "10-15", Sun null gives two groups, [Mon..Fri] "9-18" and [Sat]
		// "10-15", and Sunday is dropped. R.array.days must hold at least seven entries in the
		// same order as workSchedule.
		for (int i = 0; i < workSchedule.length; ++i)
		{
			final String workTime = workSchedule[i];

			if (workTime == null)
				continue;

			final int length = workTime.length();

			if (length == 0)
				continue;

			// The length check plus regionMatches over the whole string amounts to an exact text
			// comparison. A schedule equal to an earlier, non-adjacent one still starts a new
			// group.
			if ((prevGroup == null)
				|| (prevGroup.workingTime.length() != length)
				|| !prevGroup.workingTime.regionMatches(0, workTime, 0, length))
			{
				final WorkingHoursGroup group = new WorkingHoursGroup(workTime);
				group.days.add(days[i]);
				prevGroup = group;

				groups.add(group);
			}
			else
			{
				prevGroup.days.add(days[i]);
			}
		}
		
		final int workingHoursIndex = layout.indexOfChild(layout.findViewById(R.id.working_hours_title)) + 1;
		
		final RelativeLayout workingHours = new RelativeLayout(context);
		// View ids are threaded through all groups: each call numbers its day labels after the
		// last id of the previous group. This lets BELOW rules chain labels across groups inside
		// the single RelativeLayout.
		int startingViewId = 0;

		for (WorkingHoursGroup wrokHoursGroup: groups)
		{
			startingViewId = addWorkingHourGroup(workingHours, startingViewId, wrokHoursGroup);
		}

		final LinearLayout.LayoutParams groupLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		groupLayoutParams.bottomMargin = Density.getIntValue(resources, 12);
		// The whole table is one child inserted directly after the working-hours title.
		layout.addView(workingHours, workingHoursIndex, groupLayoutParams);

		initDelivery(layout);
	}

	private void initDelivery(LinearLayout layout)
	{
		final Context context = layout.getContext();

		//Look up a published delivery organization if it is not known yet
		if (organization.deliveryOrganizationId == null)
		{
			final _Application app = (_Application)context.getApplicationContext();
			// The result is stored on the organization, with 0 as the fallback when no published
			// row matches. Once the field is non-null, later calls skip the query.
			organization.deliveryOrganizationId = _DBHelper.simpleQueryForLong(
				app.getDbHelper().getReadableDatabase(),
				"SELECT id "
				+ " FROM " + DbDeliveryOrganizationsHelper.TABLE_NAME
				+ " WHERE organization_id = " + organization.id
					+ " AND published == 1"
				+ " LIMIT 1", 0L);
		}

		// Only a positive id reveals the link and attaches the listener that gotoDelivery depends
		// on; otherwise goto_delivery keeps its layout visibility.
		if (organization.deliveryOrganizationId > 0)
		{
			final View toDelivery = layout.findViewById(R.id.goto_delivery);

			toDelivery.setOnClickListener(this);
			toDelivery.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLinkClick(URLSpan link, View view)
	{
		// Taps on links in the site text arrive here through CustomLinkMovementMethod and are
		// handled by the parent fragment.
		baseFragment.onLinkClick(link, view);
	}

	private void initContacts(LinearLayout layout)
	{
		final String address = organization.address;
		final TextView addressView = (TextView)layout.findViewById(R.id.address);
		final List<OrganizationPhone> phones = organization.phones;
		final Context context = layout.getContext();

		//Add phones
		if ((phones != null) && !phones.isEmpty())
		{
			final String iso3Country = ((_Application)context.getApplicationContext()).getISO3Country();

			//Set listeners only if the organization is working now or has no working hours
			final boolean callable = organization.isWorkingNow()
				|| organization.isWorkingHoursNotSet();
			final View.OnClickListener clickListener = callable ?
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// The tag holds the raw phone string set below, not the formatted display
						// text.
						makePhoneCall(view.getTag().toString(), true);
					}
				}
				: null;

			TextView lastPhoneView = null;
			// Phones are inserted right after the address view in list order. i advances only when
			// a view was added, so null entries leave no gap. The first phone actually added gets
			// isFirst, even if earlier entries were skipped.
			final int defaultIndex = layout.indexOfChild(addressView) + 1;
			int i = defaultIndex;

			for (OrganizationPhone phoneEntry : phones)
			{
				final TextView phoneView = addPhoneTextView(layout, i, i == defaultIndex,
					phoneEntry, callable, iso3Country);

				if (phoneView != null)
				{
					lastPhoneView = phoneView;

					phoneView.setTag(phoneEntry.phone);

					if (callable)
						phoneView.setOnClickListener(clickListener);

					++i;
				}
			}

			//Add margin after last phone
			if (lastPhoneView != null)
			{
				((LinearLayout.LayoutParams)lastPhoneView.getLayoutParams()).bottomMargin
					= Density.getIntValue(context, 4);
			}
		}

		if (address == null || address.length() == 0)
		{
			addressView.setVisibility(View.GONE);
		}
		else
		{
			addressView.setText(address);
		}

		final String site = organization.site;
		final TextView siteView = (TextView)layout.findViewById(R.id.site);

		if (site == null || site.length() == 0)
		{
			siteView.setVisibility(View.GONE);
		}
		else
		{
			// The movement method is attached only when the replacer reports URLs, so a site
			// without recognised links stays plain text.
			final UrlReplacer urlReplacer = new UrlReplacer(site, true);
			final CharSequence text = urlReplacer.doReplace();

			if(urlReplacer.foundUrls())
			{
				final CustomLinkMovementMethod movementMethod = new CustomLinkMovementMethod(this);

				siteView.setLinksClickable(true);
				siteView.setMovementMethod(movementMethod);
			}

			siteView.setText(text);
		}
	}

	/**
	 * Returns null without touching the layout when the entry or its phone is null; the caller
	 * then keeps the same insertion index. Every character carries an explicit size span: 20 for
	 * the bold number and 16 for the newline plus description.
	 */
	private TextView addPhoneTextView(ViewGroup layout, int i, boolean isFirst,
		OrganizationPhone phoneEntry, boolean callable, String iso3Country)
	{
		final Context context = layout.getContext();
		final Resources resources = context.getResources();

		if (phoneEntry == null)
			return null;

		final String phone = phoneEntry.phone;

		if (phone == null)
			return null;

		// The first row gets no top margin so it sits directly under the address; later rows are
		// spaced by 8 units.
		final int topMargin = isFirst ? 0: Density.getIntValue(resources, 8);
		final SpannableStringBuilder phoneText = new SpannableStringBuilder();

		phoneText.append(PhoneFormatHelper.formatPhone(phone, iso3Country));
		phoneText.setSpan(new AbsoluteSizeSpan(20, true), 0, phoneText.length(),
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Callable numbers use the primary colour, others the grey used for descriptions.
		if (callable)
		{
			phoneText.setSpan(new ForegroundColorSpan(resources.getColor(R.color.primary)),
				0, phoneText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else
		{
			phoneText.setSpan(new ForegroundColorSpan(resources.getColor(R.color.text_grey)),
				0, phoneText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		phoneText.setSpan(new StyleSpan(Typeface.BOLD), 0, phoneText.length(),
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		final String description = phoneEntry.description;

		if(description != null && description.length() != 0)
		{
			final int start = phoneText.length();

			phoneText.append('\n');
			phoneText.append(description);

			phoneText.setSpan(new AbsoluteSizeSpan(16, true), start, phoneText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			phoneText.setSpan(new ForegroundColorSpan(resources.getColor(R.color.text_grey)),
				start, phoneText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		final TextView textView = new TextView(context);

		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textView.setText(phoneText);

		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		layoutParams.topMargin  = topMargin;
		layoutParams.leftMargin = Density.getIntValue(resources, 12);
		layoutParams.rightMargin = layoutParams.leftMargin;
		layout.addView(textView, i, layoutParams);

		return textView;
	}

	/**
	 * Returns the id of the group's last day label, which the next group uses as its start.
	 * Example: start 0 with Mon–Fri gives labels 1..5, stroke id 1000, return 5. The next group,
	 * Sat, then gets label 6 placed BELOW 5 and stroke id 1005.
	 */
	private int addWorkingHourGroup(RelativeLayout layout, int startViewId, WorkingHoursGroup group)
	{
		final Context context = layout.getContext();
		final ArrayList<String> days = group.days;
		final int textColor = context.getResources().getColor(R.color.info);
		int viewId = startViewId;

		//add day labels
		for (String day : days)
		{
			final TextView dayLabel = new TextView(context);

			dayLabel.setSingleLine();
			dayLabel.setEllipsize(TextUtils.TruncateAt.END);
			dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			dayLabel.setText(day);
			dayLabel.setGravity(Gravity.RIGHT);
			dayLabel.setTextColor(textColor);
			// Ids start at 1, since startViewId for the first group is 0.
			dayLabel.setId(++viewId);

			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				Density.getIntValue(context, 116), RelativeLayout.LayoutParams.WRAP_CONTENT);

			layoutParams.topMargin = Density.getIntValue(context, 4);

			//Only the very first label is attached to the top, the rest go below the previous one
			if (viewId - 1 == 0)
			{
				// Only label id 1, the first label of the whole table, is pinned to the top; every
				// other label sits below the id just before it, even across groups.
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else
			{
				layoutParams.addRule(RelativeLayout.BELOW, viewId - 1);
			}

			// The index equals the number of labels added so far. It never exceeds the child count
			// because each earlier group also added a stroke and a worktime view.
			layout.addView(dayLabel, viewId - 1, layoutParams);
		}

		final int daysCount = viewId - startViewId;

		final int marginBetweenDayLabelsAndWorktime = Density.getIntValue(context, 9);

		//add day labels stroke
		final View dayLabelStroke = new View(context);

		// Offsetting by 1000 keeps stroke ids apart from label ids, which here run at most 1..7.
		dayLabelStroke.setId(startViewId + 1000);
		dayLabelStroke.setBackgroundResource(R.color.primary);

		final RelativeLayout.LayoutParams dayLabelStrokeLayoutParams
			= new RelativeLayout.LayoutParams(Density.getIntValue(context, 1),
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// All labels share the fixed width of 116, so anchoring to the group's first label places
		// the stroke right of every label in the group.
		dayLabelStrokeLayoutParams.addRule(RelativeLayout.RIGHT_OF, startViewId + 1);
		dayLabelStrokeLayoutParams.addRule(RelativeLayout.ALIGN_TOP, startViewId + 1);
		// Top and bottom alignment make the stroke span from the group's first label to its last.
		dayLabelStrokeLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, viewId);
		dayLabelStrokeLayoutParams.leftMargin = marginBetweenDayLabelsAndWorktime;
		dayLabelStrokeLayoutParams.topMargin =  Density.getIntValue(context, 1);
		dayLabelStrokeLayoutParams.bottomMargin = Density.getIntValue(context, 1);
		layout.addView(dayLabelStroke, dayLabelStrokeLayoutParams);

		//add worktime
		final TextView workinghours = new TextView(context);

		workinghours.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		workinghours.setTextColor(textColor);
		workinghours.setText(group.workingTime);

		final RelativeLayout.LayoutParams workinghoursLayoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		workinghoursLayoutParams.addRule(RelativeLayout.RIGHT_OF, dayLabelStroke.getId());
		workinghoursLayoutParams.leftMargin = marginBetweenDayLabelsAndWorktime;

		// A single-day group bottom-aligns its text with that one label. A multi-day group
		// stretches a FrameLayout over all its labels and centres the text vertically inside it.
		if (daysCount <= 1)
		{
			workinghoursLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, viewId);
			workinghours.setGravity(Gravity.BOTTOM|Gravity.LEFT);
			layout.addView(workinghours, workinghoursLayoutParams);
		}
		else
		{
			workinghoursLayoutParams.addRule(RelativeLayout.ALIGN_TOP, startViewId + 1);
			workinghoursLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, viewId);

			//Compact layout for multilple rows group
			final FrameLayout workinghoursContainer = new FrameLayout(context);
			final FrameLayout.LayoutParams workinghoursContainerLayoutParams
				= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);

			workinghoursContainerLayoutParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
			workinghoursContainer.addView(workinghours, workinghoursContainerLayoutParams);
			layout.addView(workinghoursContainer, workinghoursLayoutParams);
		}

		return viewId;
	}

	@Override
	public void onClick(View view)
	{
		view.setEnabled(false);

		switch (view.getId())
		{
			case R.id.goto_delivery: gotoDelivery(); break;
			case R.id.send_report_error: baseFragment.sendReportError(); break;
		}

		view.setEnabled(true);
	}

	/**
	 * Reached only through goto_delivery, whose listener initDelivery sets after
	 * deliveryOrganizationId is known to be positive. Returns quietly when the fragment is not
	 * attached to an activity.
	 */
	private void gotoDelivery()
	{
		final MainActivity activity = (MainActivity)getActivity();

		if (activity == null)
			return;

		final _Application app = (_Application)activity.getApplication();
		final DeliveryOrganization deliveryOrg = DbDeliveryOrganizationsHelper.get(
			app.getDbHelper().getReadableDatabase(),
			organization.deliveryOrganizationId.longValue());

		final DeliveryOrganizationFragment fragment = new DeliveryOrganizationFragment();

		fragment.setData(deliveryOrg);
		activity.openDetailFragment(fragment, "DeliveryOrganizationFragment");
	}

	/**
	 * One run of consecutive days sharing identical schedule text, with day names kept in week
	 * order.
	 */
	private static final class WorkingHoursGroup
	{
		public final String workingTime;
		public final ArrayList<String> days = new ArrayList<String>();

		public WorkingHoursGroup(String workingTime)
		{
			this.workingTime = workingTime;
		}
	}
}
