/*
 * One opening interval, with open and close times held as strings. toString needs at least four
 * characters in each time, read as HHMM, so open "0930" and close "1800" print as 09:30 – 18:00.
 */
package com.brilador.pisiapp.DataStore;

public class OpenHoursInterval {
    private String open;
    private String close;
    private Boolean isCloseOnNextDay;

    public String getOpen() {
        return open;
    }

    public String getClose() {
        return close;
    }

    // Defaults to false when the flag is missing.
    public Boolean getCloseOnNextDay() {
        if (isCloseOnNextDay == null) {
            isCloseOnNextDay = false;
        }
        return isCloseOnNextDay;
    }

    @Override
    public String toString() {
        return open.substring(0,2) + ":" + open.substring(2,4) + " \u2013 " + close.substring(0,2) + ":" + close.substring(2,4);
    }
}
