// Small stand-in for androidx.activity (activity-result): receives an ActivityResult.
package androidx.activity.result;

public interface ActivityResultCallback {

    void onActivityResult(Object result);
}
