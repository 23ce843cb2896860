package ru.cymevo.fragment;

import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ru.cymevo.R;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.beldelix.KeyboardHelper;

/**
 * Фрагмент с поддержкой поиска.
 */
abstract
class SearchableFragment
	extends    BaseFragment
	implements SearchView.OnQueryTextListener
{
	/**
	 * Закрытие фрагмента.
	 * Скрытие экранной клавиатуры при уходе с фрагмента поиска.
	 */
	@Override
	public
	void onDetach()
	{
		// The keyboard is hidden on leaving only when a query has been typed.
		if ((this.searchQuery != null) && (this.searchQuery.length() != 0))
			KeyboardHelper.hideSoftKeyboard(this.getActivity());

		super.onDetach();
	}

	/**
	 * Реакция на изменение поиского запроса.
	 * @param newText   Поисковый запрос.
	 * @return  Истина, если изменение обработано.
	 */
	@Override
	public
	boolean onQueryTextChange(String newText)
	{
		// A query is reported only when one of at least 3 characters is cleared. Typing "cafe" and
		// then erasing it sends "cafe", but a query edited into another one is not sent.
		if ((this.searchQuery != null) && (3 <= this.searchQuery.length()))
			if ((newText == null) || (newText.length() == 0))
				this.sendSearchStatistics(this.searchQuery);

		this.searchQuery = newText;
		return true;
	}

	/**
	 * Реакция на подтверждение поискового запроса.
	 * @param query Поисковый запрос.
	 * @return  Истина, если изменение обработано.
	 */
	@Override
	public
	boolean onQueryTextSubmit(String query)
	{
		// Returning false lets SearchView perform its default submit action.
		return false;
	}

	/**
	 * Отправка поисковой статистики.
	 * @param query Запрос.
	 */
	protected
	void sendSearchStatistics(String query)
	{
		final String label = this.getTrackerLabel();

		// Nothing is sent when the subclass provides no label.
		if (label != null)
			TrackerEventHelper.sendEventStatistics(
					new TrackerEvent(
							TrackerHelper.getTracker(this.getContext()),
							"section",
							"search",
							this.getTrackerLabel(),
							null,
							TrackerEventHelper.makeLabelParameter("search_query", query)
						)
				);
	}

	/**
	 * Ярлык для отслеживания события.
	 * @return  Ярлык события.
	 */
	protected abstract
	String getTrackerLabel();

	/**
	 * Создание панели поиска.
	 * @param view  Представление, содержащее поля поиска.
	 * @return  Поле ввода поискового запроса.
	 */
	protected
	EditText createSearchPanel(View view)
	{
		// This returns null when the view or its search field is absent, so callers must check.
		if (view == null) return null;

		final AppCompatEditText elementSearch = (AppCompatEditText)view.findViewById(R.id.search_edit);
		if (elementSearch == null)
			return null;

		elementSearch.setSingleLine();
		// Done is added to the existing IME options. Pressing it hides the keyboard and consumes
		// the event; other actions fall through.
		elementSearch.setImeOptions(elementSearch.getImeOptions() | EditorInfo.IME_ACTION_DONE);
		elementSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public
				boolean onEditorAction(TextView view, int actionId, KeyEvent event)
				{
					if (KeyboardHelper.checkDoneKeyEvent(actionId, event))
					{
						KeyboardHelper.hideSoftKeyboard(view);
						return true;
					}

					return false;
				}
			});

		// A single empty state set matches every state, so the background tint is white in all
		// states.
		elementSearch.setSupportBackgroundTintList(
				new ColorStateList(
						new int[][] { new int[]{} },
						new int[]  { 0xffffffff }
					)
			);

		return elementSearch;
	}

	/** Строка поискового запроса. */
	protected
	String searchQuery;
}
