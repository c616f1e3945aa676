package com.e1c.mobile;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
	@Before
	public void setUp() {
		Engine.reset();
		App.sActivity = Robolectric.buildActivity(App.class).get();
	}

	@After
	public void tearDown() {
		App.sActivity = null;
	}

	static void types(boolean text, boolean date, boolean numeric) {
		assertEquals(text, Clipboard.hasType(0));
		assertEquals(date, Clipboard.hasType(1));
		assertEquals(numeric, Clipboard.hasType(2));
	}

	@Test
	public void clipboardKinds() {
		types(false, false, false);
		assertNull(Clipboard.getPlainText());
		assertNull(Clipboard.getHtml());
		assertNull(Clipboard.getDate());
		assertNull(Clipboard.getNumeric());

		Clipboard.setPlainText("abc");
		assertEquals("abc", Clipboard.getPlainText());
		types(true, false, false);

		Clipboard.setHtmlText("<b>bold</b>", "bold");
		assertEquals("<b>bold</b>", Clipboard.getHtml());
		assertEquals("bold", Clipboard.getPlainText());
		((ClipboardManager) App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newHtmlText("h", "x", "<i>only</i>"));
		assertEquals("only", Clipboard.getPlainText());
		types(true, false, false);

		Clipboard.setDate("20240131120000", "31.01.2024");
		assertEquals("20240131120000", Clipboard.getDate());
		assertEquals("31.01.2024", Clipboard.getPlainText());
		assertNull(Clipboard.getNumeric());
		types(true, true, false);

		Clipboard.setNumeric("12.5", "12,5");
		assertEquals("12.5", Clipboard.getNumeric());
		assertNull(Clipboard.getDate());
		types(true, false, true);
		assertFalse(Clipboard.hasType(3));
	}
}
