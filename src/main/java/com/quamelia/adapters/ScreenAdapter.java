/*
 * Shows each ScreenElement as one row of the platform's simple_list_item_1 layout, whose root view
 * is a TextView.
 */
package com.quamelia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quamelia.R;
import com.quamelia.entity.ScreenElement;

import java.util.List;

// Lists the rows of a page by their titles.
public class ScreenAdapter extends ArrayAdapter<ScreenElement>
{
    public ScreenAdapter(Context context, List<ScreenElement> screenElements)
    {
        super(context, android.R.layout.simple_list_item_1, screenElements);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The base adapter fills the row with the element's toString(), so the text is replaced
        // with the title and the colour comes from the list_view_text_color resource.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getTitle());
        row.setTextColor(ContextCompat.getColor(getContext(), R.color.list_view_text_color));
        return row;
    }
}
