/*
 * Collects the fields of an organization to submit and turns some of them into a JSON object.
 * toJSONObject writes only name, site, address, email and phones, while categories, coordinates
 * and images stay as fields.
 */
package ru.cymevo.data;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationRequest {
    public String name;
    public Long[] categories;
    public String[] phones;
    public String latitude;
    public String longitude;
    public String site;
    public String address;
    public File[] images;
    public String email;


    public OrganizationRequest() {
    }

    /**
     * The title argument becomes name and website becomes site.
     */
    public OrganizationRequest(String title, Long[] categories, String[] phones, String latitude, String longitude, String website, String address, File[] pictures, String email) {
        this.name = title;
        this.categories = categories;
        this.phones = phones;
        this.latitude = latitude;
        this.longitude = longitude;
        this.site = website;
        this.address = address;
        this.images = pictures;

        this.email = email;
    }

    public JSONObject toJSONObject(){
        try {
            JSONObject obj = new JSONObject();
            // org.json removes a key when it is put with a null value, so any unset text field is
            // left out of the object rather than written as null.
            obj.put("name", name);
            obj.put("site", site);
            obj.put("address", address);
            obj.put("email", email);
            // Arrays.asList wraps phones as a list, and the JSONArray built from it keeps the
            // numbers in array order.
            obj.put("phones", new JSONArray(Arrays.asList(phones)));

            return obj;
        } catch (JSONException e) {
            return null;
        }
    }
}
