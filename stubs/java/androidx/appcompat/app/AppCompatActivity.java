// Stand-in for AndroidX AppCompat's androidx.appcompat.app.AppCompatActivity (an AAR): a plain
// Activity, as the debug screens use nothing of AppCompat's own.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
