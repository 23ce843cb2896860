/*
 * An organization of the catalogue whose working-hours answers come from WorkScheduleHelper, which
 * is given the workSchedule and one WorkingHoursData per object. That WorkingHoursData is created
 * lazily and is shared by isWorkingNow and getNearestWhString.
 */
package ru.cymevo.data;

import android.content.Context;
import android.support.v4.util.Pair;

import java.util.ArrayList;

import ru.cymevo.R;
import ru.cymevo.utils.WorkScheduleHelper;

/**
 * An organization of the catalogue. Transient fields are caches filled while the list is shown.
 */
public class Organization extends Entity {
    public String title;
    public String address;
    public String site;
    public String info;
    public String pictures;
    public String image; // ссылка на логотип

    public ArrayList<OrganizationPhone> phones;
    public int phones_count;

    public int votes_count;
    public float votes_rating;

    public int pos; // поле для сортировки
    public int bg_color_id;
    public boolean has_discount;

    public boolean hasCoordinates;
    public double latitude;
    public double longitude;

    /**
     * These transient fields are skipped by Java serialization.
     */
    public transient Double distance;
    public transient CharSequence distanceText;
    public transient String workingHoursTitle;
    public transient boolean isWorkedNow;

    public Long deliveryOrganizationId;

    public WorkSchedule workSchedule;
    /**
     * Transient and made on first use, so a deserialized object gets a fresh one.
     */
    private transient WorkingHoursData whData;

    public Organization() {
        super(EntityType.Organizations);

        // Set here, so workSchedule is not null for the helper calls unless replaced.
        this.workSchedule = new WorkSchedule();
    }

    private WorkingHoursData getWhData() {
        if(null == this.whData)
            this.whData = new WorkingHoursData();
        return this.whData;
    }

    public boolean isWorkingNow() {
        // The state stored in whData is reused between this call and getNearestWhString.
        return WorkScheduleHelper.isWorkingNow(this.workSchedule,this.getWhData());
    }
    public boolean isWorkingHoursNotSet() {
        return WorkScheduleHelper.isWorkingHoursNotSet(this.workSchedule);
    }
    public Pair<Boolean /* bGreenOrNot */,String> getNearestWhString(long now,Context context) {
        // The Pair's first value is the flag the inline comment names; the short no-data string
        // resource is passed for the helper.
        return WorkScheduleHelper.getNearestWhString(this.workSchedule,this.getWhData(),now,context, R.string.no_data_short);
    }
}
