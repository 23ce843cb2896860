/*
 * Orders events by promoted, highest first, then by date, earliest first.
 */
package ru.cymevo.data;

import java.util.Comparator;

public class EventPromotedDateComparator implements Comparator<Event> {

    @Override
    public int compare(Event lhs, Event rhs) {
        // The subtraction is reversed so that higher promoted values sort first; e.g. lhs 0 and
        // rhs 2 give 2, so lhs goes after rhs.
        int result = rhs.promoted - lhs.promoted;
        if(result == 0){
            if(lhs.date > rhs.date){
                result = 1;
            }else{
                if(lhs.date == rhs.date){
                    result = 0;
                }else{
                    result = -1;
                }
            }
        }
        return result;
    }
}
