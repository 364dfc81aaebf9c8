package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.td.ispirit2015.DeptList;
import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.oaserver.OaServer;

import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The people and department pickers return what was chosen under the codes their callers expect. */
@RunWith(RobolectricTestRunner.class)
public class DiaryPickerTest {
	private OaServer server;
	private android.app.Activity shell;

	@Before
	public void logIn() throws Exception {
		server = TestSupport.start();
		shell = TestSupport.login("zhangsan","zs123456");
	}

	@After
	public void stop() {
		TestSupport.stop();
	}

	static Intent picker(Class<?> c, int request) {
		Bundle b = new Bundle();
		b.putParcelableArrayList("choosed", new ArrayList<>());
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), c).putExtras(b).putExtra("request", request);
	}

	static ArrayList<?> chosen(android.app.Activity a) {
		return shadowOf(a).getResultIntent().getParcelableArrayListExtra("mChoosedItems");
	}

	@Test
	public void aNameSearchPicksAPersonForTheMailForm() throws Exception {
		humanchooselist h = Robolectric.buildActivity(humanchooselist.class, picker(humanchooselist.class, 2)).setup().get();
		ListView lv = h.findViewById(R.id.humanchooselist);
		((EditText) h.findViewById(R.id.editname)).setText("lisi");
		TestSupport.waitFor(() -> lv.getAdapter().getCount() == 1);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		h.OnOK(null);
		assertEquals(3, shadowOf(h).getResultCode());
		assertEquals("李四", ((Map<?, ?>) chosen(h).get(0)).get("user_name"));
	}

	@Test
	public void departmentsListOnceAndAllOfThemBringTheirPeople() throws Exception {
		deptchoose d = Robolectric.buildActivity(deptchoose.class).setup().get();
		ListView lv = d.findViewById(R.id.humanchooselist);
		TestSupport.waitFor(() -> lv.getAdapter() != null);
		assertEquals(2, lv.getAdapter().getCount());
		d.Chooseall(null);
		d.OnOK(null);
		TestSupport.waitFor(d::isFinishing);
		assertEquals(2, shadowOf(d).getResultCode());
		assertEquals(4, chosen(d).size());

		// with the server gone OK says so and the screen stays
		deptchoose again = Robolectric.buildActivity(deptchoose.class).setup().get();
		TestSupport.waitFor(() -> ((ListView) again.findViewById(R.id.humanchooselist)).getAdapter() != null);
		again.Chooseall(null);
		server.stop();
		again.OnOK(null);
		TestSupport.waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
		assertEquals(again.getString(R.string.connection_failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(!again.isFinishing());
	}

	@Test
	public void theDepartmentSearchReturnsTheCheckedDepartment() throws Exception {
		DeptList d = Robolectric.buildActivity(DeptList.class).setup().get();
		ListView lv = d.findViewById(R.id.humanchooselist);
		TestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		((EditText) d.findViewById(R.id.editname)).setText("技术");
		TestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		d.OnOK(null);
		assertEquals(9, shadowOf(d).getResultCode());
		assertEquals("2", ((Map<?, ?>) chosen(d).get(0)).get("dept_id"));
	}
}
