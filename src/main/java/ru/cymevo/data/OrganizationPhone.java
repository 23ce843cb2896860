/*
 * Pairs a phone number with its description, prints the two joined by '#', and builds arrays from
 * flat string arrays of number and description pairs.
 */
package ru.cymevo.data;

/**
 * Phone number with its description.
 */
public class OrganizationPhone {

    public String phone;

    public String description;

    public OrganizationPhone() {
    }

    /**
     * Stores the whole string in phone without splitting it, so description stays null.
     */
    public OrganizationPhone(String numberAndDescriptionString) {
        this.phone = numberAndDescriptionString;
    }

    public OrganizationPhone(String number, String description) {
        this.phone = number;
        this.description = description;
    }

    @Override
    public String toString() {
        // A null field prints as "null", e.g. "123#null".
        return this.phone + "#" + this.description;
    }

    /**
     * source must hold number and description entries in alternating order with an even count;
     * e.g. {"1", "a", "2", "b"} gives two phones with k running 0 and 1.
     */
    public static OrganizationPhone[] makeArrayFromStringArray(String[] source) {
        OrganizationPhone[] result = new OrganizationPhone[source.length / 2];
        for (int i = 0, k = 0; i < source.length; i += 2, k++) {
            result[k] = new OrganizationPhone(source[i], source[i + 1]);
        }
        return result;
    }
}
