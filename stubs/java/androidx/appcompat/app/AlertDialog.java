/*
 * Stand-in for AndroidX AppCompat's AlertDialog (not served here): the framework alert dialog,
 * built by a Builder that holds theme, title, message, view, single-choice items and buttons.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * AppCompat's AlertDialog extends AppCompatDialog; this stub extends the framework AlertDialog
 * instead.
 */
public class AlertDialog extends android.app.AlertDialog {
    private ListView list;

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public ListView getListView() {
        return list != null ? list : super.getListView();
    }

    public static class Builder {
        private final Context context;
        private final int theme;
        private CharSequence title, message;
        private View view;
        private ListAdapter items;
        private int checkedItem = -1;
        private DialogInterface.OnClickListener itemListener;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.theme = themeResId;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
            this.items = adapter;
            this.checkedItem = checkedItem;
            this.itemListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(2, text, listener);
        }

        private Builder button(int slot, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[slot] = text;
            buttonListeners[slot] = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context, theme);
            if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            // Unlike AppCompat, which uses the dialog's own list, this stub puts single-choice
            // items in a new ListView set as the dialog's view, and getListView returns that list.
            if (items != null) {
                ListView list = new ListView(dialog.getContext());
                list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                list.setAdapter(items);
                if (checkedItem >= 0) {
                    int checked = checkedItem;
                    list.setItemChecked(checked, true);
                    // Once shown, the checked row is the selected one.
                    list.post(() -> list.setSelection(checked));
                }
                list.setOnItemClickListener((parent, item, position, id) -> {
                    if (itemListener != null) itemListener.onClick(dialog, position);
                });
                dialog.list = list;
                dialog.setView(list);
            } else if (view != null) {
                dialog.setView(view);
            }
            int[] which = {BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE};
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] == null) continue;
                DialogInterface.OnClickListener listener = buttonListeners[i];
                dialog.setButton(which[i], buttonTexts[i], (d, w) -> {
                    if (listener != null) listener.onClick(d, w);
                });
            }
            return dialog;
        }
    }
}
