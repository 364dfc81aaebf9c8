package com.td.list;

import static com.td.list.NoticeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.view.tel_noview;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The phone book (area, area code, postcode) on the office server. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {
	@Before
	public void start() throws Exception {
		TestSupport.start();
	}

	@After
	public void stop() {
		TestSupport.stop();
	}

	private ListView search(tel_nosearch form, String area, String tel, String post) throws Exception {
		((EditText) form.findViewById(R.id.editArea)).setText(area);
		((EditText) form.findViewById(R.id.editTel_no)).setText(tel);
		((EditText) form.findViewById(R.id.editPost_no)).setText(post);
		form.findViewById(R.id.btnSearch).performClick();
		tel_noview result = follow(form, tel_noview.class);
		ListView list = (ListView) result.findViewById(R.id.resultlist);
		waitFor(() -> result.findViewById(R.id.linearLayout1).getVisibility() != android.view.View.VISIBLE);
		return list;
	}

	@Test
	public void findsByAreaCodeAndByArea() throws Exception {
		tel_nosearch form = open("wangwu", "ww123456", "tel_no", tel_nosearch.class);
		// nothing typed: the code's own prompt, no search
		form.findViewById(R.id.btnSearch).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请至少输入一项查询条件", shadowOf(prompt).getMessage().toString());
		assertNull(shadowOf(form).getNextStartedActivity());

		ListView list = search(form, "", "025", "");
		assertEquals(Arrays.asList("南京市", "南京市玄武区"), texts(list, R.id.areaText));
		list = search(form, "", "025", "210018");
		assertEquals(Arrays.asList("南京市玄武区"), texts(list, R.id.areaText));
		list = search(form, "上海", "", "");
		assertEquals(Arrays.asList("上海市"), texts(list, R.id.areaText));
		assertEquals(Arrays.asList("区号：021"), texts(list, R.id.telText));
	}
}
