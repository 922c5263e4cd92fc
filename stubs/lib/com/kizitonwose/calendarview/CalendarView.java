/*
 * STAND-IN for kizitonwose CalendarView 1.x (com.kizitonwose.calendarview), which no registry here serves: only the
 * members the app calls. It lays out the weeks of the month set up (with the days of the neighbouring months that
 * fill the first and last week), inflating the day layout named by app:cv_dayViewResource for each day and handing
 * it to the DayBinder.
 */
package com.kizitonwose.calendarview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.kizitonwose.calendarview.model.CalendarDay;
import com.kizitonwose.calendarview.model.DayOwner;
import com.kizitonwose.calendarview.ui.DayBinder;
import com.kizitonwose.calendarview.ui.ViewContainer;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;

public class CalendarView extends LinearLayout {

    private int dayViewResource;
    private DayBinder<?> dayBinder;
    private DayOfWeek firstDayOfWeek = DayOfWeek.SUNDAY;
    private YearMonth mes;

    public CalendarView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // app:cv_dayViewResource (declared by the app, see values_C.xml)
        int attr = context.getResources().getIdentifier("cv_dayViewResource", "attr", context.getPackageName());
        if (attr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
            dayViewResource = a.getResourceId(0, 0);
            a.recycle();
        }
    }

    public int getDayViewResource() {
        return dayViewResource;
    }

    public void setDayViewResource(int resource) {
        dayViewResource = resource;
        monta();
    }

    public DayBinder<?> getDayBinder() {
        return dayBinder;
    }

    public void setDayBinder(DayBinder<?> binder) {
        dayBinder = binder;
        monta();
    }

    /**
     * Ignores endMonth and draws only startMonth. The library lays out every month from startMonth
     * to endMonth in one scrolling list.
     */
    public void setup(YearMonth startMonth, YearMonth endMonth, DayOfWeek firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
        mes = startMonth;
        monta();
    }

    /**
     * Replaces the single drawn month with any month given, even one outside the range passed to
     * setup, where the library scrolls only within that range.
     */
    public void scrollToMonth(YearMonth month) {
        if (!month.equals(mes)) {
            mes = month;
            monta();
        }
    }

    /** Binds every day again. */
    public void notifyCalendarChanged() {
        monta();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void monta() {
        removeAllViews();
        if (mes == null || dayBinder == null || dayViewResource == 0) {
            return;
        }
        LocalDate primeiro = mes.atDay(1);
        int antes = (primeiro.getDayOfWeek().getValue() - firstDayOfWeek.getValue() + 7) % 7;
        int semanas = (antes + mes.lengthOfMonth() + 6) / 7;
        LocalDate dia = primeiro.minusDays(antes);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int s = 0; s < semanas; s++) {
            LinearLayout semana = new LinearLayout(getContext());
            semana.setOrientation(HORIZONTAL);
            for (int d = 0; d < 7; d++) {
                View v = inflater.inflate(dayViewResource, semana, false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, v.getLayoutParams().height, 1f);
                semana.addView(v, lp);
                DayOwner dono = dia.isBefore(primeiro) ? DayOwner.PREVIOUS_MONTH
                        : YearMonth.from(dia).equals(mes) ? DayOwner.THIS_MONTH : DayOwner.NEXT_MONTH;
                ViewContainer c = ((DayBinder) dayBinder).create(v);
                ((DayBinder) dayBinder).bind(c, new CalendarDay(dia, dono));
                dia = dia.plusDays(1);
            }
            addView(semana, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
