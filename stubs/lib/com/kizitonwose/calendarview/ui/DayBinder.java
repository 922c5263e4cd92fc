/*
 * STAND-IN for kizitonwose CalendarView 1.x (com.kizitonwose.calendarview), which no registry here serves: only the
 * members the app calls. It lays out the weeks of the month set up (with the days of the neighbouring months that
 * fill the first and last week), inflating the day layout named by app:cv_dayViewResource for each day and handing
 * it to the DayBinder.
 */
package com.kizitonwose.calendarview.ui;

import android.view.View;

import com.kizitonwose.calendarview.model.CalendarDay;

public interface DayBinder<T extends ViewContainer> {

    T create(View view);

    void bind(T container, CalendarDay day);
}
