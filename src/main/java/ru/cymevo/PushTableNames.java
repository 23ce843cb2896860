/*
 * Shared string constants for table names and name prefixes. As fields of an interface they are
 * implicitly public, static and final, so any class can read them through the interface name
 * without implementing it.
 */
package ru.cymevo;

/**
 * Названия таблиц, которые используются в пушах как параметры
 */
public interface PushTableNames {
    static public final String NEWS = "news";
    static public final String EVENTS_TABLE = "event";
    static public final String ORGANIZATIONS_TABLE = "organization";
    static public final String DELIVERY_ORGANIZATIONS_TABLE = "delivery_organization";
    static public final String DELIVERY_TABLE = "delivery";
    static public final String POSTS_TABLE = "application_post";
    static public final String COMMENTS_TABLE = "comment";
    static public final String CATEGORY = "category";
    static public final String ACTION_PREFIX = "action";
    static public final String PROMOTION_PREFIX = "promotion";
}
