/*
 * STAND-IN for kizitonwose CalendarView 1.x (com.kizitonwose.calendarview), which no registry here serves: only the
 * members the app calls. It lays out the weeks of the month set up (with the days of the neighbouring months that
 * fill the first and last week), inflating the day layout named by app:cv_dayViewResource for each day and handing
 * it to the DayBinder.
 */
package com.kizitonwose.calendarview.ui;

import android.view.View;

/** Holds the views of one day cell. */
public abstract class ViewContainer {

    private final View view;

    public ViewContainer(View view) {
        this.view = view;
    }

    public final View getView() {
        return view;
    }
}
