package com.GalviTia.Eric;

import android.os.AsyncTask;

/** The common base of the tasks that fetch a track's information for the track info dialog. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
