/*
 * Runs a ContentResolver query on a content URI and exposes the MediaStore rows it returns. open
 * stores the cursor and the column indexes, each −1 when the column is absent. The cursor-based
 * getters read the current row and return 0 or null when a column is missing or the cursor is
 * closed. Enumeration is getFirst followed by repeated getNext. Each returns the base URI with the
 * row's _ID appended and records that id for getThumbnail.
 */
package com.e1c.mobile;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Keep;

class ContentFileStat {
	private int dateAddedColumn;
	private int dateModifiedColumn;
	private int dataColumn;
	private int displayNameColumn;
	private int idColumn;
	private int sizeColumn;
	private Cursor cursor;
	/**
	 * _ID of the row last reached by getFirst or getNext; getThumbnail passes it to MediaStore.
	 */
	private long currentId;
	private String path;
	private Uri uri;

	@Keep
	public static ContentFileStat open(String path) {
		Uri uri = Uri.parse(path);
		try {
			Cursor cursor = App.sActivity.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				ContentFileStat fileStat = new ContentFileStat();
				fileStat.path = path;
				fileStat.uri = uri;
				fileStat.cursor = cursor;
				fileStat.idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
				fileStat.displayNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
				fileStat.dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				fileStat.sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
				fileStat.dateAddedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
				fileStat.dateModifiedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
				return fileStat;
			}
		} catch(Exception e) {}
		return null;
	}

	@Keep
	public void close() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	@Keep
	public long getCreatedDate() {
		// Reads DATE_ADDED from the current row; 0 when the column is absent or the cursor is
		// closed.
		return cursor != null && dateAddedColumn != -1 ? cursor.getLong(dateAddedColumn) : 0L;
	}

	@Keep
	public String getData() {
		String data = null;
		if (cursor != null) {
			// Falls back to the display name when there is no data column
			if (dataColumn == -1) {
				if (displayNameColumn == -1)
					return data;
				data = cursor.getString(displayNameColumn);
				return data;
			}
			data = cursor.getString(dataColumn);
		}
		return data;
	}

	@Keep
	public String getFirst() {
		if (cursor != null) {
			Uri uri = this.uri;
			String newName;
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					if (idColumn == -1)
						return null;
					currentId = cursor.getLong(idColumn);
					newName = Long.toString(currentId);
					String last_path = uri.getLastPathSegment();
					// When the queried URI already ends in this row's id, it names a single item
					// and there is nothing to list. For example, a query on .../media/7 yields a
					// row with _ID 7, so this returns null.
					if (last_path == null || last_path.compareTo(newName) == 0)
						return null;
					uri = Uri.withAppendedPath(uri, newName);
				} else
					return null;
			} else {
				// An empty result closes the cursor and returns the base URI with a "." segment.
				// After that, the cursor-based getters return 0 or null.
				close();
				uri = Uri.withAppendedPath(uri, ".");
			}
			newName = uri.toString();
			return newName;
		}
		return null;
	}

	@Keep
	public long getModifiedDate() {
		return cursor != null && dateModifiedColumn != -1 ? cursor.getLong(dateModifiedColumn) : 0L;
	}

	@Keep
	public String getNext() {
		// Advances the same cursor, so it is meant to follow getFirst. The single-item check from
		// getFirst also ends enumeration here with null.
		if (cursor != null && cursor.moveToNext()) {
			if (idColumn == -1)
				return null;
			currentId = cursor.getLong(idColumn);
			String strId = Long.toString(currentId);
			String last_path = uri.getLastPathSegment();
			if (last_path == null || last_path.compareTo(strId) == 0)
				return null;
			return Uri.withAppendedPath(uri, strId).toString();
		}
		return null;
	}

	@Keep
	public long getSize() {
		return cursor != null && sizeColumn != -1 ? cursor.getLong(sizeColumn) : 0L;
	}

	@Keep
	public Bitmap getThumbnail() {
		Bitmap thumb = null;
		// Only paths under the image or video library prefixes get a thumbnail. It is looked up by
		// currentId and so describes the row last visited; any other path yields null.
		if (path.startsWith(Utils.sImageLibPath))
			thumb =
				MediaStore.Images.Thumbnails.getThumbnail(
				App.sActivity.getContentResolver(),
				currentId,
				MediaStore.Images.Thumbnails.MINI_KIND,
				null);
		else if (path.startsWith(Utils.sVideoLibPath))
			thumb =
				MediaStore.Video.Thumbnails.getThumbnail(
				App.sActivity.getContentResolver(),
				currentId,
				MediaStore.Video.Thumbnails.MINI_KIND,
				null);
		return thumb;
	}
}
