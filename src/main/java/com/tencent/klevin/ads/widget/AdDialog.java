/*
 * Builds and wraps a confirmation dialog inflated from one layout, with a title, a message or
 * custom content, a close button, and either a negative/positive pair or a single button. The
 * Builder inflates the view in its constructor and fills it through chained setters that change
 * the views at once. create() puts the same Dialog into an AdDialog and attaches click handlers
 * that call the stored listener, if any, and then dismiss. Those handlers read the Builder's
 * listener fields at click time, so listener setters called after create() still take effect.
 * AdDialog itself only forwards show, dismiss, isShowing and the dismiss listener to the wrapped
 * Dialog.
 */
package com.tencent.klevin.ads.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.klevin.R;

public class AdDialog {
    private Dialog dialog;

    private AdDialog(Dialog dialog) {
        this.dialog = dialog;
        // The transparent window background lets the inflated layout supply the dialog's visible
        // shape, and with cancelable off the back key cannot close it, so it closes through
        // dismiss() or a button.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
    }

    public void show(Context context) {
        // Shows only when given an Activity that is not finishing; any other Context, such as an
        // application context, makes this call do nothing.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            if (this.dialog != null) {
                this.dialog.show();
            }
        }
    }

    public void dismiss() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    public boolean isShowing() {
        if (this.dialog != null) {
            return this.dialog.isShowing();
        }
        return false;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (this.dialog != null) {
            this.dialog.setOnDismissListener(listener);
        }
    }

    public interface PositiveButtonListener {
        void onClick();
    }

    public interface NegativeButtonListener {
        void onClick();
    }

    public interface SingleButtonListener {
        void onClick();
    }

    /**
     * Holds the Dialog and its child views from construction on; each setter edits a view directly
     * and returns the builder for chaining.
     */
    public static class Builder {
        private Dialog dialog;
        private Button closeButton;
        private Button negativeButton;
        private Button positiveButton;
        private Button singleButton;
        private TextView titleView;
        private TextView messageView;
        private FrameLayout contentLayout;
        private NegativeButtonListener negativeListener;
        private PositiveButtonListener positiveListener;
        private SingleButtonListener singleListener;

        public Builder(Context context) {
            dialog = new Dialog(context);
            View view = LayoutInflater.from(context).inflate(R.layout.klevin_dialog_confim, null);
            titleView = view.findViewById(R.id.klevin_close_title);
            messageView = view.findViewById(R.id.klevin_close_message);
            closeButton = view.findViewById(R.id.klevin_close_button);
            negativeButton = view.findViewById(R.id.klevin_close_negativeButton);
            positiveButton = view.findViewById(R.id.klevin_close_positiveButton);
            singleButton = view.findViewById(R.id.klevin_single_button);
            contentLayout = view.findViewById(R.id.klevin_dialog_content);
            dialog.setContentView(view);
        }

        public Builder setTitle(String title) {
            titleView.setText(title);
            return this;
        }

        public Builder setMessage(String message) {
            messageView.setText(message);
            return this;
        }

        public Builder setNegativeButton(String text, NegativeButtonListener listener) {
            negativeButton.setText(text);
            negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, PositiveButtonListener listener) {
            positiveButton.setText(text);
            positiveListener = listener;
            return this;
        }

        public Builder setCloseButtonVisible(boolean visible) {
            closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            return this;
        }

        /**
         * Hides the negative and positive buttons, and nothing shown here makes them visible
         * again, so a later setNegativeButton or setPositiveButton only changes hidden text.
         */
        public Builder setSingleButton(String text, SingleButtonListener listener) {
            negativeButton.setVisibility(View.GONE);
            positiveButton.setVisibility(View.GONE);
            singleButton.setVisibility(View.VISIBLE);
            singleButton.setText(text);
            singleListener = listener;
            return this;
        }

        /**
         * Clears whatever the content frame held before adding the view, and hides the message, so
         * a later setMessage sets text that stays hidden.
         */
        public Builder setContentView(View view) {
            messageView.setVisibility(View.GONE);
            contentLayout.removeAllViews();
            contentLayout.addView(view);
            return this;
        }

        /**
         * Each button handler calls its listener first and dismisses after, so the listener runs
         * while the dialog is still showing.
         */
        public AdDialog create() {
            AdDialog dialog = new AdDialog(this.dialog);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (negativeListener != null) {
                        negativeListener.onClick();
                    }
                    dialog.dismiss();
                }
            });
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (positiveListener != null) {
                        positiveListener.onClick();
                    }
                    dialog.dismiss();
                }
            });
            singleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (singleListener != null) {
                        singleListener.onClick();
                    }
                    dialog.dismiss();
                }
            });
            // The close button only dismisses and calls no button listener, though a dismiss
            // listener set on the AdDialog still runs.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            return dialog;
        }
    }

}
