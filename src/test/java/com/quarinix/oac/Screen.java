package com.quarinix.oac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the player sees: the showing dialog, or else the activity's layout; and its buttons. */
public final class Screen {
    /**
     * The showing dialog, or else the layout's root view.
     */
    public final Object key;
    public final String text;
    private final List<Button> buttons = new ArrayList<>();
    private final AlertDialog dialog;

    private Screen(Activity activity) {
        Dialog latest = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        // Only a showing AlertDialog counts. A dismissed latest dialog falls back to the
        // activity's layout.
        if (latest instanceof AlertDialog && latest.isShowing()) {
            dialog = (AlertDialog) latest;
            ShadowAlertDialog shadow = shadowOf(dialog);
            out.append("dialog: ").append(shadow.getTitle()).append('\n');
            // The message line is added only when the message is non-empty.
            if (shadow.getMessage() != null && shadow.getMessage().length() > 0) out.append("  ").append(shadow.getMessage()).append('\n');
            if (shadow.getView() instanceof ListView) {
                ListView list = (ListView) shadow.getView();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    // "(*)" marks the checked row. With no row checked, every row reads "( )".
                    out.append("  ").append(i == list.getCheckedItemPosition() ? "(*) " : "( ) ")
                            .append(list.getAdapter().getItem(i)).append('\n');
                }
            }
            // Collects only the positive and negative buttons, and only when they are visible and
            // have text. The neutral button is never collected.
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0) {
                    buttons.add(button);
                }
            }
            key = dialog;
        } else {
            dialog = null;
            // The first child of the content view. When it is null the text is just "screen:\n".
            View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            key = root;
            out.append("screen:\n");
            if (root != null) collect(root, out);
        }
        StringBuilder row = new StringBuilder();
        for (Button button : buttons) row.append(" [").append(button.getText()).append(']');
        // Buttons form one row after the text. For example, OK and Cancel give "  [OK]
        // [Cancel]\n". With no buttons, nothing is added.
        text = out.append(row.length() > 0 ? " " + row + "\n" : "").toString();
    }

    private void collect(View view, StringBuilder out) {
        // Hidden views are skipped along with their children. Button is tested before TextView
        // because a Button is also a TextView.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            buttons.add((Button) view);
        } else if (view instanceof TextView) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    public static Screen of(Activity activity) {
        return new Screen(activity);
    }

    public boolean hasButtons() {
        return !buttons.isEmpty();
    }

    /**
     * Presses the button with this text, or with "positive" the screen's positive one (a dialog's
     * positive button, a layout's Yes or OK). Returns the button's text, or null when there is none.
     */
    public String press(String name) {
        for (Button button : buttons) {
            // In a layout, the positive button is the one whose resource entry name ends in _yes
            // or _ok.
            boolean positive = dialog != null ? button == dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    : button.getResources().getResourceEntryName(button.getId()).matches(".*_(yes|ok)");
            boolean negative = dialog != null && button == dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            // "positive" and "negative" match by role. Any name also matches button text, ignoring
            // case. The first match in collection order is pressed.
            if (("positive".equalsIgnoreCase(name) && positive) || ("negative".equalsIgnoreCase(name) && negative)
                    || button.getText().toString().equalsIgnoreCase(name)) {
                button.performClick();
                // Lets whatever the click posted run before returning.
                Host.idle(10);
                return button.getText().toString();
            }
        }
        return null;
    }
}
