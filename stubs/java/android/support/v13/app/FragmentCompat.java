/*
 * Stand-in for support-v13's FragmentCompat (not available here): only the nested permission
 * callback interface the code implements.
 */
package android.support.v13.app;

public class FragmentCompat {

    public interface OnRequestPermissionsResultCallback {

        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
