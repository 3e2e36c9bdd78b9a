/*
 * Stand-in for the obfuscated support library's PreferenceFragmentCompat: a framework Fragment
 * showing its preference screen in a ListView. Fields: a_4 the preference manager, b has
 * preferences, c_3 view created, d_3 the preferences XML (res/xml/preferences), e the handler whose
 * message 1 binds the screen to the view. a() is run from onCreate; a(key) finds a preference.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment {

    public PreferenceManager a_4;
    public boolean b;
    public boolean c_3;
    public int d_3;
    private ListView list;

    public final Handler e = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && list != null && a_4.b != null)
                a_4.b.screen.bind(list);
        }
    };

    public abstract void a();

    public Preference a(String key) {
        return a_4.b != null ? a_4.b.b(key) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_4 = new PreferenceManager(getActivity());
        d_3 = getResources().getIdentifier("preferences", "xml", getActivity().getPackageName());
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shows the screen in a framework ListView, where the library builds a RecyclerView from
        // its own layout.
        list = new ListView(getActivity());
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        c_3 = true;
        if (b)
            e.obtainMessage(1).sendToTarget();
    }
}
