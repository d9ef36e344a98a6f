package com.dorlanor.nextlive;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

// Shows the rows of "select _id,chid,<number>,name": the channel id, the number shown (LCN or id) and the name.
public class ChannelListAdapter extends CursorAdapter {

	public ChannelListAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.channel_row, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.idReal)).setText(cursor.getString(1));
		((TextView) view.findViewById(R.id.number)).setText(cursor.getString(2));
		((TextView) view.findViewById(R.id.name)).setText(cursor.getString(3));
	}
}
