// Small stand-in for androidx.core's commit-content listener: InputEventAdapter.c takes content an input method commits.
package j0;

import android.os.Bundle;

public interface d_2 {

    boolean c(e_2 inputContentInfo, int flags, Bundle opts);
}
