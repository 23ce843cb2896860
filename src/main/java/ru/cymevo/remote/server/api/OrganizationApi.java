/*
 * Submits a new organization with contact data, location, phones, categories and images as one
 * multipart POST, using the user's credentials, and parses the reply as a JSON object.
 * postOrganizationRequest collects the plain fields in a list, the two helpers append indexed
 * array entries to the same list, and only then is it turned into the array the request body
 * takes.
 */
package ru.cymevo.remote.server.api;

import java.util.ArrayList;

import ru.cymevo.data.OrganizationRequest;
import ru.cymevo.network.FileRequestBody;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.JsonObjectParser;
import ru.beldelix.NameValueItem;

/**
 * Class working with MyCity server's REST org-request.
 */
public class OrganizationApi {
    public static HttpClient.Result postOrganizationRequest(OrganizationRequest organizationRequest, String userName, String password){
        ArrayList<NameValueItem> items = new ArrayList<>();

        // A null email is replaced by a fixed placeholder address, so the field is always present.
        if(organizationRequest.email != null)
            items.add(new NameValueItem("email", organizationRequest.email));
        else
            items.add(new NameValueItem("email", "nomail@mail.com"));
        items.add(new NameValueItem("title", organizationRequest.name));
        items.add(new NameValueItem("lat", organizationRequest.latitude));
        items.add(new NameValueItem("lon", organizationRequest.longitude));
        items.add(new NameValueItem("platform_name", "Android"));
        items.add(new NameValueItem("address", organizationRequest.address));
        items.add(new NameValueItem("site", organizationRequest.site));

        addPhones(organizationRequest, items);
        addCategories(organizationRequest, items);

        HttpClient.RequestBody fileRequestBody = new FileRequestBody("POST",
                items.toArray(new NameValueItem[items.size()]),
                organizationRequest.images,
                userName, password);

        return HttpClient.execute("http://api.cityservice.example/api/v1_01/organizations", fileRequestBody, new JsonObjectParser());
    }

    /**
     * Category keys start at 1 (categories[1], categories[2], …), unlike the phone keys; a null
     * categories array throws NullPointerException.
     */
    static void addCategories(OrganizationRequest organizationRequest, ArrayList<NameValueItem> items) {
        for(int i=0; i<organizationRequest.categories.length; i++)
            items.add(new NameValueItem("categories[" + Integer.toString(i+1) + "]", Long.toString(organizationRequest.categories[i])));
    }

    /**
     * Phone keys start at 0, as phones[0][phone], phones[1][phone]; a null phones array throws
     * NullPointerException.
     */
    static void addPhones(OrganizationRequest organizationRequest, ArrayList<NameValueItem> items) {
        for(int i=0; i<organizationRequest.phones.length; i++)
            items.add(new NameValueItem("phones[" + Integer.toString(i) + "][phone]", organizationRequest.phones[i]));
    }
}
