package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves. Cordova's
 * CordovaInterface.getActivity() returns this type; the plug-ins only use what Activity has.
 */
public class AppCompatActivity extends Activity {
}
