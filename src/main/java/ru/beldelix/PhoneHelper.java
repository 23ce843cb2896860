/*
 * Reads the device's own line number and SIM country code, and normalizes phone strings to digits.
 */
package ru.beldelix;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class PhoneHelper {
    /**
     * Returns the line number only when it is non-null and shorter than 20 characters. Any
     * exception, such as a SecurityException without phone permission, is logged and gives null.
     */
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String line1Number = mTelephonyMgr.getLine1Number();
            if (null != line1Number && line1Number.length() < 20)
                return line1Number;
        } catch (Throwable ignore) {
            System.err.print(ignore);
        }
        return null;
    }

    /**
     * Codes of three characters or fewer pass, including an empty string. Exceptions are swallowed
     * silently and give null.
     */
    public static String getSimCountryIso(Context context) {
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountryIso = mTelephonyMgr.getSimCountryIso();
            if (null != simCountryIso && simCountryIso.length() < 4)
                return simCountryIso;
        } catch (Throwable ignore) {

        }
        return null;
    }

    /**
     * The 89-to-7 swap checks the raw input's length, so "89161234567" becomes "79161234567" while
     * "8 916 123 45 67" is left unchanged. The result then keeps only characters for which
     * Character.isDigit is true.
     */
    public static String preparePhoneNumber(String preparedPhoneNumber, boolean replace89on7,
                                            boolean isRemovePlus) {
        if (null == preparedPhoneNumber) return null;

        final int numlen = preparedPhoneNumber.length();
        // An empty string is returned unchanged.
        if (0 == numlen) return preparedPhoneNumber;

        if (replace89on7) {
            if (11 == numlen && preparedPhoneNumber.startsWith("89"))
                preparedPhoneNumber = "7" + preparedPhoneNumber.substring(1);
        }
        if(isRemovePlus) {
            if ('+' == preparedPhoneNumber.charAt(0)) {
                preparedPhoneNumber = preparedPhoneNumber.substring(1);
            }
        }

        final int len = preparedPhoneNumber.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            final char c = preparedPhoneNumber.charAt(i);
            if (Character.isDigit(c))
                sb.append(c);
        }
        return sb.toString();
    }
}
