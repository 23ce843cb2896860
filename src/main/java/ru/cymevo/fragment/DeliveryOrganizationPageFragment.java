/*
 * Base for the tab pages of a delivery organization screen; setData stores the organization,
 * owning fragment and title and returns this for chaining.
 */
package ru.cymevo.fragment;

import ru.cymevo.data.DeliveryOrganization;

public class DeliveryOrganizationPageFragment extends PageFragment {
    protected String title;
    protected DeliveryOrganization deliveryOrganization;
    protected DeliveryOrganizationFragment baseFragment;

    public DeliveryOrganizationPageFragment setData(DeliveryOrganization deliveryOrganization, DeliveryOrganizationFragment baseFragment,String title){
        this.deliveryOrganization = deliveryOrganization;
        this.title = title;
        this.baseFragment = baseFragment;
        return this;
    }

    public String getTitle(){
        return title;
    }

    /**
     * Needs baseFragment from setData, or this call fails.
     */
    void makePhoneCall(String phone, boolean confirm){
        baseFragment.makePhoneCall(phone,confirm);
    }
}
