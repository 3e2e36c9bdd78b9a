/*
 * Feeds RemoteInfoTask's metadata reader an asset's descriptor, offset and length, so the tags
 * come from just that asset's slice of the packed file.
 */
package com.GalviTia.Eric;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset, opened by its AssetFileDescriptor. */
public class AssetInfoTask extends RemoteInfoTask {

    public AssetInfoTask(CompletionListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        // The source must be an AssetFileDescriptor; any other object fails this cast.
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }
}
