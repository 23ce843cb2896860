/*
 * Collects name, phone, address and comment for the current basket and submits the order. The
 * fields are pre-filled from shared preferences, with the phone falling back to a stored
 * authorization record, and non-empty values are saved back on detach. Tapping the order button
 * disables it; doOrder validates the basket and fields, and sendOrder runs an AsyncTask on the
 * application's executor that posts the basket, then the order, and stores the returned Order in
 * the database. onPostExecute re-enables the button and either shows an error dialog or resets the
 * basket. exit then pops the back stack to the organization or basket screen and, on success,
 * opens OrderFinishFragment. deliveryOrganization is looked up once from the first basket item and
 * passed on to the finish screen.
 */
package ru.cymevo.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.cymevo.Config;
import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.Basket;
import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.Order;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.database.DbBasketHelper;
import ru.cymevo.database.DbDeliveryOrganizationsHelper;
import ru.cymevo.database.DbUserAuthorizationHelper;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.ErrorParser;
import ru.cymevo.remote.server.api.MarketApi;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.TextFormatter;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.KeyboardHelper;

/**
 * Фрагмент отправки заказа на сервер
 * Позволяет ввести данные и нажать кнопку заказа
 */
public class OrderFragment extends BaseFragment
        implements View.OnClickListener
{
    public static final String NAME = "OrderFragment";

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.order_fragment, container, false);
        // rootView is cached because getValue, and so saveUserData, read the fields through it
        // after createView.
        this.rootView = rootView;

        MainActivity activity = (MainActivity)getActivity();
        _Application application = (_Application)activity.getApplication();

        BottomNavigationBar bottomNavigationBar = activity.getBottomNavigationBar();
        if (bottomNavigationBar != null) {
            bottomNavigationBar.show(false); // показали
        }

        SharedPreferences sharedPreferences = Config.getSharedPreferences(application);
        String name = sharedPreferences.getString("OrderFragment.name", null);
        String phone = sharedPreferences.getString("OrderFragment.phone", null);

        // A stored phone longer than 20 characters is dropped, which then lets the authorization
        // fallback below fill the field.
        if (null != phone && phone.length() > 20) {
            // Слишком длинный сохраненный телефон не используем
            phone = null;
        }

        // Если телефона нет, берем его из сохраненной авторизации пользователя
        if (TextUtils.isEmpty(phone)) {
            // The record is selected by the argument 4 as it stands; only its user id is used.
            SocialNetworkAuthData data =
                    DbUserAuthorizationHelper.getUserAuthorization(application.getDbHelper().getReadableDatabase(), 4);
            if (null != data) {
                String id = data.getSocialNetworkUserIdAsString();
                if (null != id) {
                    if (id.length() > 0) {
                        // The stored id becomes the phone with a leading plus. Example: id "123"
                        // gives "+123".
                        phone = "+" + id;
                    }
                }
            }
        }
        String address = sharedPreferences.getString("OrderFragment.address", null);
        String comment = sharedPreferences.getString("OrderFragment.comment", null);

        // Fields are filled only with non-empty values, so empty ones keep whatever the layout
        // shows.
        if (null != name) {
            if (name.length() != 0) {
                ((EditText)rootView.findViewById(R.id.name)).setText(name);
            }
        }

        if (null != phone) {
            if (phone.length() != 0) {
                ((EditText)rootView.findViewById(R.id.phone)).setText(phone);
            }
        }

        if (null != address) {
            if (address.length() != 0) {
                ((EditText)rootView.findViewById(R.id.address)).setText(address);
            }
        }

        if (null != comment) {
            if (comment.length() != 0) {
                ((EditText)rootView.findViewById(R.id.comment)).setText(comment);
            }
        }

        // The fragment is the button's listener; onClick filters on R.id.order.
        rootView.findViewById(R.id.order).setOnClickListener(this);

        return rootView;
    }

    /**
     * Empty fields are not written, so clearing a field keeps the earlier saved value, and it is
     * filled in again next time.
     */
    private void saveValue(SharedPreferences sharedPreferences, int id, String key)
    {
        String value = getValue(id);
        if (null != value) {
            if (value.length() != 0) {
                Config.putString(sharedPreferences, key, value);
            }
        }
    }

    private void saveUserData()
    {
        SharedPreferences sharedPreferences = Config.getSharedPreferences(getActivity());
        saveValue(sharedPreferences, R.id.name, "OrderFragment.name");
        saveValue(sharedPreferences, R.id.phone, "OrderFragment.phone");
        saveValue(sharedPreferences, R.id.address, "OrderFragment.address");
        saveValue(sharedPreferences, R.id.comment, "OrderFragment.comment");
    }

    @Override
    public void onDetach()
    {
        // The keyboard is hidden and the fields saved before super.onDetach, while the activity
        // and rootView are still reachable.
        KeyboardHelper.hideSoftKeyboard(getActivity());
        saveUserData();
        super.onDetach();
    }

    private View rootView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        beforeCreateOptionsMenu(menu);
        menu.clear();
        menuInflater.inflate(R.menu.product_page, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
        // Shows the basket sum in the activity each time the menu is rebuilt.
        showBasketSum();
    }

    private void showBasketSum()
    {
        // Without a basket or an activity nothing is shown.
        final Basket basket = GlobalContext.getRootData().basket;
        if (null != basket) {
            MainActivity activity = (MainActivity)getActivity();
            if (null != activity) {
                activity.showOrderSum(basket.getSumText(activity, false));
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (R.id.order == v.getId()) {
            // The button is disabled to block repeat taps; it is re-enabled right away when
            // validation fails, otherwise only in onPostExecute.
            v.setEnabled(false);
            boolean bResult = doOrder(v);
            if (!bResult) {
                v.setEnabled(true);
            }
        }
    }

    private String title;

    @Override
    public CharSequence getTitle()
    {
        if (null == title) {
            title = GlobalContext.getApplication().getString(R.string.order_fragment_title);
        }

        return title;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Basket basket = GlobalContext.getRootData().basket;
        // The basket id label is omitted when there is no basket.
        String basketId = null != basket ? TrackerEventHelper.makeLabelParameter("delivery_cart_id", Long.toString(basket.cms_basket_id)) : null;
        TrackerEventHelper.sendEventStatistics(new TrackerEvent(
                TrackerHelper.getTracker(view),
                "pages",
                "open",
                "page",
                "delivery_org_order_form",
                basketId
        ));
    }

    /**
     * An empty field gives null, so callers can treat empty and null the same with
     * TextUtils.isEmpty.
     */
    private String getValue(int id)
    {
        Editable editable = ((EditText)rootView.findViewById(id)).getText();
        if (0 == editable.length()) {
            return null;
        }

        return editable.toString();
    }

    DeliveryOrganization deliveryOrganization;

    private boolean doOrder(View view)
    {
        // Спрячем клавиатуру
        KeyboardHelper.hideSoftKeyboard(getActivity());

        Basket basket = GlobalContext.getRootData().basket;
        // Пустую корзину не заказываем
        if (null == basket || 0f == basket.getSum() || basket.isEmpty()) {
            showErrorToast(R.string.empty_basket_error);
            return false;
        }

        String name = getValue(R.id.name);
        if (TextUtils.isEmpty(name)) {
            showErrorToast(R.string.send_order_fill_error);
            return false;
        }

        String phone = getValue(R.id.phone);
        if (TextUtils.isEmpty(phone)) {
            showErrorToast(R.string.send_order_fill_error);
            return false;
        }

        String address = getValue(R.id.address);
        if (TextUtils.isEmpty(address)) {
            showErrorToast(R.string.send_order_fill_error);
            return false;
        }

        // The comment is optional and may be null.
        String comment = getValue(R.id.comment);
        _Application application = (_Application)view.getContext().getApplicationContext();

        // The organization is looked up once from the first basket item's product and then reused
        // for later orders and for the finish screen.
        if (null == deliveryOrganization) {
            deliveryOrganization = DbDeliveryOrganizationsHelper.get(application.getDbHelper().getReadableDatabase(), basket.basketItems.get(0).getProduct().organization_id);
        }
        // Проверка на минимальную сумму заказа
        if (null != deliveryOrganization) {
            // When no organization is found the minimum check is skipped. Example: a sum of 450
            // with min_order_price 500 shows the limit error with 500 formatted in the basket
            // currency.
            if (basket.getSum() < deliveryOrganization.min_order_price) {
                showErrorToast(application.getString(R.string.oder_cart_limit_error, TextFormatter.getPriceString(application, deliveryOrganization.min_order_price, basket.currency)), true);
                return false;
            }
        }

        // Пошла отправка из метода
        sendOrder(view, basket, name, phone, address, comment);

        return true;
    }

    /* default */ void sendOrder(final View view, final Basket basket, final String name, final String phone, final String address, final String comment)
    {
        // The progress bar may be missing from the layout; every use checks for null.
        final ProgressBar progressBar = (ProgressBar)getRootView().findViewById(R.id.progress);

        final _Application application = (_Application)view.getContext().getApplicationContext();
        application.getAsyncTaskExecutor().execute(new AsyncTask<Object, Object, Order>()
        {
            // These fields are written in doInBackground and read in onPostExecute; AsyncTask
            // makes those background writes visible on the UI thread.
            String errorText = null;
            HttpClient.Result lastResult;
            boolean bSuccess = false;

            @Override
            protected void onPreExecute()
            {
                if (null != progressBar) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // Sync is paused while sending; onPostExecute sets it back to true on failure, and
                // on success the basket is reset instead.
                basket.needSyncWithServer = false;
            }



            // Returns true for an error and leaves the best text found in errorText. Order of
            // sources: the HTTP error message, then the first entry of message.order, then
            // response.message in string form, and otherwise the text already in errorText.
            private boolean isErrorResponse(HttpClient.Result httpResult, Object response)
            {
                // Для начала соберем json объект
                JSONObject jsonObject;
                // В зависимости от того, в каком типе нам пришли данные
                if (response == null) {
                    // A null response counts as an error without changing errorText.
                    return true;
                } else if (response instanceof JSONObject) {
                    jsonObject = (JSONObject)response;
                } else {
                    try {
                        jsonObject = new JSONObject(response.toString());
                    } catch (Throwable ex) {
                        // A body that is not JSON is treated as an error and its raw text becomes
                        // the message.
                        errorText = response.toString();
                        return true;
                    }
                }

                // Ищем стандартный блок ответа со статусом
                JSONObject _response = jsonObject.optJSONObject("response");
                if (null != _response) {
                    int status = _response.optInt("status", 0);
                    ErrorParser.Result errorResult = null != httpResult ? httpResult.errorResult : null;
                    // Если статус не пришел, берем его из разобранной ошибки
                    if (status == 0 && null != errorResult) {
                        status = errorResult.status;
                    }
                    // The range is inclusive, so 300 also counts as success.
                    if (status >= 200 && status <= 300) {
                        return false;
                    }
                    if (null != errorResult) {
                        String _message = errorResult.getMessageText();
                        if (null != _message) {
                            if (_message.length() != 0) {
                                errorText = _message;
                                return true;
                            }
                        }
                    }

                    // Ищем текст ошибки заказа в блоке message
                    JSONObject object = _response.optJSONObject("message");
                    if (null != object) {
                        JSONArray jsonArray = object.optJSONArray("order");
                        if (null != jsonArray) {
                            if (jsonArray.length() > 0) {
                                String message = jsonArray.optString(0);
                                if (null != message) {
                                    if (message.length() != 0) {
                                        errorText = message;
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    // optString also turns an object value into its JSON text; with no message
                    // key, the errorText already set stays.
                    errorText = _response.optString("message", errorText);
                    return true;
                }
                // Ответ без блока response считаем успешным при наличии device_id
                if (null != jsonObject.optString("device_id", null)) {
                    // Успешно
                    return false;
                }
                return true;
            }

            // Records lastResult for onPostExecute; a null result is a failure that leaves
            // lastResult unchanged.
            private boolean isSuccessResult(HttpClient.Result httpResult)
            {
                if (null == httpResult) {
                    return false;
                }

                lastResult = httpResult;

                // Берем разобранные данные, а если их нет - сырой ответ
                Object response = null != httpResult.parseData ? httpResult.parseData : httpResult.httpResultData;
                // Пробуем разобрать ошибку
                if (null != response) {
                    // The raw text is kept first so that error paths without a better message
                    // still show something.
                    errorText = response.toString();
                    if (isErrorResponse(httpResult, response)) {
                        return false;
                    }
                }

                // errorText is cleared before the rc check, so a nonzero rc fails with no text and
                // onPostExecute shows the default message.
                errorText = null;
                return 0 == httpResult.rc;
            }

            @Override
            protected Order doInBackground(Object... arg0)
            {
                // Отправляем корзину на сервер

                HttpClient.Result result = MarketApi.postBasket(basket);
                // The order is posted only after the server accepts the basket.
                if (isSuccessResult(result)) {

                    // basketId stays empty when there is no parsed body and becomes null when the
                    // body has no id.
                    JSONObject body = (JSONObject)result.parseData;
                    String basketId = "";
                    if (null != body) {
                        basketId = body.optString("id", null);
                    }

                    // Создаем ордер
                    result = MarketApi.postOrder(name, phone, address, comment);
                    Object obj = null != result ? result.parseData : null;
                    // Success means parseData was parsed into an Order; any other result is a
                    // failed creation.
                    if (null != obj && obj instanceof Order) {
                        Order answer = (Order)result.parseData;
                        // The order is saved with its basket locally before the success event is
                        // sent.
                        DbBasketHelper.insertOrder(application.getDbHelper().getWritableDatabase(), answer, basket);
                        TrackerEventHelper.sendEventStatistics(new TrackerEvent(
                                TrackerHelper.getTracker(view),
                                "event", "delivery-org-order-create", null, null, TrackerEventHelper.appendLabelParameter(
                                TrackerEventHelper.makeLabelParameter("entity_id", String.valueOf(basket.basketItems.get(0).getProduct().organization_id)),
                                TrackerEventHelper.makeLabelParameter("delivery_cart_id", basketId)
                        ), answer.cms_order_id));

                        bSuccess = true;
                        return answer;
                    } else {
                        // Заказ не создан: отправляем статистику и берем текст ошибки
                        TrackerEventHelper.sendEventStatistics(new TrackerEvent(
                                TrackerHelper.getTracker(view),
                                "event", "delivery-org-order-create-failed", null, null, TrackerEventHelper.appendLabelParameter(
                                TrackerEventHelper.makeLabelParameter("entity_id", String.valueOf(basket.basketItems.get(0).getProduct().organization_id)),
                                TrackerEventHelper.makeLabelParameter("delivery_cart_id", basketId)
                        ), 0L));
                        // An unsuccessful result keeps the errorText from isSuccessResult; a
                        // result with rc 0 and no error found takes its text from getErrorText,
                        // and both paths return null.
                        if (!isSuccessResult(result)) {
                            return null;
                        }
                        errorText = getErrorText(result);
                    }
                }

                return null;
            }

            // Prefers the parsed error message and falls back to the raw HTTP body; a null result
            // gives null.
            private String getErrorText(HttpClient.Result result)
            {
                String _errorText = null;

                if (null != result) {
                    ErrorParser.Result errorResult = result.errorResult;
                    if (null != errorResult) {
                        _errorText = errorResult.getMessageText();
                    }
                    if (null == _errorText || 0 == _errorText.length()) {
                        _errorText = result.httpResultData;
                    }
                }

                return _errorText;
            }

            @Override
            protected void onPostExecute(final Order answer)
            {
                if (null != progressBar) {
                    progressBar.setVisibility(View.GONE);
                }

                // The button is re-enabled on every outcome, including authorization errors.
                view.setEnabled(true);
                final MainActivity activity = (MainActivity)getActivity();
                if (!bSuccess) {
                    if (null != basket) {
                        basket.needSyncWithServer = true;
                    }

                    if (null != lastResult) {
                        boolean bResult = UserAuthorizationHelper.isAuthorizationError(lastResult);
                        if (bResult) {
                            // When the authorization helper takes over the error, no dialog is
                            // shown and the form is not left.
                            bResult = UserAuthorizationHelper.processAuthorizationError(null, lastResult, getActivity());
                            if (bResult) {
                                return;
                            }
                        }
                    }

                    if (null != activity) {
                        // A missing or empty error text is replaced by the generic send error
                        // string.
                        if (null == errorText || 0 == errorText.length()) {
                            errorText = GlobalContext.getApplication().getString(R.string.oder_sent_error);
                        }
                        String debugText = null != lastResult ? lastResult.httpResultData : null;
                        if (null != debugText) {
                            if (debugText.length() != 0) {
                                // When the raw response is non-empty it is shown with a copy
                                // button; either dialog then calls exit with isSuccess false, so
                                // the back stack is popped but no finish screen opens.
                                activity.showErrorDialogWithCopyButton(errorText, debugText, 1, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        exit(answer, activity, false);
                                    }
                                });
                                return;
                            }
                        }

                        showErrorDialog(errorText, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                exit(answer, activity, false);
                            }
                        });
                    }
                    return;
                } else {
                    // The basket is emptied only after the order was created and stored.
                    basket.reset();
                }

                // The basket is already reset here, so a missing activity only skips navigation.
                if (null == activity) {
                    return;
                }

                activity.hideOrderSum(false);
                exit(answer, activity, true);
            }

            // Finds the organization or basket screen by tag to decide how far to unwind the back
            // stack; a finish screen is built only for a non-null answer with isSuccess.
            void exit(Order answer, MainActivity activity, boolean isSuccess)
            {

                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                DeliveryOrganizationFragment f = (DeliveryOrganizationFragment)fragmentManager.findFragmentByTag("DeliveryOrganizationFragment");

                OrderFinishFragment orderFinishFragment = null;
                if (null != answer && isSuccess) {
                    orderFinishFragment = new OrderFinishFragment();
                    orderFinishFragment.setData(answer, deliveryOrganization);
                }


                if (null == f) {
                    DeliveryBasketFragment fe = (DeliveryBasketFragment)fragmentManager.findFragmentByTag("DeliveryBasketFragment");
                    // Снимаем back stack до корзины включительно, а потом добавляем фрагмент
                    if (null != fe) {
                        try {
                            // POP_BACK_STACK_INCLUSIVE also removes the basket entry itself;
                            // errors from the pop are ignored so the finish screen still opens.
                            fragmentManager.popBackStackImmediate("DeliveryBasketFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } catch (Throwable ex) {
                        }
                        if (null != orderFinishFragment) {
                            activity.openDetailFragment(orderFinishFragment, OrderFinishFragment.NAME);
                        }
                    } else if (null != orderFinishFragment) {
                        activity.openDetailFragment(orderFinishFragment, OrderFinishFragment.NAME);
                    }
                } else {
                    try {
                        // Flag 0 pops the entries above the organization screen but keeps that
                        // screen, and the finish screen opens on top of it.
                        fragmentManager.popBackStackImmediate("DeliveryOrganizationFragment", 0);
                    } catch (Throwable ex) {
                    }
                    if (null != orderFinishFragment)
                        activity.openDetailFragment(orderFinishFragment, OrderFinishFragment.NAME);
                }
            }
        });
    }

}
