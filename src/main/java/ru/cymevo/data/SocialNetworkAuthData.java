/*
 * Keeps a user's login data for a social network and writes it by hand through Externalizable, in
 * a fixed field order that readExternal must follow. The last two fields are read inside try
 * blocks, so a stream that ends before them leaves them null. After reading, first and last names
 * are split out of socialNetworkUserName. The user id can also be set and read as a decimal
 * string.
 */
package ru.cymevo.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SocialNetworkAuthData implements Externalizable {

    static final long serialVersionUID = 2110747097L;

    public String getSocialNetworkUserIdAsString() {
        // A zero id reads back as an empty string, so 0 and unset look the same.
        return 0L == socialNetworkUserId ? "" :  String.valueOf(socialNetworkUserId);
    }

    /**
     * Null or empty input stores 0; a leading '+' is dropped before parsing in base 10, and text
     * that does not parse also stores 0; e.g. "+123" gives 123 and "abc" gives 0.
     */
    public void setSocialNetworkUserIdAsString(String socialNetworkUserIdString) {
        if((null == socialNetworkUserIdString) || (true == socialNetworkUserIdString.isEmpty())) {
            socialNetworkUserId = 0L;
        } else {
            if('+' == socialNetworkUserIdString.charAt(0)) {
                socialNetworkUserIdString = socialNetworkUserIdString.substring(1);
            }
            long valueAsLong;
            try {
                valueAsLong = Long.parseLong(socialNetworkUserIdString, 10);
            } catch (NumberFormatException e) {
                valueAsLong = 0L;
            }
            socialNetworkUserId = valueAsLong;
        }
    }

    //region members
    public String userId;
    public String baseUserId;
    public long shardIndex;
    public String apiAccessToken;
    public int socialNetworkId;
    public String socialNetworkAccessToken;
    public long socialNetworkUserId;
    /**
     * firstName and lastName are transient and never written by writeExternal; readExternal
     * rebuilds them from socialNetworkUserName.
     */
    public transient String firstName;
    public transient String lastName;
    public long upadatedAt;
    /** Полное имя с выводом на экран */
    public String socialNetworkUserName;
    public String userpicUrl;
    //endregion

    public SocialNetworkAuthData() {
        super();
        // Stamps upadatedAt with the current time in milliseconds; readExternal overwrites it with
        // the stored value.
        upadatedAt = System.currentTimeMillis();
        firstName = null;
        lastName = null;
    }

    public SocialNetworkAuthData(int socialNetworkId) {
        this();
        this.socialNetworkId = socialNetworkId;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order of these writes must match readExternal exactly, and new fields must go after
        // baseUserId to keep the tolerant reads below working.
        out.writeObject(userId);
        out.writeLong(shardIndex);
        out.writeObject(apiAccessToken);
        out.writeInt(socialNetworkId);
        out.writeObject(socialNetworkAccessToken);
        out.writeLong(socialNetworkUserId);
        out.writeObject(userpicUrl);
        out.writeLong(upadatedAt);
        out.writeObject(socialNetworkUserName);
        out.writeObject(baseUserId);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        userId = (String)(in.readObject());
        shardIndex = in.readLong();
        apiAccessToken = (String)(in.readObject());
        socialNetworkId = in.readInt();
        socialNetworkAccessToken = (String)(in.readObject());
        socialNetworkUserId = in.readLong();
        userpicUrl = (String)(in.readObject());
        upadatedAt = in.readLong();
        // Catching Throwable lets a stream that ends before this field load, leaving the field
        // null.
        try {
            socialNetworkUserName = (String)(in.readObject());
        } catch (Throwable ignored) {
            socialNetworkUserName = null;
        }
        try {
            baseUserId = (String)(in.readObject());
        } catch (Throwable ignored) {
            baseUserId = null;
        }
        //First name and last name
        if(  (null != socialNetworkUserName)
                && (!socialNetworkUserName.isEmpty()) ) {
            // Splits on single whitespace characters, so "Ann  Lee" with two spaces gives an empty
            // second part and an empty lastName.
            final String[] parts = socialNetworkUserName.split("[\\s]");
            // Fills a name only when it is still null or empty; after the no-argument constructor
            // both are null, so a one-word name sets firstName and leaves lastName null.
            if( ( (firstName == null)
                    || (true == firstName.isEmpty()) )
                    && (1 <= parts.length)//Parse
                    ) {//No data
                firstName = parts[0];
            }
            if( ( (lastName == null)
                    || (true == lastName.isEmpty()) )
                    && (2 <= parts.length)//Parse
                    ) {//No data
                lastName = parts[1];
            }
        }
    }
}
