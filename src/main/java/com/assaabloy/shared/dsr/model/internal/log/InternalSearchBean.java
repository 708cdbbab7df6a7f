/*
 * Carries an activity search in and one page of its result out. Type, dates and page window are
 * fixed at construction, and only the search list can be replaced. setResults stores the page and
 * the total count together, so the two never get out of step through this class.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An activity search and its result. The activity type tells what the search list holds:
 * access point serial numbers ("ACCESSPOINT") or cardholder ids ("CARDHOLDER"). The log entries
 * found between the two dates, one page of them, are set as the result.
 */
public class InternalSearchBean {

    private final String activityType;
    /**
     * Not final, unlike the other inputs, so the serial numbers or cardholder ids can be swapped
     * through setSearchList after the bean is built.
     */
    private List<String> searchList;
    private final Date fromDate;
    private final Date toDate;
    /**
     * The page window is only carried here; the bean applies neither value, so results can hold
     * fewer entries than totalResults.
     */
    private final int firstResult;
    private final int maxResults;
    /**
     * Empty until setResults; totalResults stays 0 until then, matching the empty page.
     */
    private List<LogEntry> results = new ArrayList<>();
    /**
     * Count of all matches, not just this page: for example, 45 matches shown 20 at a time give a
     * results list of 20 and a total of 45.
     */
    private long totalResults;

    public InternalSearchBean(String activityType, List<String> searchList, Date fromDate, Date toDate, int firstResult,
            int maxResults) {
        this.activityType = activityType;
        this.searchList = searchList;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.firstResult = firstResult;
        this.maxResults = maxResults;
    }

    public String getActivityType() {
        return activityType;
    }

    public List<String> getSearchList() {
        return searchList;
    }

    public void setSearchList(List<String> searchList) {
        this.searchList = searchList;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public int getFirstResult() {
        return firstResult;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public List<LogEntry> getResults() {
        return results;
    }

    /**
     * The page of entries found, and how many entries match in all.
     */
    public void setResults(List<LogEntry> results, long totalResults) {
        this.results = results;
        this.totalResults = totalResults;
    }

    public long getTotalResults() {
        return totalResults;
    }
}
