/*
 * Drives DialogHelper inside Robolectric-built ClassicDelegateActivity instances and finds the
 * dialog it shows through ShadowAlertDialog.getLatestDialog. The first test checks the HTML
 * message, the positive button's callback and the dismissal. It then checks that a second show
 * call and tryReShowDialog bring back the same dialog object rather than building a new one. The
 * second test checks that once the owning activity is destroyed, tryReShowDialog leaves the old
 * dialog hidden, and that a show on a new activity builds a dialog owned by that activity.
 */
package com.dalriren.unity.localdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.minovex.solitairelib.ClassicDelegateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    @Test
    public void showsHtmlWithLinksAcceptsDismissesAndComesBack() {
        ClassicDelegateActivity activity = Robolectric.buildActivity(ClassicDelegateActivity.class).setup().get();
        // A one-element array lets the lambda count its calls, since a lambda can only capture
        // effectively final locals.
        int[] accepted = {0};
        DialogHelper.show(activity, "Read the <a href=\"https://example.com/terms\">terms</a>", "OK", () -> accepted[0]++);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.dialogtextView1);
        assertEquals("Read the terms", text.getText().toString());
        // The span range 0..14 covers the whole 14-character text "Read the terms", so the anchor
        // must survive as a URLSpan, not just as its text.
        assertEquals("https://example.com/terms", ((Spanned) text.getText()).getSpans(0, 14, URLSpan.class)[0].getURL());
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the asserts on the
        // callback count and on isShowing.
        ShadowLooper.idleMainLooper();
        assertEquals(1, accepted[0]);
        assertFalse(dialog.isShowing());

        // The message, label and callback here are all new, but the test only checks that the same
        // dialog object is shown again, not its content.
        DialogHelper.show(activity, "other", "other", () -> accepted[0] += 10);
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // After a manual dismiss, tryReShowDialog shows the same dialog again while its activity
        // is still alive.
        DialogHelper.tryReShowDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aRecreatedActivityGetsItsOwnDialog() {
        ActivityController<ClassicDelegateActivity> first = Robolectric.buildActivity(ClassicDelegateActivity.class).setup();
        DialogHelper.show(first.get(), "terms", "OK", () -> { });
        AlertDialog old = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        old.dismiss();
        first.pause().stop().destroy();
        DialogHelper.tryReShowDialog();
        assertFalse(old.isShowing());

        ClassicDelegateActivity second = Robolectric.buildActivity(ClassicDelegateActivity.class).setup().get();
        DialogHelper.show(second, "terms", "OK", () -> { });
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(old, shown);
        assertSame(second, shown.getOwnerActivity());
        assertTrue(shown.isShowing());
    }
}
