/*
 * Advances the paging state of replication queries that are keyed on a last-updated timestamp.
 */
package ru.cymevo.utils;

public class DataReplicationHelper {

    public static class PagingContext {

        public long startWith;
        public int page;
        public String condition;

        public PagingContext(long startWith, int page, String condition){
            this.startWith = startWith;
            this.page = page;
            this.condition = condition;
        }
    }

    /**
     * A change of the saved timestamp restarts paging at page 1 from that timestamp; otherwise the
     * page is incremented with "gte:". The restart uses "gt:" only when the new maximum differs
     * from the saved one. Example: startWith 0, saved 500 and max 700 give startWith 500, "gt:",
     * page 1; the next call with the same values gives "gte:", page 2.
     */
    public static void nextPage(long maxLastUpdated, long savedMaxLastUpdated, PagingContext paging){

        if(maxLastUpdated == savedMaxLastUpdated) {
            if(savedMaxLastUpdated != paging.startWith) {
                // первый старт
                paging.startWith = savedMaxLastUpdated;
                paging.condition =  "gte:";
                paging.page = 1;
            } else {
                paging.condition =  "gte:";
                paging.page++;
            }
        }
        else {
            if(paging.startWith != savedMaxLastUpdated) {
                // первый старт
                paging.startWith = savedMaxLastUpdated;
                paging.condition =  "gt:";
                paging.page = 1;
            } else {
                paging.condition =  "gte:";
                paging.page++;
            }
        }
    }
}
