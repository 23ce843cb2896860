/*
 * Builds the contacts page of the organization tabs: the address, a list of phone numbers inserted
 * after the first separator, the website with tappable links, and the description. Each empty
 * field hides its own view together with the separator tied to it. Link clicks are handed to the
 * parent organization fragment. Phone taps ask for a call with a permission check, but only while
 * the organization is working or has no working hours set.
 */
package ru.cymevo.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.OrganizationPhone;
import ru.cymevo.utils.PhoneFormatHelper;
import ru.cymevo.utils.UrlReplacer;
import ru.beldelix.CustomLinkMovementMethod;
import ru.beldelix.Density;
import ru.beldelix.IOnLinkClick;

public class DeliveryOrganizationInfoFragment extends DeliveryOrganizationPageFragment implements IOnLinkClick {
	 public static final String NAME = "DeliveryOrganizationInfoFragment";
	 public DeliveryOrganizationInfoFragment(){
	 }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.delivery_organization_info_page, container, false);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
		// Without an organization the layout is returned with its placeholder views untouched.
		if (deliveryOrganization != null) {
			initContacts(layout);
		}
		return view;
	}


	@Override
	public void onLinkClick(URLSpan span, View parent) {
		// Forwards the click so the parent opens the URL and records the event.
		baseFragment.onLinkClick(span, parent);
	}


	private void initContacts(LinearLayout layout) {
		DeliveryOrganization organization = deliveryOrganization;
		String address = organization.address;
		TextView view = (TextView) layout.findViewById(R.id.address);
		// separator1 is hidden both here, when the address is empty, and further down when there
		// are no phones.
		if (address != null && address.length() != 0) {
			view.setText(address);
		} else {
			view.setVisibility(View.GONE);
			View view1 = layout.findViewById(R.id.separator1);
			if (view1 != null) {
				view1.setVisibility(View.GONE);
			}
		}
		Context context = layout.getContext();
		List<OrganizationPhone> phones = organization.phones;
		View view1 = layout.findViewById(R.id.separator1);
		View view2 = layout.findViewById(R.id.separator2);
		View view3 = layout.findViewById(R.id.separator3);
		if (phones != null && !phones.isEmpty()) {
			_Application application = (_Application) context.getApplicationContext();
			String defaultCountryCode = application.getISO3Country();
			TextView textView = null;
			View.OnClickListener onClickListener = null;
			// While the organization is working now or has no hours set, phones are tappable and
			// coloured with the primary colour. Otherwise they are grey and get no click listener.
			boolean isWorking = organization.isWorkingNow() || organization.isWorkingHoursNotSet();
			if (isWorking) {
				onClickListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads the raw number that the loop below stores in the tag, not the
						// formatted text.
						makePhoneCall(v.getTag().toString(), true);
					}
				};
			}
			// Phone views go directly after separator1, in list order. index advances only when a
			// view was actually added, so null entries leave no gap, and the first view added gets
			// no top margin.
			int index = layout.indexOfChild(view1) + 1;
			int first = index;
			for (OrganizationPhone phone : phones) {
				TextView phoneView = addPhoneTextView(layout, index, index == first, phone, isWorking, defaultCountryCode);
				if (phoneView != null) {
					textView = phoneView;
					textView.setTag(phone.phone);
					if (isWorking)
						textView.setOnClickListener(onClickListener);
					index++;
				}
				
			}
			if (textView != null) {
				 // Applies to the last phone that produced a view.
				 LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
				 params.bottomMargin = Density.getIntValue(context, 4);
			}
		} else {
			// With no phones, separator1 is hidden whatever the address check did.
			view1.setVisibility(View.GONE);
		}
		String site = organization.website;
		view = (TextView) layout.findViewById(R.id.site);
		if (site != null && site.length() != 0) {

			// UrlReplacer turns the site into display text. The link movement method is attached
			// only when URLs were found, and it routes taps to onLinkClick.
			UrlReplacer replacer = new UrlReplacer(site, true);
			CharSequence text = replacer.doReplace();
			if (replacer.foundUrls()) {
				CustomLinkMovementMethod linkMovementMethod = new CustomLinkMovementMethod(this);
				view.setLinksClickable(true);
				view.setMovementMethod(linkMovementMethod);
			}
			view.setText(text);
		} else {
			view.setVisibility(View.GONE);
			view2.setVisibility(View.GONE);
		}
		view = (TextView) layout.findViewById(R.id.desc);
		String desc = organization.info;
		if (desc != null && desc.length() != 0) {
			view.setText(desc);
		} else {
			view.setVisibility(View.GONE);
			view3.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns null for a null entry or a null number and adds nothing. highlightFirst only picks
	 * the number's colour, and the caller passes isWorking, so it applies to every phone. The
	 * number is 20dp and bold; an optional description follows on a new line at 16dp in grey.
	 */
	private TextView addPhoneTextView(ViewGroup view, int index, boolean first, OrganizationPhone organizationPhone, boolean highlightFirst, String defaultCountryCode) {
		int topMargin = 0;
		Context context = view.getContext();
		Resources resources = context.getResources();
		if (organizationPhone == null)
			return null;
		
		String number = organizationPhone.phone;
		String description = organizationPhone.description;
		if (number == null)
			return null;
		
		if (!first)
			topMargin = Density.getIntValue(resources, 8);
		
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(PhoneFormatHelper.formatPhone(number, defaultCountryCode));
		builder.setSpan(new AbsoluteSizeSpan(20, true), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (highlightFirst)
			builder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.primary)), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		else
			builder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.text_grey)), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (description != null && description.length() != 0) {
			int start = builder.length();
			builder.append('\n');
			builder.append(description);
			builder.setSpan(new AbsoluteSizeSpan(16, true), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.text_grey)), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		TextView phoneText = new TextView(context);
		phoneText.setTextSize(18f);
		phoneText.setText(builder);
		// Letter spacing needs API 21, and the sans-serif typeface is set only on API 16 and
		// above.
		if (Build.VERSION.SDK_INT >= 21) {
			phoneText.setLetterSpacing(-0.02f);
		}
		if (Build.VERSION.SDK_INT >= 16) {
			Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
			phoneText.setTypeface(typeface);
		}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = topMargin;		
		// Inserted at index with wrap-content size. The top margin is 8dp for every phone except
		// the first one added.
		view.addView(phoneText, index, params);
		return phoneText;
	}
	
}
