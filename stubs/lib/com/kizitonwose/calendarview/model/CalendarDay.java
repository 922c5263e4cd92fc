/*
 * STAND-IN for kizitonwose CalendarView 1.x (com.kizitonwose.calendarview), which no registry here serves: only the
 * members the app calls. It lays out the weeks of the month set up (with the days of the neighbouring months that
 * fill the first and last week), inflating the day layout named by app:cv_dayViewResource for each day and handing
 * it to the DayBinder.
 */
package com.kizitonwose.calendarview.model;

import java.time.LocalDate;

public final class CalendarDay {

    private final LocalDate date;
    private final DayOwner owner;

    public CalendarDay(LocalDate date, DayOwner owner) {
        this.date = date;
        this.owner = owner;
    }

    public LocalDate getDate() {
        return date;
    }

    public DayOwner getOwner() {
        return owner;
    }

    /** The day of the month. */
    public int getDay() {
        return date.getDayOfMonth();
    }
}
