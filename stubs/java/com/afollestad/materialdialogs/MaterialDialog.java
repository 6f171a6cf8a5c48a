// Stand-in for material-dialogs 0.9's MaterialDialog (com.afollestad.materialdialogs), on the
// platform's android.app.AlertDialog: title, content, positive/neutral/negative buttons with their
// callbacks, cancelable, and single-choice items whose callback fires on a tap.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.util.Collection;

/**
 * Builds one platform AlertDialog from the Builder's fields and hands show, isShowing and dismiss
 * to it. A button click reaches its SingleButtonCallback, where one is set, with the matching
 * DialogAction. A tap on a list item passes the tapped row's view, index and text to the
 * single-choice callback.
 */
public class MaterialDialog {

    private final AlertDialog dialog;

    private MaterialDialog(final Builder builder) {
        AlertDialog.Builder b = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setMessage(builder.content)
                .setCancelable(builder.cancelable);
        if (builder.positiveText != null) {
            b.setPositiveButton(builder.positiveText, (d, which) -> callback(builder.onPositive, DialogAction.POSITIVE));
        }
        if (builder.neutralText != null) {
            b.setNeutralButton(builder.neutralText, (d, which) -> callback(builder.onNeutral, DialogAction.NEUTRAL));
        }
        if (builder.negativeText != null) {
            b.setNegativeButton(builder.negativeText, (d, which) -> callback(builder.onNegative, DialogAction.NEGATIVE));
        }
        if (builder.items != null) {
            // A tap calls the callback; the dialog closes when the callback accepts the choice.
            b.setSingleChoiceItems(builder.items, builder.selectedIndex, (d, which) -> {
                ListView list = ((AlertDialog) d).getListView();
                View itemView = list.getChildAt(which - list.getFirstVisiblePosition());
                if (builder.singleChoiceCallback != null
                        && builder.singleChoiceCallback.onSelection(this, itemView, which, builder.items[which])) {
                    dismiss();
                }
            });
        }
        dialog = b.create();
    }

    private void callback(SingleButtonCallback callback, DialogAction action) {
        if (callback != null) {
            callback.onClick(this, action);
        }
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public static class Builder {

        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText;
        private CharSequence neutralText;
        private CharSequence negativeText;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNeutral;
        private SingleButtonCallback onNegative;
        private boolean cancelable = true;
        private CharSequence[] items;
        private int selectedIndex = -1;
        private ListCallbackSingleChoice singleChoiceCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder content(int contentRes) {
            content = context.getText(contentRes);
            return this;
        }

        public Builder positiveText(int positiveRes) {
            return positiveText(context.getText(positiveRes));
        }

        public Builder positiveText(CharSequence message) {
            positiveText = message;
            return this;
        }

        public Builder neutralText(CharSequence message) {
            neutralText = message;
            return this;
        }

        public Builder negativeText(int negativeRes) {
            return negativeText(context.getText(negativeRes));
        }

        public Builder negativeText(CharSequence message) {
            negativeText = message;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            onNeutral = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder items(Collection collection) {
            items = new CharSequence[collection.size()];
            int i = 0;
            for (Object item : collection) {
                items[i++] = item.toString();
            }
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.singleChoiceCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
