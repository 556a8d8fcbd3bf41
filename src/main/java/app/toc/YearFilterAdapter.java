/*
 * Shows years in a RecyclerView that allows one selection at a time and reports the chosen index
 * to a Kotlin Function1 handler. A click on a row's view resolves the holder's adapter position
 * and calls an ItemClickHandler created in onCreateViewHolder, which goes through dispatchSelect
 * to selectItem. selectItem clears every item's flag, marks the clicked item, redraws all rows and
 * then calls the handler. The selection state is kept on the YearFilter objects of the list passed
 * in, not in the adapter.
 */
package app.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;

import java.util.List;

import app.model.YearFilter;

public final class YearFilterAdapter extends RecyclerView.Adapter<YearFilterAdapter.YearViewHolder> {
    private List<YearFilter> items;
    /**
     * Declared with a wildcard in the constructor and cast here; only Integer indexes are ever
     * passed to it.
     */
    private final Function1<Integer, Unit> clickHandler;

    public YearFilterAdapter(final List<YearFilter> list, Function1<? super Integer, Unit> clickListener) {
        super();
        items = list;
        clickHandler = (Function1<Integer, Unit>) clickListener;
    }

    /**
     * Null items are skipped while clearing flags; the index comes from an adapter position, so it
     * is within the list. The handler runs after the flags change, so it sees the new selection.
     */
    private final void selectItem(int index) {
        for (YearFilter it : items) {
            if (it != null) {
                it.setSelected(false);
            }
        }
        items.get(index).setSelected(true);
        notifyDataSetChanged();
        clickHandler.invoke(index);
    }

    /**
     * Both branches set the typeface and the background, so a recycled row does not keep the look
     * of a previously selected year.
     */
    @Override
    public void onBindViewHolder(YearViewHolder holder, int position) {
        String title = items.get(position).getYear();
        holder.getTitleView().setText(title);
        if (items.get(position).isSelected()) {
            holder.getTitleView().setTypeface(TEBApplication.getInstance().getEconSansBold());
            holder.getSelectedView().setBackgroundColor(ContextCompat.getColor(TEBApplication.getInstance(), R.color.filter_year_selected_color));
        } else {
            holder.getTitleView().setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
            holder.getSelectedView().setBackgroundColor(ContextCompat.getColor(TEBApplication.getInstance(), R.color.eco_toc_black_transparent));
        }
    }

    @Override
    public YearViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_year_row, parent, false);
        // A Function1 of arity 1 that unboxes the position and sends it to the adapter.
        class ItemClickHandler extends Lambda implements  Function1 {
            public final void select(int index) {
                YearFilterAdapter.dispatchSelect(YearFilterAdapter.this, index);
            }

            @Override
            public Object invoke(Object object) {
                select(((Number) object).intValue());
                return Unit.INSTANCE;
            }

            ItemClickHandler() {
                super(1);
            }
        }

        ItemClickHandler itemClickHandler = new ItemClickHandler();
        return new YearViewHolder(itemView, itemClickHandler);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A static route to the private selectItem, used by the local click handler class.
     */
    public static final void dispatchSelect(YearFilterAdapter adapter, int index) {
        adapter.selectItem(index);
    }

    public static final class YearViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private View selectedView;

        public YearViewHolder(View itemView, Function1<? super Integer, Unit> onItemClicked) {
            super(itemView);
            itemView.setOnClickListener(view -> {
                handleItemClick(onItemClicked, this, view);
            });
            this.titleView = (TextView) itemView.findViewById(R.id.tv_item_title);
            this.selectedView = itemView.findViewById(R.id.view_year_selected);
        }

        private static final void handleItemClick(Function1 onItemClicked, YearViewHolder holder, View view) {
            // NO_POSITION is returned while the row is being removed or during a pending layout,
            // and such clicks are ignored.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            onItemClicked.invoke(position);
        }

        public final TextView getTitleView() {
            return this.titleView;
        }

        public final View getSelectedView() {
            return this.selectedView;
        }
    }
}
