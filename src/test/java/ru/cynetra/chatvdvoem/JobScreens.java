package ru.cynetra.chatvdvoem;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowLooper;

/** Looks up what the user sees on the screens of ChatActivity, for the job tests. */
final class JobScreens {
    private JobScreens() {
    }

    /**
     * Clicks the view with this id, then runs the main looper so work the click posted is done on
     * return. A missing view fails with its resource name rather than a null pointer.
     */
    static void click(ChatActivity act, int id) {
        View v = act.findViewById(id);
        if (v == null) {
            throw new AssertionError("No view " + act.getResources().getResourceEntryName(id) + " on the screen");
        }
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The screen in the activity's container. */
    static Fragment shown(ChatActivity act) {
        return act.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Waits for a fragment of this type that is also resumed. A fragment just committed can sit in
     * the container before it is resumed.
     */
    static <T extends Fragment> T screen(ChatActivity act, Class<T> type) {
        JobSupport.waitUntil(type.getSimpleName() + " shown", () -> type.isInstance(shown(act)) && shown(act).isResumed());
        return type.cast(shown(act));
    }

    /** The showing dialog of a type, opened by any screen. */
    static <T extends DialogFragment> T dialog(ChatActivity act, Class<T> type) {
        // A one-slot array, because the lambda cannot assign a local. It keeps what the last check
        // found.
        Object[] found = new Object[1];
        JobSupport.waitUntil(type.getSimpleName() + " shown", () -> (found[0] = find(act.getSupportFragmentManager(), type)) != null);
        return type.cast(found[0]);
    }

    /**
     * Goes depth first through the fragments and the child managers of added ones, so a dialog
     * opened from a screen's own child manager is found too. Only a showing dialog counts; a
     * dismissed one still held by a manager is passed over.
     */
    private static Object find(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return f;
            }
            // Only an added fragment is asked for its child manager.
            Object inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Waits until a shown text view under root reads text, and returns it. */
    static TextView await(View root, String text) {
        TextView[] found = new TextView[1];
        JobSupport.waitUntil("\"" + text + "\" shown", () -> (found[0] = withText(layout(root), text)) != null);
        return found[0];
    }

    /** Whether a shown text view under root reads text now. */
    static boolean shows(View root, String text) {
        return withText(layout(root), text) != null;
    }

    /** The row of a list that shows text, once it does. */
    static View row(RecyclerView list, String text) {
        return list.findContainingItemView(await(list, text));
    }

    /** The text of a view in the first row of a list. */
    static String firstRowText(RecyclerView list, int id) {
        layout(list);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Null when the list has no row at position 0, as with an empty list.
        return first == null ? null : ((TextView) first.itemView.findViewById(id)).getText().toString();
    }

    /**
     * Measures and lays out the whole window, 1080 wide and at most 1920 tall, before each search.
     * Until a RecyclerView is laid out it has bound no rows, and there are no row views to search.
     */
    private static View layout(View root) {
        View top = root.getRootView();
        top.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
        return root;
    }

    /**
     * A view that is not VISIBLE is skipped with everything under it. The text must match exactly,
     * and the first match in depth-first order wins.
     */
    private static TextView withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = withText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
