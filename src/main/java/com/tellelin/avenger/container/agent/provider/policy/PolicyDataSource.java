/*
 * Reads, inserts and deletes rows of the POLICY table through PolicyOpenHelper, using the table
 * name, projection map and content URI from PolicyMetaData. delete and insert open a writable
 * database and close the helper before returning; query leaves it open because the returned Cursor
 * still reads from that database.
 */
package com.tellelin.avenger.container.agent.provider.policy;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class PolicyDataSource {

	private Context context;
	private PolicyOpenHelper the_open_helper;
	@SuppressWarnings("unused")
	private SQLiteDatabase the_database;

	public PolicyDataSource(Context context) {

		this.context = context;
		the_open_helper = new PolicyOpenHelper(context);
	}

	/**
	 * Open database connection
	 * 
	 * @throws SQLiteException
	 */
	public void open() throws SQLiteException {

		the_database = the_open_helper.getWritableDatabase();

	}

	/**
	 * Close our data database
	 */
	public void close() {

		the_open_helper.close();
	}

	public int delete(Uri the_uri, String selection, String[] selection_args) {
		SQLiteDatabase query_database = the_open_helper.getWritableDatabase();
		// The Uri argument does not narrow the rows; a null selection deletes every row, and the
		// number of removed rows is returned.
		int count = query_database.delete(PolicyMetaData.TABLE_POLICY, selection, selection_args);
		the_open_helper.close();
		return count;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selection_args, String sort_order) {

		SQLiteQueryBuilder query_builder = new SQLiteQueryBuilder();
		query_builder.setTables(PolicyMetaData.TABLE_POLICY);
		// With the projection map set, a null projection selects all of the mapped columns.
		query_builder.setProjectionMap(PolicyMetaData.PROJECTION_MAP);
		SQLiteDatabase query_database = the_open_helper.getReadableDatabase();
		return query_builder.query(query_database, projection, selection, selection_args, null, null, sort_order);
	}

	/**
	 * Inserts a new data into the database. ContentProvider.insert.
	 * 
	 */
	public Uri insert(Uri the_uri, ContentValues initial_values) {

		Uri new_uri = null;
		SQLiteDatabase query_database = the_open_helper.getWritableDatabase();
		// APP_NAME is the null-column hack, so empty values still insert a row with APP_NAME set
		// to NULL; insert returns -1 on failure, which leaves the result null and sends no change
		// notification.
		long row_id = query_database.insert(PolicyMetaData.TABLE_POLICY, PolicyMetaData.COLUMN_APP_NAME, initial_values);
		if (row_id > 0) {
			new_uri = ContentUris.withAppendedId(PolicyMetaData.CONTENT_URI, row_id);
			context.getContentResolver().notifyChange(new_uri, null);
		}
		the_open_helper.close();
		return new_uri;
	}
}
