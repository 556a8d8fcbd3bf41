/*
 * Renders a list of integer options as rows: any value other than -1 shows as the number followed
 * by the days string, and -1 shows the don't-delete string. A tick marks the row whose value
 * equals the int stored under the "AudioDelete" preference. Rows are recycled through a holder
 * kept in each row view's tag.
 */
package app.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.utils.AppPreferences;

public class AudioDeleteAdapter extends ArrayAdapter<Integer> {

    LayoutInflater inflater;

    public AudioDeleteAdapter(Context context, Integer[] delItems) {
        // Layout and text-view resource ids are 0 because getView inflates its own row layout and
        // sets the text itself.
        super(context, 0, 0, delItems);

        inflater = LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        AudioDeleteViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.audio_delete_listview_adapter_layout, parent, false);
            holder = new AudioDeleteViewHolder(convertView);
            // The holder is stored in the tag so a recycled row reuses the same looked-up views.
            convertView.setTag(holder);
        } else {
            holder = (AudioDeleteViewHolder) convertView.getTag();
        }
        // The Integer item is unboxed for the comparison; for example, item 30 shows as "30 " plus
        // the days string.
        if (getItem(position) != -1) {
            holder.titleView.setText(String.valueOf(getItem(position)) + " " + TEBApplication.getInstance().getResources().getString(R.string.days_text));
        } else {
            holder.titleView.setText(TEBApplication.getInstance().getString(R.string.dont_delete_text));
        }

        // Tick visibility changes only when the key exists; without it, a row keeps whatever
        // visibility its view already had.
        if (AppPreferences.getPreferences().contains("AudioDelete")) {

            // Both sides compare as int values, so a stored -1 ticks the don't-delete row.
            if (getItem(position) == AppPreferences.getPreferences().getInt("AudioDelete", -1)) {
                holder.tickImage.setVisibility(View.VISIBLE);
            } else {
                holder.tickImage.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    public class AudioDeleteViewHolder {

        public CustomTextView titleView;
        public ImageView tickImage;

        public AudioDeleteViewHolder(View itemView) {
            titleView = (CustomTextView) itemView.findViewById(R.id.adaptertextview);
            tickImage = (ImageView) itemView.findViewById(R.id.tick_imageView);
        }
    }
}
