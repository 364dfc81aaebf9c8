/*
 * Declares two methods, each taking one View and returning nothing.
 */
package com.td.lib;

import android.view.View;

public interface EmptyViewMethodAccessor {

	void setEmptyView(View emptyView);

	

	void setEmptyViewInternal(View emptyView);

}
