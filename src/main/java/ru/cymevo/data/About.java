/*
 * Entity of type About carrying project text, a contact phone and a list of owners with name,
 * description and picture link.
 */
package ru.cymevo.data;

import java.util.ArrayList;

public class About extends Entity {
    public static final class Owner {
        public String name;
        public String desc;
        public String pic_link;
    }

    public String about_project;
    public String phone;
    public ArrayList<Owner> owners;

    public About() {
        super(EntityType.About);
    }
}
