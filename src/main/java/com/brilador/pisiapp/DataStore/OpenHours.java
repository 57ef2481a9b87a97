/*
 * Holds a place's weekly opening times as one list of intervals per weekday. Gson fills it from
 * JSON keys named after the days, and OpenHoursConverter stores it as text. Each day can be read
 * through its own getter or by name through getDay. A day missing from the JSON stays null, so
 * callers must handle null as well as an empty list. getDay returns an empty list only for names
 * that match no day.
 */
package com.brilador.pisiapp.DataStore;

import java.util.ArrayList;

public class OpenHours {
    /**
     * Each day's list may hold several intervals, and is null when the day is absent.
     */
    private ArrayList<OpenHoursInterval> monday;
    private ArrayList<OpenHoursInterval> tuesday;
    private ArrayList<OpenHoursInterval> wednesday;
    private ArrayList<OpenHoursInterval> thursday;
    private ArrayList<OpenHoursInterval> friday;
    private ArrayList<OpenHoursInterval> saturday;
    private ArrayList<OpenHoursInterval> sunday;

    public ArrayList<OpenHoursInterval> getMonday() {
        return monday;
    }
    public void setMonday(ArrayList<OpenHoursInterval> monday) {
        this.monday = monday;
    }

    public ArrayList<OpenHoursInterval> getTuesday() {
        return tuesday;
    }
    public void setTuesday(ArrayList<OpenHoursInterval> tuesday) {
        this.tuesday = tuesday;
    }

    public ArrayList<OpenHoursInterval> getWednesday() {
        return wednesday;
    }

    public void setWednesday(ArrayList<OpenHoursInterval> wednesday) {
        this.wednesday = wednesday;
    }

    public ArrayList<OpenHoursInterval> getThursday() {
        return thursday;
    }

    public void setThursday(ArrayList<OpenHoursInterval> thursday) {
        this.thursday = thursday;
    }

    public ArrayList<OpenHoursInterval> getFriday() {
        return friday;
    }

    public void setFriday(ArrayList<OpenHoursInterval> friday) {
        this.friday = friday;
    }

    public ArrayList<OpenHoursInterval> getSaturday() {
        return saturday;
    }

    public void setSaturday(ArrayList<OpenHoursInterval> saturday) {
        this.saturday = saturday;
    }

    public ArrayList<OpenHoursInterval> getSunday() {
        return sunday;
    }

    public void setSunday(ArrayList<OpenHoursInterval> sunday) {
        this.sunday = sunday;
    }

    /**
     * Matching is exact and case-sensitive: "monday" returns the Monday list, while "Monday" or
     * "mon" falls to the default. A null day throws NullPointerException from the string switch.
     */
    public ArrayList<OpenHoursInterval> getDay(String day) {
        switch (day) {
            case "monday": {
                return this.monday;
            }
            case "tuesday": {
                return this.tuesday;
            }
            case "wednesday": {
                return this.wednesday;
            }
            case "thursday": {
                return this.thursday;
            }
            case "friday": {
                return this.friday;
            }
            case "saturday": {
                return this.saturday;
            }
            case "sunday": {
                return this.sunday;
            }
            // A new list is returned on every call, so adding to it changes nothing stored.
            default: {
                return new ArrayList<>();
            }
        }
    }
}
