package com.td.ispirit2015;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric (sdk 35) cannot launch embedded activities (ActivityThread.startActivityNow fails), so this shadow
 * runs the children of an ActivityGroup (ispirittab, messagetab, moreinfo) with ActivityControllers: each child has
 * the group as getParent() and its id as embedded id, and follows the group's resume/pause/stop/destroy.
 * Registered for all com.td tests in src/test/resources/com/td/robolectric.properties.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	@RealObject
	private LocalActivityManager real;
	private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
	private String currentId;
	private boolean resumed;

	@Implementation
	@SuppressWarnings("unchecked")
	protected Window startActivity(String id, Intent intent) throws Exception {
		ActivityController<? extends Activity> c = children.get(id);
		if (c != null && (c.get().isFinishing() || !c.get().getIntent().filterEquals(intent)
				|| (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
			destroyActivity(id, true);
			c = null;
		}
		if (currentId != null && !currentId.equals(id) && resumed && children.containsKey(currentId))
			children.get(currentId).pause();
		if (c == null) {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			c = Robolectric.buildActivity(cls, intent);
			children.put(id, c);
			embed(c.get(), id);
			c.create();
			embed(c.get(), id); // attach() in create() cleared them
			c.start().postCreate(null);
		}
		currentId = id;
		if (resumed)
			c.resume();
		return c.get().getWindow();
	}

	private void embed(Activity child, String id) {
		Activity parent = ReflectionHelpers.getField(real, "mParent");
		ReflectionHelpers.setField(Activity.class, child, "mParent", parent);
		org.robolectric.Shadows.shadowOf(child).setParent(parent);
		ReflectionHelpers.setField(Activity.class, child, "mEmbeddedID", id);
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> c = children.get(id);
		return c == null ? null : c.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : getActivity(currentId);
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
	}

	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}

	@Implementation
	protected void dispatchResume() {
		resumed = true;
		if (getCurrentActivity() != null)
			children.get(currentId).resume();
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (resumed && getCurrentActivity() != null)
			children.get(currentId).pause();
		resumed = false;
	}

	@Implementation
	protected void dispatchStop() {
		for (ActivityController<? extends Activity> c : children.values())
			c.stop();
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (String id : children.keySet().toArray(new String[0]))
			destroyActivity(id, finishing);
	}

	@Implementation
	protected Window destroyActivity(String id, boolean finish) {
		ActivityController<? extends Activity> c = children.remove(id);
		if (c == null)
			return null;
		try {
			c.pause().stop().destroy();
		} catch (RuntimeException e) {
			// a child already past these steps
		}
		if (id.equals(currentId))
			currentId = null;
		return c.get().getWindow();
	}

	@Implementation
	protected void removeAllActivities() {
		dispatchDestroy(true);
	}
}
