/*
 * Wraps a route category for display in a list, resolving its localized name and toggle-enabled
 * icon path once, at construction time, through the content provider helper.
 */
package dk.oblarel.sydfyn;

import android.content.Context;

import dk.zalvevan.db.NatureContentProviderHelper;

import helpers.ContentHelper;

import models.RouteCategory;

public class RouteCategoryListItem {

	private final RouteCategory mRouteCategory;
	private final String mText;
	private final String mIconPath;
    private final int mTag;

	public RouteCategoryListItem(Context a_context, RouteCategory a_routeCategory) {
		mRouteCategory = a_routeCategory;
		final NatureContentProviderHelper helper = new NatureContentProviderHelper(a_context);
		mText = helper.getLocalizedStringById(a_routeCategory.getNameTextId());
		mIconPath = ContentHelper.getImagePathById(a_context, a_routeCategory.getToggleButtonEnabledImageId());
        // The tag is always -1 for items built by this constructor.
        mTag = -1;
	}

	@Override
	public String toString() {
		return mText;
	}

	public RouteCategory getRouteCategory() {
		return mRouteCategory;
	}

	public String getIconPath() {
		return mIconPath;
	}

    public int getTag() {
        return mTag;
    }

}
