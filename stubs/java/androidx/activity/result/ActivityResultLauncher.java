// Small stand-in for androidx.activity (activity-result): starts an activity for a result; the activity implements it.
package androidx.activity.result;

import android.content.Intent;

public interface ActivityResultLauncher {

    void launch(Intent input);
}
