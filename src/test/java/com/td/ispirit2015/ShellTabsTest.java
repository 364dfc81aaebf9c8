package com.td.ispirit2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.td.list.TreeView;
import com.td.list.messagelist;
import com.td.list.messagetab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTabsTest {
	@Before
	public void up() throws Exception {
		TestSupport.start();
	}

	@After
	public void down() {
		TestSupport.stop();
	}

	@Test
	public void messagesTabHostsTheListAndTheTreeAndShowsTheUnreadCount() throws Exception {
		Activity shell = TestSupport.login("zhangsan", "zs123456");
		messagetab tab = (messagetab) TestSupport.tab(shell, "message");
		assertTrue(tab.getLocalActivityManager().getCurrentActivity() instanceof messagelist);
		tab.findViewById(R.id.radio2).performClick();
		TestSupport.idle();
		assertTrue(tab.getLocalActivityManager().getCurrentActivity() instanceof TreeView);
		assertTrue(TestSupport.tab(shell, "settings") instanceof moreinfo);
		TestSupport.tasks.submit(() -> null).get(); // the tabs' own count checks are done first
		TestSupport.idle();
		shell.sendBroadcast(new Intent("messagepush").putExtra("smsnum", "3"));
		TestSupport.idle();
		assertEquals("消息(3)", ((TextView) shell.findViewById(R.id.tab_message)).getText().toString());
	}
}
