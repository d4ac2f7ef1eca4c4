// Stand-in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding), which the
// registry does not serve: only the member that ActivityMainBinding calls.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
