/*
 * Integer codes for entity types, plus a lookup from a code to its HTTP name in which the code
 * indexes the name array directly.
 */
package ru.cymevo.data;

public class EntityType {
    public static final int Undefined = -1;

    public static final int Organizations = 0;
    public static final int Events = 1;
    public static final int Actions = 2;
    public static final int News = 3;
    public static final int OrganizationRatings = 4;
    public static final int Buttons = 5;
    public static final int Categories = 6;
    public static final int OrganizationBgColors = 7;
    public static final int Options = 8;
    public static final int Ratings = 9;
    public static final int BackgroundColors = 10;
    public static final int CategoryOrganization = 11;
    public static final int About = 12;
    public static final int Post = 13;
    public static final int Comment = 14;
    public static final int Tag = 15;
    public static final int DeliveryOrganization = 16;
    public static final int ProductCategory = 17;
    public static final int Product = 18;
    public static final int Kitchen = 19;
    public static final int BasketItem = 20;
    public static final int Basket = 21;
    public static final int Order = 22;
    public static final int Currency = 23;
	public static final int Action = 24;
	public static final int Event = 25;
	public static final int New = 26;
	public static final int Organization = 27;
    
    /**
     * Order matters: each name sits at the index equal to its constant, from Organizations (0)
     * "organizations" to DeliveryOrganization (16) "delivery_organizations"; codes from 17 upward
     * have no entry.
     */
    private static String[] m_entityHttpNames = new String[]{
    	"organizations",
    	"events",
    	"actions",
    	"news",
    	"organization_ratings",
    	"buttons",
    	"categories",
    	"organization_bg_colors",
    	"options",
    	"ratings",
    	"background-colors",
    	"category-organization",
    	"about",
    	"applications_posts",
    	"comments",
    	"application-post-tags",
    	"delivery_organizations",
    };

    public static String entityType2entityHttpName(Integer entityType) {
        return entityType2entityHttpName(entityType,m_entityHttpNames);
    }
    /**
     * Null gives ""; a code at or past the array length, such as Product (18), throws
     * RuntimeException, while Undefined (-1) passes that check and fails with
     * ArrayIndexOutOfBoundsException on the lookup. For example, 2 returns "actions".
     */
    public static String entityType2entityHttpName(Integer entityType,String[] entityTypeNames) {
        if(null == entityType) {
            return "";
        }
        if(entityTypeNames.length <= entityType) { // тип отсутствует в списке имён
            throw new RuntimeException("Unknown entity type");
        }
        return entityTypeNames[entityType];
    }
}
