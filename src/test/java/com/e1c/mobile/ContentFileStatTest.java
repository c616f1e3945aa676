package com.e1c.mobile;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentFileStatTest {
	static final String LIB = "content://media/external/images/media";
	static final String[] COLS = {"_id", "_display_name", "_data", "_size", "date_added", "date_modified"};
	static MatrixCursor rows;
	static File png;

	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
		public String getType(Uri u) { return "image/png"; }
		public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		Engine.reset();
		App.sActivity = Robolectric.buildActivity(App.class).get();
		Robolectric.buildContentProvider(Media.class).create("media");
		rows = new MatrixCursor(COLS);
		png = new File(App.sActivity.getCacheDir(), "a.png");
		Bitmap bm = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@After
	public void tearDown() {
		App.sActivity = null;
	}

	@Test
	public void listsMedia() {
		rows.addRow(new Object[] {11, "a.png", "/sdcard/a.png", 100, 1000, 2000});
		rows.addRow(new Object[] {12, "b.png", "/sdcard/b.png", 200, 3000, 4000});
		ContentFileStat stat = ContentFileStat.open(LIB);
		assertEquals(LIB + "/11", stat.getFirst());
		assertEquals(100, stat.getSize());
		assertEquals(1000, stat.getCreatedDate());
		assertEquals(2000, stat.getModifiedDate());
		assertEquals("/sdcard/a.png", stat.getData());
		assertEquals(Color.RED, stat.getThumbnail().getPixel(5, 5));
		assertEquals(LIB + "/12", stat.getNext());
		assertEquals(200, stat.getSize());
		assertEquals(3000, stat.getCreatedDate());
		assertEquals(4000, stat.getModifiedDate());
		assertEquals("/sdcard/b.png", stat.getData());
		assertNull(stat.getNext());
		stat.close();
	}

	@Test
	public void emptyAndMissing() {
		assertEquals(LIB + "/.", ContentFileStat.open(LIB).getFirst());
		assertNull(ContentFileStat.open("content://nothing/x"));
	}
}
