/*
 * Callback that receives loaded data, its organizations and a generateUnavailableOnBase flag.
 */
package ru.cymevo.fragment;

import java.util.ArrayList;

import ru.cymevo.data.Organization;

interface ILoadOrganization {

    void onLoad(ArrayList<?> data, ArrayList<Organization> organization, boolean generateUnavailableOnBase);

}
