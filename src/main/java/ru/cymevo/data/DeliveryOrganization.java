/*
 * Delivery organization entity holding contact, rating, delivery pricing, payment and kitchen
 * data, plus a work schedule queried through WorkScheduleHelper. The schedule is created in the
 * constructor, so a new object never has a null one, while the transient WorkingHoursData is
 * created on first use by the schedule queries.
 */
package ru.cymevo.data;

import android.content.Context;
import android.support.v4.util.Pair;

import java.util.ArrayList;

import ru.cymevo.R;
import ru.cymevo.utils.WorkScheduleHelper;

public class DeliveryOrganization extends Entity {
    public long organization_id;

    public String title;
    public String info;
    public String logo; // ссылка на логотип
    public String bg_image; // ссылка на фоновое изображение

    public int published; // 1/0
    public int promoted; // 1/0

    public int phones_count;
    public ArrayList<OrganizationPhone> phones;
    public String address;
    public String email;
    public String website;

    public int latitude;
    public int longitude;
    public int rating;
    public double votes_rating;
    public long  votes_count;
    public int delivery_time;
    public String work_time;
    public int position; // поле для сортировки

    public float delivery_price;
    public float min_order_price;

    public String currency_code;

    public ArrayList<String> payment_cards;
    public ArrayList<String> payment_methods;

    public ArrayList<Long> kitchen_ids;

    public boolean is_deleted;
    public boolean highlight;

    public Object tag;

    public transient ArrayList<Kitchen> kitchens;
    public transient ArrayList<ProductCategory> productCategories;

    public transient Currency currency;

    public WorkSchedule workSchedule;
    private transient WorkingHoursData whData;

    public DeliveryOrganization() {
    	super(EntityType.DeliveryOrganization);

    	this.workSchedule = new WorkSchedule();
    }

    /**
     * One WorkingHoursData per organization, created lazily and reused by isWorkingNow and
     * getNearestWhString.
     */
    private WorkingHoursData getWhData() {
        if(null == this.whData)
            this.whData = new WorkingHoursData();
        return this.whData;
    }

    public boolean isWorkingNow() {
        return WorkScheduleHelper.isWorkingNow(this.workSchedule,this.getWhData());
    }
    public boolean isWorkingHoursNotSet() {
    	return WorkScheduleHelper.isWorkingHoursNotSet(this.workSchedule);
    }
    /**
     * The Pair's first value is the Boolean green-or-not flag and its second the text;
     * R.string.no_data_short is passed to the helper along with the schedule and time.
     */
    public Pair<Boolean /* bGreenOrNot */,String> getNearestWhString(long now,Context context) {
    	return WorkScheduleHelper.getNearestWhString(this.workSchedule,this.getWhData(),now,context, R.string.no_data_short);
    }
}
