/*
 * Builds the information tab of an organization page from the `Organization` handed in through
 * `setData`. It shows the description text, the current working-hours line, a call button, a
 * picture gallery and an error-report footer. The gallery and footer are appended to the root
 * `LinearLayout` in that order, so the footer always ends up last. If no organization was set
 * before the view is created, only the bare inflated layout is returned. Clicks on the report
 * button go to `baseFragment`.
 */
package ru.cymevo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.cymevo.R;
import ru.cymevo.data.OrganizationPhone;
import ru.cymevo.data.Picture;
import ru.cymevo.parser.PicturesParser;
import ru.beldelix.Density;

public class OrganizationInfoFragment extends OrganizationPageFragment implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.organization_info, container, false);

		// Every init step dereferences `organization`, so all of them are skipped together when
		// `setData` was not called.
		if (organization != null) {
			View root = ret.findViewById(R.id.root);
			initText(root);
			initWorkingTime(root);
			initPictures(root);
			// Called last because it appends its view to the end of `root`, after anything
			// `initPictures` added.
			initErrorReport(root, inflater);
		}

		return ret;
	}

	/**
	 * Reuses the reviews list footer layout, gives its report button top and bottom margins of
	 * `Density.getIntValue(context, 10)`, and appends it below the other content.
	 */
	private void initErrorReport(View root, LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.organization_reviews_list_footer, null, false);
		View errorReportView = v.findViewById(R.id.send_report_error);
		if (errorReportView != null) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) errorReportView.getLayoutParams();
			mlp.topMargin = Density.getIntValue(inflater.getContext(), 10);
			mlp.bottomMargin = Density.getIntValue(inflater.getContext(), 10);
			errorReportView.setOnClickListener(this);
		}

		((LinearLayout) root).addView(v);
	}

	/**
	 * Only asks the parser for a gallery when at least one of the three lists is non-empty.
	 */
	private void initPictures(View root) {
		String picturesList = organization.pictures;
		String picturesInfoList = null;
		String videosInfoList = null;
		if (!TextUtils.isEmpty(picturesList) || !TextUtils.isEmpty(picturesInfoList) || !TextUtils.isEmpty(videosInfoList)) {
			initPictures(root, picturesList, picturesInfoList, videosInfoList);
		}
	}

	/**
	 * Returns false and leaves `gallery_title` untouched when the parser yields null or an empty
	 * list. Otherwise it reveals the title and lets `GalleryViewHelper` append the items to
	 * `root`.
	 */
	private boolean initPictures(View root, String picturesList, String picturesInfoList, String videosInfoList) {

		ArrayList<Picture> pList = PicturesParser.parse(picturesList, picturesInfoList, videosInfoList);

		if (pList == null) {
			return false;
		}
		if (pList.isEmpty()) {
			return false;
		}

		root.findViewById(R.id.gallery_title).setVisibility(View.VISIBLE);
		GalleryViewHelper galleryViewHelper = new GalleryViewHelper(this.baseFragment, organization);
		galleryViewHelper.addPicturesAndVideos((LinearLayout) root, pList);

		return true;
	}

	private void initWorkingTime(View root) {
		TextView workTime = (TextView) root.findViewById(R.id.work_info);
		View callView = root.findViewById(R.id.item_phone);

		// Organizations without working hours are treated as open
		boolean isWorkingNow = organization.isWorkingNow() || organization.isWorkingHoursNotSet();

		Context context = root.getContext();
		// Only the `second` element of the pair is used; it supplies the text for both the open
		// and closed cases.
		Pair openCloseData = organization.getNearestWhString(System.currentTimeMillis(), context);

		// Only the text colour depends on the open state: grey resource when open, a fixed colour
		// when closed.
		if (isWorkingNow) {
			workTime.setTextColor(context.getResources().getColor(R.color.text_grey));
			workTime.setText((CharSequence) openCloseData.second);
		} else {
			workTime.setTextColor(0xffe03d51);
			workTime.setText((CharSequence) openCloseData.second);
		}

		// Only the first listed phone is offered for calling.
		List<OrganizationPhone> phones = organization.phones;
		String phone = null;
		if (phones != null && !phones.isEmpty()) {
			phone = phones.get(0).phone;
		}

		// The call button stays only while the organization counts as open and has a non-empty
		// first phone. The number rides in the view's tag and is read back on click.
		if (isWorkingNow && phone != null && phone.length() != 0) {
			callView.setTag(phone);
			callView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					makePhoneCall((String) v.getTag(), true);
				}
			});
		} else {
			callView.setVisibility(View.GONE);
		}
	}

	private void initText(View root) {
		String orgInfo = organization.info;
		TextView info = (TextView) root.findViewById(android.R.id.text1);

		if (orgInfo == null || orgInfo.length() == 0) {
			info.setVisibility(View.GONE);
		} else {
			info.setText(orgInfo);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.send_report_error) {
			baseFragment.sendReportError();
		}
	}

}
