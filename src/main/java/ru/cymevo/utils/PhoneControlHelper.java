/*
 * Manages a form with several phone fields. The add button shows the next hidden removable group,
 * each remove button hides its group and shows the add button again, and getPhones returns the
 * non-empty texts of the visible groups in array order. The constructor also puts the
 * international dialing code in front of each phone field's hint. A counter of added groups hides
 * the add button once it passes phones.length - 2.
 */
package ru.cymevo.utils;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhoneControlHelper
{
	public static class PhoneControls
	{
		final int m_groupId;
		final int m_phoneId;
		final int m_removeId;
		
		public PhoneControls(int groupId, int phoneId, int removeId)
		{
			m_groupId = groupId;
			m_phoneId = phoneId;
			m_removeId = removeId;
		}
	}
	
	protected final View m_parentView;
	protected final int m_addPhoneButtonId;
	protected final PhoneControls[] m_phones;
	protected final int m_maxAdditionPhonesCount;
	protected int m_additionPhonesCount;
	
	public PhoneControlHelper(View parentView, int addPhoneButtonId, PhoneControls[] phones)
	{
		m_parentView = parentView;
		// Example: with 4 entries the limit is 2. Three clicks move the counter from 0 to 3, the
		// third click hides the button, and the check at the top rejects any further click.
		m_maxAdditionPhonesCount = phones.length-2;
		m_addPhoneButtonId = addPhoneButtonId;
		m_phones = phones;
		m_additionPhonesCount = 0;
		m_parentView.findViewById(m_addPhoneButtonId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_maxAdditionPhonesCount < m_additionPhonesCount) return;
				++m_additionPhonesCount;
				for (PhoneControls phoneControls : m_phones)
				{
					// Only groups that have a remove button are candidates, so an entry with
					// removeId -1 is never shown here. The first hidden candidate in array order
					// is shown and focused.
					if (-1 != phoneControls.m_removeId && View.VISIBLE != m_parentView.findViewById(phoneControls.m_groupId).getVisibility())
					{
						m_parentView.findViewById(phoneControls.m_groupId).setVisibility(View.VISIBLE);
						m_parentView.findViewById(phoneControls.m_groupId).requestFocus();
						break;
					}
				}
				if (m_maxAdditionPhonesCount < m_additionPhonesCount)
				{ m_parentView.findViewById(m_addPhoneButtonId).setVisibility(View.GONE); }
			}
		});
		
		for (PhoneControls phoneControls : phones)
		{
			if (-1 != phoneControls.m_phoneId)
			{
				 String hint = getEditText(phoneControls.m_phoneId).getHint().toString();
				final int iac = PhoneInternationalCodeHelper.getIac(OptionsUtils.getCountryCode(m_parentView.getContext()));
				// Example: if getIac returns 44 and the hint was "Phone", the hint becomes "+44
				// Phone". A code of 0 falls back to the device locale's country.
				getEditText(phoneControls.m_phoneId).setHint("+" + String.valueOf(0 != iac ? iac : PhoneInternationalCodeHelper.getIac(Locale.getDefault().getCountry())) + " " + hint);
			}
			
			if (-1 != phoneControls.m_removeId)
			{
				getImageButton(phoneControls.m_removeId).setOnClickListener(new View.OnClickListener()
				{
					private PhoneControls m_phoneControls;

					public View.OnClickListener init(PhoneControls phoneControls)
					{
						m_phoneControls = phoneControls;
						return this;
					}

					@Override
					public void onClick(View v)
					{
						// Keeps the counter in step with the visible groups, so adding works again
						// after a removal.
						--m_additionPhonesCount;
						m_parentView.findViewById(m_phoneControls.m_groupId).setVisibility(View.GONE);
						m_parentView.findViewById(m_addPhoneButtonId).setVisibility(View.VISIBLE);
					}
					
				}.init(phoneControls));
			}
		}
	}
	
	public String[] getPhones()
	{
		List<String> phones = new ArrayList<String>();
		
		for (PhoneControls phoneControls : m_phones)
		{
			View groupView = m_parentView.findViewById(phoneControls.m_groupId);
			if (-1 != phoneControls.m_phoneId && null != groupView && View.VISIBLE == groupView.getVisibility() && !getEditText(phoneControls.m_phoneId).getText().toString().isEmpty())
			{ phones.add(getEditText(phoneControls.m_phoneId).getText().toString()); }
		}
		
		return phones.toArray(new String[phones.size()]);
	}

	private ImageButton getImageButton(int id)
	{
		return (ImageButton)m_parentView.findViewById(id);
	}

	private EditText getEditText(int id)
	{
		return (EditText)m_parentView.findViewById(id);
	}
}
