package com.td.list;

import static com.td.list.NoticeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.lib.SideBar;
import com.td.view.contactview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The address book by pinyin, its letter bar, search and sync; a contact's card. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
	/** The device's contacts: raw contacts and data rows, looked up by number as the phone filter does. */
	public static class DeviceContacts extends ContentProvider {
		static int rawContacts;
		static final List<ContentValues> data = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			if (uri.getPathSegments().get(0).equals("raw_contacts"))
				return ContentUris.withAppendedId(uri, ++rawContacts);
			data.add(new ContentValues(values));
			return ContentUris.withAppendedId(uri, data.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { Phone.NUMBER });
			String number = uri.getLastPathSegment();
			for (ContentValues v : data)
				if (Phone.CONTENT_ITEM_TYPE.equals(v.getAsString(ContactsContract.Data.MIMETYPE)) && number.equals(v.getAsString(Phone.NUMBER)))
					c.addRow(new Object[] { number });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void start() throws Exception {
		TestSupport.start();
		DeviceContacts.rawContacts = 0;
		DeviceContacts.data.clear();
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
	}

	@After
	public void stop() {
		TestSupport.stop();
	}

	private void syncAndWait(View button) throws Exception {
		ShadowToast.reset();
		button.performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
	}

	@Test
	public void listByInitialsLetterBarSearchAndSync() throws Exception {
		contactlist screen = open("wangwu", "ww123456", "address", contactlist.class);
		ListView list = (ListView) screen.findViewById(R.id.contactlist);
		waitFor(() -> rows(list).size() == 7);
		assertEquals(Arrays.asList("陈静", "李明", "刘洋", "孙丽", "王芳", "赵强", "周杰"), texts(list, R.id.textName));
		List<String> headers = new ArrayList<>();
		for (View row : rows(list)) {
			TextView catalog = (TextView) row.findViewById(R.id.catalogTv);
			headers.add(catalog.getVisibility() == View.VISIBLE ? catalog.getText().toString() : "");
		}
		assertEquals(Arrays.asList("C", "L", "", "S", "W", "Z", ""), headers);

		// touching "W" on the letter bar jumps to 王芳
		SideBar bar = (SideBar) screen.findViewById(R.id.mySideBar);
		bar.layout(0, 0, 40, 270);
		float y = (Arrays.asList(SideBar.LETTERS).indexOf("W") + 0.5f) * 10;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 20, y, 0));
		assertEquals("W", ((TextView) screen.findViewById(R.id.letterTv)).getText().toString());
		assertEquals(4, list.getSelectedItemPosition());

		// typing part of a name leaves only the matches
		((EditText) screen.findViewById(R.id.editname)).setText("liu");
		assertEquals(Arrays.asList("刘洋"), texts(list, R.id.textName));
		((EditText) screen.findViewById(R.id.editname)).setText("");
		assertEquals("陈静", texts(list, R.id.textName).get(0));

		// syncing twice leaves one device contact per person
		syncAndWait(screen.findViewById(R.id.btnsynchronizations));
		assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
		syncAndWait(screen.findViewById(R.id.btnsynchronizations));
		assertEquals(7, DeviceContacts.rawContacts);

		// with the server gone the sync says it failed
		TestSupport.server.stop();
		syncAndWait(screen.findViewById(R.id.btnsynchronizations));
		assertEquals(screen.getString(R.string.synchronization_false), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cardShowsDetailsAndKnowsItIsSynced() throws Exception {
		contactlist screen = open("wangwu", "ww123456", "address", contactlist.class);
		ListView list = (ListView) screen.findViewById(R.id.contactlist);
		waitFor(() -> rows(list).size() == 7);
		clickRow(list, texts(list, R.id.textName).indexOf("王芳"));
		contactview card = follow(screen, contactview.class);
		LinearLayout fields = (LinearLayout) card.findViewById(R.id.linearLayout1);
		waitFor(() -> fields.getChildCount() > 2);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < fields.getChildCount(); i++)
			if (fields.getChildAt(i) instanceof LinearLayout)
				for (int j = 0; j < ((LinearLayout) fields.getChildAt(i)).getChildCount(); j++)
					texts.add(((TextView) ((LinearLayout) fields.getChildAt(i)).getChildAt(j)).getText().toString());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("手机", "13911110001", "电子邮件", "wangfang@oa.local", "王芳")));

		syncAndWait(card.findViewById(R.id.btnsynchronization));
		assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
		syncAndWait(card.findViewById(R.id.btnsynchronization));
		assertEquals("该联系人已同步", ShadowToast.getTextOfLatestToast());
		assertEquals(1, DeviceContacts.rawContacts);
	}
}
