// Small stand-in for androidx.core's view helper: hands content to a view, returns what it did not take.
package g0;

import android.view.ContentInfo;
import android.view.View;

public final class x_2 {

    public static Object g(View view, Object content) {
        return view.performReceiveContent((ContentInfo) content);
    }
}
