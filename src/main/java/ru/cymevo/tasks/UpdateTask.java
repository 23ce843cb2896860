package ru.cymevo.tasks;

import java.util.Collections;

import ru.cymevo._Application;
import ru.cymevo.data.Organization;
import ru.cymevo.database.DbOrganizationsHelper;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.OrganizationParser;

/**
 * Brings single items from the server into the local database. Runs on a background thread.
 */
public class UpdateTask {

    /**
     * Loads the organization, stores it and returns it; null when it could not be loaded or
     * stored.
     */
    public static Organization loadOrganization(_Application application, long id) {
        try {
            final HttpClient.Result result = HttpClient.execute("http://api.service.example/api/v1_01/organizations/" + id,
                    20000, true, new OrganizationParser());
            if (0 != result.rc || null == result.parseData) {
                return null;
            }
            final Organization organization = (Organization) result.parseData;
            DbOrganizationsHelper.insert(application.getDbHelper().getWritableDatabase(), true, Collections.singletonList(organization));
            return organization;
        } catch (Throwable e) {
            return null;
        }
    }
}
