/*
 * Shows the months of one YearFilter and keeps at most one of them selected. A tap goes from the
 * row's click listener to the Function1 built in onCreateViewHolder. That function drops taps on
 * the first three rows when the year is "2015" and passes any other tap to selectMonth.
 * selectMonth clears every month's flag, marks the tapped month, redraws, and reports the year and
 * numeric month to itemClicked. updateMonths swaps in a new month list and year.
 */
package app.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;

import java.util.List;

import app.model.MonthFilter;
import app.model.YearFilter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class MonthFilterAdapter extends RecyclerView.Adapter<MonthFilterAdapter.MonthViewHolder> {

    private List<MonthFilter> months;
    private YearFilter year;
    private final Function2<String,String, Unit> itemClicked;

    public MonthFilterAdapter(List<MonthFilter> monthList, YearFilter year, Function2<? super String,? super String, Unit> itemClicked) {
        this.months = monthList;
        this.year = year;
        // The cast narrows the wildcard type; the function is only ever invoked with two Strings.
        this.itemClicked = (Function2<String, String, Unit>) itemClicked;
    }

    public static final void dispatchSelect(MonthFilterAdapter adapter, int position) {
        adapter.selectMonth(position);
    }

    /**
     * The year's monthSelected flag is false while the callback runs and becomes true only after
     * it returns. The position must be a valid index into months.
     */
    private final void selectMonth(int position) {
        this.year.setMonthSelected(false);
        for (MonthFilter monthFilter : this.months) {
            if (monthFilter != null) {
                monthFilter.setSelected(false);
            }
        }
        this.months.get(position).setSelected(true);
        // The redraw runs before the callback, so the new highlight is requested even if the
        // callback changes state.
        notifyDataSetChanged();
        // For example, year "2016" and numeric month 4 invoke itemClicked("2016", "4").
        this.itemClicked.invoke(this.year.getYear(), String.valueOf(months.get(position).getMonthNumeric()));
        this.year.setMonthSelected(true);
    }

    public final YearFilter getYear() {
        return year;
    }

    @Override
    public void onBindViewHolder(final MonthViewHolder holder, int position) {
        holder.getLabel().setText(months.get(position).getMonth());
        if(months.get(position).isSelected()) {
            holder.getLabel().setBackground(ContextCompat.getDrawable(TEBApplication.getInstance(), R.drawable.filter_month_background));
        } else {
            holder.getLabel().setBackground(null);
        }

        // Disable the first three months for the year 2015
        if (Intrinsics.areEqual(year.getYear(), String.valueOf(2015)) && (0 <= position && position < 3)) {
            holder.getLabel().setTextColor(ContextCompat.getColor(TEBApplication.getInstance(), R.color.grey));
        } else  {
            holder.getLabel().setTextColor(ContextCompat.getColor(TEBApplication.getInstance(), R.color.filter_title_color));
        }

    }

    @Override
    public MonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_month_row, parent, false);
        return new MonthViewHolder(view, new Function1<Integer, Unit>() {
            public final void onMonthClicked(int index) {
                // A tap is accepted unless the year is "2015" and the index is 0 to 2; e.g. index
                // 1 in "2015" is ignored, while index 3 is selected.
                if (!Intrinsics.areEqual(year.getYear(), String.valueOf(2015) ) || (0 > index || index >= 3)) {
                    dispatchSelect(MonthFilterAdapter.this, index);
                }
            }

            @Override
            public Unit invoke(Integer number) {
                onMonthClicked(number.intValue());
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * The selection shown afterwards comes from each MonthFilter's own selected flag in the new
     * list.
     */
    public final void updateMonths(List<MonthFilter> monthList, YearFilter year) {
        this.months = monthList;
        this.year = year;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return months.size();
    }

    public static final class MonthViewHolder extends RecyclerView.ViewHolder {

        private TextView label;

        public MonthViewHolder(View itemView, final Function1<? super Integer, Unit> onItemClicked) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    handleItemClick(onItemClicked, MonthViewHolder.this, view);
                }
            });
            this.label = (TextView) itemView.findViewById(R.id.tv_month);
        }

        private static final void handleItemClick(Function1 onItemClicked, MonthViewHolder holder, View view) {
            // Taps are dropped when the holder has no adapter position, as happens while its item
            // is being removed or the layout is still pending.
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                onItemClicked.invoke(position);
            }
        }

        public final TextView getLabel() {
            return this.label;
        }
    }
}
