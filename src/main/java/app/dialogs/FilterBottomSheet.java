/*
 * create() builds a new dialog each time it is called, with a horizontal year row and a six-column
 * month grid. Choosing a year reloads the grid for that year. Choosing a month runs
 * onMonthSelected, which formats the pick and reports it. The dialog field is set only in create
 * and used to dismiss, so create must run before any month can be chosen.
 */
package app.dialogs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.priraro.hummingbird.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.model.MonthFilter;
import app.model.YearFilter;
import app.toc.MonthFilterAdapter;
import app.toc.YearFilterAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Month filter sheet of the TOC: the years from 2015 to the current one (newest first) and the
 * twelve months of the selected year. Tapping a month closes the sheet and hands a one-entry list
 * "YYYY-MM" to onFilterSelected.
 */
public class FilterBottomSheet {

    /**
     * This lower bound is inclusive: in 2024 the list holds ten years, from 2024 down to 2015.
     */
    private static final int FIRST_YEAR = 2015;

    private final Activity activity;
    private final Function1<ArrayList<String>, Unit> onFilterSelected;
    private BottomSheetDialog dialog;

    public FilterBottomSheet(Activity activity, Function1<ArrayList<String>, Unit> onFilterSelected) {
        this.activity = activity;
        this.onFilterSelected = onFilterSelected;
    }

    public BottomSheetDialog create() {
        dialog = new BottomSheetDialog(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.filter_bottom_sheet, null);

        final List<YearFilter> years = new ArrayList<>();
        for (int year = Calendar.getInstance().get(Calendar.YEAR); year >= FIRST_YEAR; year--) {
            // isEmpty is true only for the first, newest year, so that one starts selected.
            years.add(new YearFilter(String.valueOf(year), years.isEmpty(), false));
        }

        // The grid starts on the newest year, which matches the preselected chip.
        final MonthFilterAdapter monthAdapter = new MonthFilterAdapter(buildMonths(), years.get(0), (year, month) -> {
            onMonthSelected(year, month);
            return Unit.INSTANCE;
        });
        YearFilterAdapter yearAdapter = new YearFilterAdapter(years, index -> {
            // A newly chosen year starts with no month selected.
            monthAdapter.updateMonths(buildMonths(), years.get(index));
            return Unit.INSTANCE;
        });

        RecyclerView yearList = view.findViewById(R.id.filter_rv_years);
        yearList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        yearList.setAdapter(yearAdapter);
        RecyclerView monthList = view.findViewById(R.id.filter_rv_months);
        // With six columns, the twelve months fill two rows.
        monthList.setLayoutManager(new GridLayoutManager(activity, 6));
        monthList.setAdapter(monthAdapter);

        dialog.setContentView(view);
        return dialog;
    }

    /** Month names in the language the app's resources are shown in, numbered 1 to 12. */
    private List<MonthFilter> buildMonths() {
        // The locale comes from the resource configuration, not the JVM default, so month names
        // follow the language the app shows.
        Locale locale = activity.getResources().getConfiguration().locale;
        // getShortMonths returns thirteen entries, the last one empty, so the loop reads only the
        // first twelve.
        String[] names = new DateFormatSymbols(locale).getShortMonths();
        List<MonthFilter> months = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            months.add(new MonthFilter(names[i], i + 1));
        }
        return months;
    }

    private void onMonthSelected(String year, String month) {
        // The sheet closes before the caller receives the filter.
        dialog.dismiss();
        ArrayList<String> filters = new ArrayList<>();
        // Month "3" of "2024" becomes "2024-03".
        filters.add(year + "-" + (month.length() == 1 ? "0" + month : month));
        onFilterSelected.invoke(filters);
    }
}
