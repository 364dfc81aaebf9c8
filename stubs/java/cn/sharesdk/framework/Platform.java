// Stand-in for ShareSDK's Platform (a share/sign-in service account): with no service to reach,
// every action ends by telling the listener it failed (onError), never that it succeeded.
package cn.sharesdk.framework;

import android.content.Context;

public class Platform {
	public static final int ACTION_FOLLOWING_USER = 6;

	private final Context context;
	private final String name;
	private PlatformActionListener listener;

	Platform(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public Context getContext() {
		return context;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disable) {
	}

	public void followFriend(String account) {
		if (listener != null) {
			listener.onError(this, ACTION_FOLLOWING_USER,
					new IllegalStateException("no share service: " + name + " cannot follow " + account));
		}
	}
}
