/*
 * Stand-in for the obfuscated support library's LinearLayoutManager: scrolls and reads the
 * positions of the ListView inside the RecyclerView stand-in.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null)
            recyclerView.listView.setSelection(position);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || recyclerView.listView.getChildCount() == 0)
            return RecyclerView.NO_POSITION;
        ListView list = recyclerView.listView;
        View first = list.getChildAt(0);
        // Checks only the first row's top edge, not whether a row's bottom fits, unlike the
        // library.
        int position = list.getFirstVisiblePosition() + (first.getTop() < 0 ? 1 : 0);
        return position < list.getCount() ? position : RecyclerView.NO_POSITION;
    }
}
