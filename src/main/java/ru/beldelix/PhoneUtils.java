/*
 * Cleans up a phone string and starts a direct call to it.
 */
package ru.beldelix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PhoneUtils {
    public static String preparePhone(String srcPhone) {
        String phone = srcPhone;
        if (null == srcPhone)
            return null;
        // Inside the character class "|" is literal, so digits, "+" and "|" survive. For example
        // "+7 (916) 12|3" becomes "+791612|3".
        phone = phone.replaceAll("[^0-9|\\+]", "");
        return phone;
    }
    /**
     * Returns false for null or empty input or when startActivity fails. A SecurityException, such
     * as a missing call permission, is swallowed without logging.
     */
    public static boolean makeCall(Context context, String srcPhone) {
        if(null ==  srcPhone) return false;
        if (0 == srcPhone.length()) return false;
        try {
            String phone = preparePhone(srcPhone);
            context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
            return true;
        } catch (SecurityException e) {
        } catch (Throwable e) {
            System.err.print(e);
        }
        return false;
    }
}
