/*
 * Helpers around the user's authorization, which is held as one shared SocialNetworkAuthData in
 * GlobalContext. The reset and logout methods clear tokens on that record, and isAuthorized
 * decides whether the record counts as a live session. The commit methods make a new record the
 * shared one, persist it to the database and shared preferences, then start push registration.
 * HTTP failures go through processAuthorizationError, which logs out on 401/403 and then shows an
 * error dialog built from the response JSON or the exception message, hiding logins the user
 * cancelled. The doAction methods either call the listener at once or route the user to an
 * authorization screen or controller.
 */
package ru.cymevo.utils;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cymevo.Config;
import ru.cymevo.DialogHelper;
import ru.cymevo.R;
import ru.cymevo._AppCompatActivity;
import ru.cymevo._Application;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.database.DbUserAuthorizationHelper;
import ru.cymevo.fragment.BaseFragment;
import ru.cymevo.fragment.UserAuthorizationFragment;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.ErrorParser;
import ru.cymevo.remote.server.api.push.PushApplicationApi;
import ru.beldelix.Clipboard;

public class UserAuthorizationHelper {
    static final boolean checkAuthorized  = true;

    /**
     * Обнуляем только авторизацию API.
     */
    public static void resetApiAuthorization() {
        // The user id, network id and social-network token are kept, so afterwards isAuthorized
        // returns false while the chosen network is still there for
        // doActionWithRestoreAuthorization to reuse.
        SocialNetworkAuthData data=GlobalContext.getSocialNetAuthData();
        if(null!=data) {
            data.apiAccessToken=null;
        }
    }

    /**
     * Обнуляем авторизацию в соцсети.
     */
    public static void resetSocialNetworkAuthorization() {
        // Does nothing when no auth data is held. The API token and the network id are left as
        // they are.
        SocialNetworkAuthData data=GlobalContext.getSocialNetAuthData();
        if(null!=data) {
            data.socialNetworkAccessToken=null;
        }
    }

    /**
     * Both tokens are cleared on the shared record before the social network controller logs out.
     * The record itself, with its user id and network id, is kept, and nothing here writes to the
     * database or preferences.
     */
    public static void logout(FragmentActivity hostActivity) {
        resetApiAuthorization();
        resetSocialNetworkAuthorization();
        new SocialNetworkController(hostActivity).logout();
    }

    /**
     * Same handling with no extra JSON to attach to the copyable error text.
     */
    public static boolean processAuthorizationError(Throwable e, HttpClient.Result result, FragmentActivity hostActivity) {
        return processAuthorizationError(e, result, null, hostActivity);
    }

    /**
     * A null result, such as a failure before any response arrived, is not an authorization error.
     * Only HTTP 401 and 403 count.
     */
    public static boolean isAuthorizationError(HttpClient.Result result) {
        return null==result?false:(403==result.httpResultCode || 401==result.httpResultCode);
    }

    /**
     * Logout on 401/403 happens even without an activity. The method returns true whenever
     * hostActivity is non-null, whether or not a dialog is finally shown, and false otherwise.
     */
    public static boolean processAuthorizationError(Throwable e, HttpClient.Result result, JSONObject data, FragmentActivity hostActivity) {
        if(isAuthorizationError(result)) {
            // 401/403 – токен не верный, выполняем logout
            logout(hostActivity);
        }
        if(null!=hostActivity) {
            JSONObject jsonResult=null;
            if(null!=result && null!=result.httpResultData) {
                try {
                    jsonResult=new JSONObject(result.httpResultData);
                } catch (JSONException error) {
                    // A body that is not valid JSON reaches the dialog with a null jsonResult.
                    // showHttpErrorDialog then fails to parse it again and falls back to the
                    // exception message, or to the generic text when there is no exception.
                    showHttpErrorDialog(e, result, hostActivity, jsonResult);
                    return true;
                }
                // Caller data is added under the key "data" so it ends up in the copyable error
                // text. If adding it fails, the dialog is still shown without it.
                if(null!=data) {
                    try {
                        jsonResult.put("data", data);
                    } catch (JSONException ignored) {
                    }
                }
            }
            // jsonResult is still null here when there was no result or no body.
            showHttpErrorDialog(e, result, hostActivity, jsonResult);
            return true;
        }
        return false;
    }

