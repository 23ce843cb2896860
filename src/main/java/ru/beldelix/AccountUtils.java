package ru.beldelix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

/**
 * The device's accounts.
 */
public class AccountUtils {
    /**
     * The e-mail of the first device account named by one, or null when there is none.
     */
    public static String getEmail(Context context) {
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return null;
    }
}
