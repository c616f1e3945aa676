/*
 * Connects the app's clipboard calls to Android's ClipboardManager, reached through App.sActivity
 * or, for copyPlainText, a passed Context. All writers go through setClip, which builds a
 * single-item ClipData. Dates and numerics are stored under their own MIME types, with the value
 * carried as the last path segment of a content URI. All readers go through getClipData, which
 * returns the primary clip only when its description declares the requested type; each getter then
 * returns the first item whose matching field is non-null. HTML needs API 16 (JELLY_BEAN), and
 * plain-text reads fall back to HTML stripped to text.
 */
package com.e1c.mobile;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.Html;

class Clipboard {
	/**
	 * Maps the caller's type code to a check: 0 means text (plain, or HTML on API 16+), 1 the date
	 * type, 2 the numeric type. Any other code, or a missing activity, clipboard or clip, yields
	 * false.
	 */
	@Keep
	public static boolean hasType(int type) {
		String mime_type;

		if (null == App.sActivity)
			return false;

		ClipboardManager clipboard = (ClipboardManager)App
		.sActivity
		.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null)
			return false;

		if (!clipboard.hasPrimaryClip())
			return false;

		ClipDescription descr = clipboard.getPrimaryClipDescription();
		boolean has = false;

		switch(type) {
		case 0:
			has = descr.hasMimeType("text/plain");
			// HTML counts as text only where the platform can hold HTML clips, matching the HTML
			// fallback in getPlainText.
			if (!has && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				has = descr.hasMimeType("text/html");
			return has;
		case 1:
			mime_type = "com.e1c.mobile/date";
			break;
		case 2:
			mime_type = "com.e1c.mobile/numeric";
			break;
		default:
			return false;
		}

		return descr.hasMimeType(mime_type);
	}

	@Keep
	public static String getHtml() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			return null;

		ClipData clip = getClipData("text/html");
		if (clip == null)
			return null;

		// Items of a clip may lack HTML even when the clip declares text/html, so each item is
		// scanned until one has it.
		for(int i = 0; i < clip.getItemCount(); i++) {
			ClipData.Item itm = clip.getItemAt(i);
			CharSequence csq = itm.getHtmlText();
			if (csq != null) {
				return csq.toString();
			}
		}

		return null;
	}

	@Keep
	public static void setHtmlText(String html, String plain) {
		// The plain text goes into the same item as the HTML, so readers that ignore HTML still
		// get text; no URI path is attached.
		setClip(
			App.sActivity, "html", null, plain,
			"text/html", html);
	}

	@Keep
	public static String getPlainText() {
		ClipData clip = getClipData("text/plain");
		if (clip != null) {
			for(int i = 0; i < clip.getItemCount(); i++) {
				ClipData.Item itm = clip.getItemAt(i);
				CharSequence csq = itm.getText();
				if (csq != null)
					return csq.toString();
			}
		}

		// Reached when there is no text/plain clip or no item carries text. Html.fromHtml strips
		// the markup, and a RuntimeException from it ends in null.
		String txt = getHtml();
		if (txt != null) {
			try {
				CharSequence chars = Html.fromHtml(txt);
				if (chars != null)
					return chars.toString();
			} catch(RuntimeException e) {
			}
		}

		return null;
	}

	public static void copyPlainText(Context context, String text) {
		setClip(context, "text", null, text, null, null);
	}

	@Keep
	public static void setPlainText(String text) {
		setClip(App.sActivity, "text", null, text, null, null);
	}

	@Keep
	public static String getDate() {
		ClipData clip = getClipData("com.e1c.mobile/date");
		if (clip != null) {
			for(int i = 0; i < clip.getItemCount(); i++) {
				ClipData.Item itm = clip.getItemAt(i);
				Uri uri = itm.getUri();
				if (uri != null)
					return uri.getLastPathSegment();
			}
		}

		return null;
	}

	@Keep
	public static void setDate(String lib_path, String comment) {
		// lib_path becomes the URI path and comment the item's plain text, so ordinary text
		// readers see the comment.
		setClip(
			App.sActivity, "date", lib_path, comment,
			"com.e1c.mobile/date", null);
	}

	@Keep
	public static String getNumeric() {
		ClipData clip = getClipData("com.e1c.mobile/numeric");
		if (clip != null) {
			for(int i = 0; i < clip.getItemCount(); i++) {
				ClipData.Item itm = clip.getItemAt(i);
				Uri uri = itm.getUri();
				if (uri != null)
					return uri.getLastPathSegment();
			}
		}

		return null;
	}

	@Keep
	public static void setNumeric(String lib_path, String comment) {
		setClip(
			App.sActivity, "numeric", lib_path, comment,
			"com.e1c.mobile/numeric", null);
	}

	private static void setClip(
		Context context,
		String label,
		String path,
		String plain_txt,
		String mime_type,
		String html_txt) {

		if (context == null)
			return;

		ClipboardManager clipboard = (ClipboardManager)context
		.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null)
			return;

		String[] mime_type_list;
		// text/plain is always declared, so every clip written here also passes
		// getClipData("text/plain").
		if (null != mime_type)
			mime_type_list = new String[]{mime_type, "text/plain"};
		else
			mime_type_list = new String[]{"text/plain"};

		ClipData.Item item;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
		&& null != mime_type
		&& 0 == "text/html".compareToIgnoreCase(mime_type))
			item = new ClipData.Item(
				plain_txt, html_txt, null, path != null ?
			    Uri.parse("content://" + mime_type + "/" + path) :
	    		null);
		else
			item = new ClipData.Item(
				plain_txt, null, path != null ?
		    		Uri.parse("content://" + mime_type + "/" + path) :
			    	null);

		ClipData clip = new ClipData(label, mime_type_list, item);
		// Replaces whatever primary clip was there before.
		clipboard.setPrimaryClip(clip);
	}

	private static ClipData getClipData(String mime_type) {
		if (null == App.sActivity)
			return null;

		ClipboardManager clipboard = (ClipboardManager)App
		.sActivity
		.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null)
			return null;

		if (!clipboard.hasPrimaryClip())
			return null;

		ClipDescription descr = clipboard.getPrimaryClipDescription();
		// The clip is fetched only after its declared MIME types are checked, so getters never see
		// a clip of another type.
		if (!descr.hasMimeType(mime_type))
			return null;

		return clipboard.getPrimaryClip();
	}
}
