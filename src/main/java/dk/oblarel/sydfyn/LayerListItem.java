/*
 * A row model for a layer list. It either wraps a map layer, with the layer's localized name and
 * the file path of its enabled-state icon, or holds plain text, a tag and a drawable resource.
 * toString returns the text, so list adapters that display items through toString show it.
 */
package dk.oblarel.sydfyn;

import android.content.Context;

import dk.zalvevan.db.NatureContentProviderHelper;

import helpers.ContentHelper;

import models.Layer;

public class LayerListItem {
    private final int mTag;
    private final Layer mLayer;
    private final String mIconPath;
    private final String mText;

    public LayerListItem(Context c, Layer layer) {
        mLayer = layer;
        NatureContentProviderHelper helper = new NatureContentProviderHelper(c);
        mText = helper.getLocalizedStringById(layer.getNameTextId());
        mIconPath = ContentHelper.getImagePathById(c,
                layer.getToggleButtonEnabledImageId());
        // A tag of -1 marks a row that wraps a layer; getLayer returns non-null only for those
        // rows.
        mTag = -1;
    }

    public LayerListItem(Context c, String text, int tag, int imageResId) {
        mTag = tag;
        mText = text;
        // Builds an android.resource URI from the package name and the numeric resource id.
        mIconPath = "android.resource://" + c.getPackageName() + "/"
                + imageResId;
        mLayer = null;
    }

    @Override
    public String toString() {
        return mText;
    }

    public Layer getLayer() {
        return mLayer;
    }

    public String getIconPath() {
        return mIconPath;
    }

    public int getTag() {
        return mTag;
    }
}
