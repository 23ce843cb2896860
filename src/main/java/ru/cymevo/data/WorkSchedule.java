package ru.cymevo.data;

/**
 * Working schedule by day of the week.
 */
public class WorkSchedule {
    /**
     * work_always is a separate flag kept beside one string per weekday.
     */
    public boolean work_always;
    public String work_monday;
    public String work_tuesday;
    public String work_wednesday;
    public String work_thursday;
    public String work_friday;
    public String work_saturday;
    public String work_sunday;
}
