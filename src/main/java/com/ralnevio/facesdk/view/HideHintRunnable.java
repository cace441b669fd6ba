/*
 * Clears the given view's hint when run; it is used as the end action of the fade-out.
 */
package com.ralnevio.facesdk.view;

class HideHintRunnable implements Runnable {
    final NotificationTextView textView;

    HideHintRunnable(NotificationTextView view) {
        textView = view;
    }

    @Override
    public void run() {
        this.textView.setHintText(null);
    }
}
