// Small stand-in for androidx.activity ComponentActivity: a plain platform Activity.
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
}
