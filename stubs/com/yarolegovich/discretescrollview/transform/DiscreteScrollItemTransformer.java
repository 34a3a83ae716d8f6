/* Stand-in for com.yarolegovich:discrete-scrollview (not served here): the item transformer type. */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    /** position: 0 at the centre, -1 and 1 one item to either side. */
    void transformItem(View item, float position);
}
