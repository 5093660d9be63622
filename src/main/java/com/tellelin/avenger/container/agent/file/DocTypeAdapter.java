/*
 * Fills a list with DocType rows, each showing the type label and an icon picked by comparing that
 * label with the SharePoint documents string. Rows are recycled through a ViewHolder kept in each
 * row's tag.
 */
package com.tellelin.avenger.container.agent.file;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelin.avenger.R;

import java.util.List;

/**
 * 
 * Doc type listing adapter. Shows each document type with an icon for SharePoint or local documents.
 * 
 */
public class DocTypeAdapter extends ArrayAdapter<DocType> {

	static public class ViewHolder {

		public TextView text;

		public TextView docTypeDate;

		public ImageView docTypeIcon;

	}

	private final Activity context;

	private final List<DocType> list;

	public DocTypeAdapter(Activity context, int rowLayout, List<DocType> list) {
		super(context, rowLayout, R.id.docTypeLabel, list);
		this.context = context;
		this.list = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		// reuse views
		if (rowView == null) {

			LayoutInflater inflater = context.getLayoutInflater();
			// Rows are always inflated from file_type_row; the rowLayout passed to the constructor
			// only reaches ArrayAdapter.
			rowView = inflater.inflate(R.layout.file_type_row, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.text = (TextView) rowView.findViewById(R.id.docTypeLabel);
			viewHolder.docTypeIcon = (ImageView) rowView.findViewById(R.id.docTypeIcon);
			// Keeping the holder as the row tag lets recycled rows skip the findViewById lookups.
			rowView.setTag(viewHolder);

			// fill data
			viewHolder.docTypeIcon.setTag(list.get(position));
		} else {
			// fill data
			((ViewHolder) convertView.getTag()).docTypeIcon.setTag(list.get(position));
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.text.setText(list.get(position).getType());

		// Any label other than the localized sharepoint_docs string, an empty one included, gets
		// the local file icon.
		if (list.get(position).getType().equals(context.getResources().getString(R.string.sharepoint_docs))) {
			holder.docTypeIcon.setImageResource(R.drawable.spfileicon);

		} else {
			holder.docTypeIcon.setImageResource(R.drawable.localfileicon);
		}

		return rowView;
	}

}
