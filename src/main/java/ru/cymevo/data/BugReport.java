/*
 * Bug report payload that takes platform name, OS release and a device model string from Build at
 * construction, plus caller-supplied subject, body, entity reference and user id.
 */
package ru.cymevo.data;

import android.os.Build;

@SuppressWarnings("UnusedDeclaration")
public class BugReport {

    public BugReport(String subject, String body, Integer entityType, Long entityId, String userId) {
        this.platformName = "Android";
        this.platformVersion = Build.VERSION.RELEASE;
        // Brand falls back to manufacturer then "Unknown brand", model to device then "Unknown
        // device"; an empty BRAND with MANUFACTURER "X" and MODEL "Y" gives "X Y".
        this.deviceModel = makeToken(makeToken(Build.BRAND, Build.MANUFACTURER), "Unknown brand")
                + " "
                + makeToken(makeToken(Build.MODEL, Build.DEVICE), "Unknown device");
        this.subject = subject;
        this.body = body;
        this.entityType = entityType;
        this.entityId = entityId;
        this.userId = userId;
    }

    private static String makeToken(String primary, String alt) {
        return (null != primary && true != primary.isEmpty()) ? primary : alt;
    }

    public final String platformName;
    public final String platformVersion;
    public final String deviceModel;

    public String subject;
    public String body;

    public Integer entityType;
    public Long entityId;
    public String userId;
}
