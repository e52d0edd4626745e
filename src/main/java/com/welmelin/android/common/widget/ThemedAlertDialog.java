/*
 * Wraps a platform AlertDialog behind a builder that passes title, message, content view, positive
 * button and cancelable setting straight to AlertDialog.Builder. Only the touch-outside setting is
 * held here; build applies it to the created dialog. show and dismiss act directly on that dialog.
 */
package com.welmelin.android.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * An alert dialog in the application's theme.
 */
public class ThemedAlertDialog {

    private final AlertDialog dialog;

    private ThemedAlertDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final AlertDialog.Builder builder;
        /**
         * Defaults to true and is only read in build, so it can be set in any order relative to
         * the other setters.
         */
        private boolean canceledOnTouchOutside = true;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setContentView(View view) {
            // The view replaces the standard message area's content as the dialog's custom view.
            builder.setView(view);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            canceledOnTouchOutside = cancel;
            return this;
        }

        public ThemedAlertDialog build() {
            // Each build creates a new dialog from the same underlying builder, so one Builder can
            // produce several dialogs with the same settings.
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return new ThemedAlertDialog(dialog);
        }
    }
}