    /**
     * No dialog can be shown on a missing or finishing activity, so the method returns. App
     * activities use their own implementation, and only other activities get the generic
     * DialogHelper dialog built below.
     */
    private static void showErrorDialogWithCopyButton(final FragmentActivity hostActivity, CharSequence text, final String errorText, float widthRatio, final DialogInterface.OnClickListener listener) {
        if (hostActivity == null)
            return;
        if (hostActivity.isFinishing())
            return;
        if (hostActivity instanceof _AppCompatActivity) {
            ((_AppCompatActivity) hostActivity).showErrorDialogWithCopyButton(text, errorText, widthRatio, listener);
            return;
        }

        // При нажатии второй кнопки копируем текст ошибки в буфер обмена
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the negative button copies the raw error text and shows a toast. That
                // button is offered only when errorText is non-empty. Every button press is still
                // forwarded to the caller's listener.
                if (which == DialogInterface.BUTTON_NEGATIVE && !TextUtils.isEmpty(errorText)) {
                    Clipboard.copyToClipboard(GlobalContext.getApplication(), errorText);
                    Toast.makeText(hostActivity, R.string.copy_error_text_message, Toast.LENGTH_SHORT).show();
                }
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        };

        // The copy button label is null when there is nothing to copy.
        DialogHelper.show(hostActivity, widthRatio, hostActivity.getText(R.string.app_name),
                text,
                R.drawable.ic_error_black_24dp,
                hostActivity.getText(R.string.ok),
                errorText == null || errorText.length() == 0 ? null : hostActivity.getText(R.string.a101),
                true, l);
    }

    /**
     * Picks the user-facing message in this order: the errorResult already on the result, then
     * ErrorParser run over the "response" object (or over the whole JSON when there is none), then
     * response.message. The whole JSON, indented by two spaces, is always the copyable error text.
     */
    private static void showHttpErrorDialog(Throwable e, HttpClient.Result result, FragmentActivity hostActivity, JSONObject jsonResult) {
        if (jsonResult == null && result != null && result.httpResultData != null) {
            try {
                jsonResult = new JSONObject(result.httpResultData);
            } catch (JSONException ignore) {
            }
        }
        if (jsonResult != null) {
            String text = null;
            ErrorParser.Result errorResult = null != result ? result.errorResult : null;
            if (null != errorResult) text = errorResult.getMessageText();
            if (TextUtils.isEmpty(text)) {
                try {
                    ErrorParser errorParser = new ErrorParser();
                    JSONObject response = jsonResult.optJSONObject("response");
                    if (response == null) {
                        response = jsonResult;
                    }
                    // The parser reads a stream, so the JSON is serialised back to UTF-8 bytes.
                    // Any failure is ignored so the next fallback can still supply a message.
                    errorResult = (ErrorParser.Result) errorParser.parse(new ByteArrayInputStream(response.toString().getBytes(Charset.forName("UTF-8"))));
                    if (null != errorResult) text = errorResult.getMessageText();
                } catch (Throwable ignore) {
                }
            }
            if (TextUtils.isEmpty(text)) {
                JSONObject response = jsonResult.optJSONObject("response");
                if (response != null) {
                    text = response.optString("message");
                }
            }

            String errorText;
            try {
                errorText = jsonResult.toString(2);
            } catch (Throwable ignore) {
                errorText = jsonResult.toString();
            }
            // If no message was found, the three-argument overload shows the JSON text itself as
            // the message.
            showErrorDialogWithCopyButton(hostActivity, text, errorText);

        } else if(null!=e) {
            // Отмену авторизации пользователем распознаём по тексту ошибки и не показываем
            String errorText = e.getMessage();
            // Cancellation is recognised by type, or by message text for a RuntimeException, which
            // matches what makeAuthorizationException produces. Other exception types are shown
            // even when their text matches.
            if(!(e instanceof UserAuthorizationCancelException) && (!(e instanceof RuntimeException) || !isUserAuthorizationCancelError(errorText))) {
                showErrorDialogWithCopyButton(hostActivity, errorText, errorText);
            }
        } else {
            // Reached only when there is neither parseable response JSON nor an exception.
            DialogHelper.showError(hostActivity, "Unknown authorization error", null);
        }
    }

    /**
     * An empty message falls back to the error text, and if both are empty no dialog appears.
     * Texts longer than 100 characters on a non-tablet get a width ratio of 0.25 instead of 1.0.
     * For example, a 150-character message on a phone passes 0.25f.
     */
    private static void showErrorDialogWithCopyButton(final FragmentActivity hostActivity, String text, final String errorText) {
        if (text == null || text.length() <= 0)
            text = errorText;
        if (TextUtils.isEmpty(text))
            return;
        float widthRatio = text != null && text.length() > 100 && !((_Application) GlobalContext.getApplication()).isTablet() ? 0.25f : 1.0f;
        showErrorDialogWithCopyButton(hostActivity, text, errorText, widthRatio, null);
    }

    /**
      *   Определяет по тексту ошибки, что авторизация отменена пользователем
      */
    public static boolean isUserAuthorizationCancelError(String errorText) {
        // Matches two fixed substrings produced when a login is cancelled. Any other text, and
        // null, give false.
        return null!=errorText && (errorText.contains("VKError (Canceled)") || errorText.contains("\u041eK Login cancaled!"));
    }

    /**
     * Marks a login the user cancelled. showHttpErrorDialog does not display it.
     */
    public static class UserAuthorizationCancelException extends Exception {
        public UserAuthorizationCancelException() {
        }

        public UserAuthorizationCancelException(String e) {
            super(e);
        }
    }

    /**
     * Turns an error text into the exception type that showHttpErrorDialog filters. A cancel text
     * becomes UserAuthorizationCancelException and any other text becomes RuntimeException.
     */
    public static Exception makeAuthorizationException(String text) {
        if(isUserAuthorizationCancelError(text)) {
            return new UserAuthorizationCancelException(text);
        }
        return new RuntimeException(text);
    }

    public static boolean isAuthorized() {
        return isAuthorized(GlobalContext.getSocialNetAuthData());
    }

    /**
     * Authorized requires a non-empty user id, a non-empty API token that is not the "pending"
     * placeholder set by updatePhoneAuthorizationStatus, and a network other than UNDEFINED. So a
     * phone login awaiting confirmation is not authorized, and neither is a record after
     * resetApiAuthorization.
     */
    public static boolean isAuthorized(SocialNetworkAuthData authData) {
        return
            null!=authData
            && null!=authData.userId
            && true!=authData.userId.isEmpty()
            && null!=authData.apiAccessToken
            && true!=authData.apiAccessToken.isEmpty()
            && 0!=authData.apiAccessToken.compareTo("pending")
            && UserAuthorizationController.AuthorizationType.UNDEFINED!=authData.socialNetworkId
           ;
    }

    /**
     * When already authorized, the listener runs at once with the current data and a null second
     * argument. Otherwise an authorization fragment carrying the message and the listener opens,
     * with the calling fragment as its target.
     */
    public static void doActionWithUserPromptAuthorization(BaseFragment fragment, CharSequence message, UserAuthorizationController.AuthorizationCompleteListener authorizationCompleteListener) {
        // Проверяем какую информацию о текущей авторизации мы имеем
        if(true==isAuthorized()) {
            authorizationCompleteListener.onAuthorizationComplete(GlobalContext.getSocialNetAuthData(), null);
        }
        else {
            UserAuthorizationFragment fg=UserAuthorizationFragment.getInstance(message, authorizationCompleteListener);
            fg.setTargetFragment(fragment,0);
            fragment.openDetailFragment(fg, "UserAuthorizationFragment");
        }
    }

    public static void doActionWithRestoreAuthorization(FragmentActivity hostActivity, int requestCode, UserAuthorizationController.AuthorizationCompleteListener authorizationCompleteListener) {
        // Passes UserAuthorizationFragment.NAME as the message and list type 1.
        doActionWithRestoreAuthorization(hostActivity,  requestCode, UserAuthorizationFragment.NAME, 1, authorizationCompleteListener);
    }

    /**
     * A null activity returns without calling the listener. If the shared data names a network, a
     * controller with the given request code re-requests authorization for that network directly.
     * Otherwise the authorization screen opens over the topmost BaseFragment, and if there is none
     * the listener gets null data.
     */
    public static void doActionWithRestoreAuthorization(FragmentActivity hostActivity, int requestCode, String message, int listType, UserAuthorizationController.AuthorizationCompleteListener authorizationCompleteListener) {
        if(null==hostActivity) {
            return;
        }
        // Проверяем какую информацию о текущей авторизации мы имеем
        if(null!=GlobalContext.getSocialNetAuthData() && UserAuthorizationController.AuthorizationType.UNDEFINED!=GlobalContext.getSocialNetAuthData().socialNetworkId) {
            UserAuthorizationController userAuthorizationController=new UserAuthorizationController(hostActivity, requestCode);
            userAuthorizationController.requestAuthorization(GlobalContext.getSocialNetAuthData().socialNetworkId, authorizationCompleteListener);
        }
        else {
            FragmentManager fragmentManager=hostActivity.getSupportFragmentManager();
            BaseFragment fragment=getLastBaseFragment(fragmentManager);
            if(null!=fragment) {
                UserAuthorizationFragment fg=UserAuthorizationFragment.getInstance(fragment.getTitle(), message, listType, authorizationCompleteListener);
                fg.setTargetFragment(fragment,0);
                fragment.openDetailFragment(fg, "UserAuthorizationFragment");
            }
            else {
                authorizationCompleteListener.onAuthorizationComplete(null, null);
            }
        }
    }

    /**
     * This hex form is what commitUserAuthorization stores under the "sn_auth" preference.
     */
    public static String serializeAuthorizationDataToHexString(SocialNetworkAuthData authorizationData) {
        return SerializeHelper.serializeObjectToHexString(authorizationData);
    }

    /**
     * The cast expects a string produced by serializeAuthorizationDataToHexString.
     */
    public static SocialNetworkAuthData deserializeAuthorizationDataFromHexString(String authDataAsString) {
        return (SocialNetworkAuthData) SerializeHelper.deserializeObjectFromHexString(authDataAsString);
    }

    /**
     * Set phone authorization status and update information in database
     */
    public static void updatePhoneAuthorizationStatus(String phone) {
        // Acts only for a non-empty phone when the current record is a phone-number login. The
        // phone becomes both user ids and the API token becomes "pending", which keeps
        // isAuthorized false until a commit. The record is merged into the database but not
        // written to preferences.
        SocialNetworkAuthData authData=GlobalContext.getSocialNetAuthData();
        // Помечаем авторизацию как ожидающую подтверждения
        if (null != phone && !phone.isEmpty() && UserAuthorizationController.AuthorizationType.BY_PHONE_NUMBER == authData.socialNetworkId) {
            authData.upadatedAt=System.currentTimeMillis();
            authData.setSocialNetworkUserIdAsString(phone);
            authData.userId=phone;
            authData.apiAccessToken="pending";
            authData.socialNetworkAccessToken="none";
            DbUserAuthorizationHelper.merge(((_Application) GlobalContext.getApplication()).getDbHelper().getWritableDatabase(), authData);
        }
    }

    public static SocialNetworkAuthData commitPhoneAuthorization(String phone, String firstName, String lastName, String pushNotificationApiUserId, String pushNotificationAccessToken) {
        // A new record is built with 4 and a placeholder social token. The name joins first and
        // last with a space: "Ann" and "Lee" give "Ann Lee", a null last name gives "Ann", and a
        // null first name gives " Lee". The push service's user id and token become the API user
        // id and token.
        SocialNetworkAuthData authData=new SocialNetworkAuthData(4);
        authData.socialNetworkAccessToken="none";
        authData.setSocialNetworkUserIdAsString(phone);
        authData.socialNetworkUserName=new StringBuffer().append(null==firstName?"":firstName).append(null==lastName?"":" "+lastName).toString();
        authData.apiAccessToken=pushNotificationAccessToken;
        authData.userId=pushNotificationApiUserId;
        return commitUserAuthorization(authData);
    }

    /**
     * The record becomes the shared one before it is persisted. It is merged into the database,
     * then saved as hex to preferences so it survives a restart. Last, device registration is
     * started asynchronously on the app's executor with the current user and device ids.
     */
    public static SocialNetworkAuthData commitUserAuthorization(SocialNetworkAuthData authData) {
        GlobalContext.setSocialNetAuthData(authData);
        _Application app=((_Application) GlobalContext.getApplication());
        // Записали
        DbUserAuthorizationHelper.merge(app.getDbHelper().getWritableDatabase(), authData);
        // Сохраняем данные на случай перезапуска программы
        Config.putString(Config.getSharedPreferences(app), "sn_auth", serializeAuthorizationDataToHexString(authData));
        // Запускаем процедуру регистрации push токена
        PushApplicationApi.registerDeviceAsync(app.getAsyncTaskExecutor(), Config.getSharedPreferences(app), GlobalContext.getUserId(), GlobalContext.getDeviceId());
        return authData;
    }

    public static void refreshSocialNetworkAvatar(FragmentActivity hostActivity, int socialNetworkId, ICallback1<Void,String> refreshAvatarCallback) {
        // Only the three social-network login types are handled. Any other id returns without
        // calling the callback.
        if(UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_FB!=socialNetworkId && UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_VK!=socialNetworkId && UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_OK!=socialNetworkId) {
            return;
        }
        new SocialNetworkController(hostActivity).refreshAvatar(socialNetworkId,refreshAvatarCallback);
    }

    /**
     * Walks the list from the end and returns the last non-null BaseFragment. A null or empty
     * list, or one with no BaseFragment, gives null.
     */
    private static BaseFragment getLastBaseFragment(FragmentManager fragmentManager) {
        List<Fragment> fragmentList=fragmentManager.getFragments();
        Fragment fg;
        if(null!=fragmentList) {
            int N;
            if (0!=(N=fragmentList.size())) {
                for (int i=N-1; i>=0; i--) {
                    fg=fragmentList.get(i);
                    if(null!=fg && fg instanceof BaseFragment) {
                        return (BaseFragment) fg;
                    }
                }
            }
        }
        return null;
    }

}
