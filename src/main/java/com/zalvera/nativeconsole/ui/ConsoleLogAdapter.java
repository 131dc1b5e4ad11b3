/*
 * Renders each console entry as a single TextView row. getView reuses a recycled row when one is
 * offered. It sets the message and a colour chosen from the entry's type byte.
 */
package com.zalvera.nativeconsole.ui;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per entry, coloured by type: errors red, warnings yellow, logs light grey.
 */
public class ConsoleLogAdapter extends BaseConsoleAdapter<ConsoleLogEntry> {

    public ConsoleLogAdapter(DataSource<ConsoleLogEntry> dataSource) {
        super(dataSource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(parent.getContext());
            // 4 dp becomes pixels for this screen, for example 8 px at density 2.0. Padding, line
            // limit and ellipsis are set only on new rows, because recycled rows keep them.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, parent.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);
            row.setMaxLines(2);
            row.setEllipsize(TextUtils.TruncateAt.END);
        }
        ConsoleLogEntry entry = getItem(position);
        // Text and colour are set on every call, since a recycled row still shows its previous
        // entry.
        row.setText(entry.message);
        row.setTextColor(getTypeColor(entry.type));
        return row;
    }

    static int getTypeColor(byte type) {
        switch (type) {
            case 2:
                return 0xFFFFD740;
            case 3:
                return 0xFFE0E0E0;
            // Values 0, 1 and 4, and any unknown byte, all fall through to red.
            default:
                return 0xFFFF5252;
        }
    }
}
