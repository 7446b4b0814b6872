// Stand-in for the view-binding interface that data binding 9.x's ViewDataBinding implements (not served).
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
