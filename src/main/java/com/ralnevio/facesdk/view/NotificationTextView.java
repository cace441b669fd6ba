/*
 * Shows short hint text that fades in, fades out one second after the last update, and can pulse
 * while the text stays unchanged. All timing runs through one main-looper handler. Each
 * setHintText call pushes back the hide, and a changed text restarts a 1.5 s timer before blinking
 * starts. Fading out stops the blink, and at the end of its animation it calls setHintText(null),
 * which hides the view and cancels both timers.
 */
package com.ralnevio.facesdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralnevio.facesdk.FaceSdkAttr;

public final class NotificationTextView extends AppCompatTextView {
    private boolean blinkingEnabled;
    private String hintText = "";

    private boolean blinking;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable hintHider = new Runnable() {
        @Override
        public void run() {
            fadeOutHint(NotificationTextView.this);
        }
    };

    private final Runnable blinkStarter = new Runnable() {
        @Override
        public void run() {
            startBlinking(NotificationTextView.this);
        }
    };

    public NotificationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void cancelScheduledBlink() {
        handler.removeCallbacks(blinkStarter);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray styled = context.getTheme().obtainStyledAttributes(attrs, FaceSdkAttr.notificationTextView, 0, 0);
        try {
            boolean showBlink = styled.getBoolean(FaceSdkAttr.notificationTextViewShowBlinking, false);
            setShowBlinkingAnimation(showBlink);
        } finally {
            styled.recycle();
        }
    }

    static void startBlinking(NotificationTextView instance) {
        // Blinking happens only if it is enabled by the attribute or the setter, and a second
        // start while already blinking is ignored.
        if (!instance.blinkingEnabled || instance.blinking) return;
        instance.blinking = true;
        View parentView = (View) instance.getParent();
        // Grows toward the parent's width but at most 1.5 times. A parent of 1080 with text 900
        // wide gives 1.2; with text 600 wide it gives 1.8, capped to 1.5.
        float scale = (float) parentView.getWidth() / instance.getWidth();
        scale = Math.min(scale, 1.5f);

        ScaleAnimation expand = new ScaleAnimation(
                1f, scale,
                1f, scale,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        expand.setDuration(1000);
        expand.setRepeatMode(Animation.REVERSE);
        expand.setRepeatCount(Animation.INFINITE);

        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(300);
        fade.setRepeatMode(Animation.REVERSE);
        fade.setRepeatCount(Animation.INFINITE);

        // Passing false lets the 300 ms fade and the 1000 ms scale keep their own interpolators;
        // both reverse forever until clearAnimation.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(fade);
        set.addAnimation(expand);
        instance.startAnimation(set);
    }

    static void fadeOutHint(NotificationTextView instance) {
        if (instance.blinkingEnabled) {
            instance.blinking = false;
            instance.clearAnimation();
        }
        instance.cancelScheduledBlink();
        instance.animate().withEndAction(new HideHintRunnable(instance)).alpha(0f).setDuration(250).start();
    }

    public void setHintText(final String text) {
        handler.removeCallbacks(hintHider);
        // Reposted on every call, so the hint stays up as long as updates arrive within a second.
        handler.postDelayed(hintHider, 1000);

        // The null check covers a hint that was already cleared. Repeating the same text skips
        // restarting the animations and the blink timer.
        if (hintText == null || !hintText.equals(text)) {
            hintText = text;

            if (blinkingEnabled) {
                blinking = false;
                clearAnimation();
            }

            cancelScheduledBlink();
            handler.postDelayed(blinkStarter, 1500);

            if (text == null || text.isEmpty()) {
                cancelScheduledBlink();
                handler.removeCallbacks(hintHider);
                setAlpha(0f);
                setVisibility(View.GONE);
            } else {
                // Text and visibility are applied when the 250 ms fade-in ends.
                animate().withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setText(text);
                        setVisibility(View.VISIBLE);
                    }
                }).alpha(1f).setDuration(250).start();
            }
        }
    }

    public void setShowBlinkingAnimation(boolean status) {
        blinkingEnabled = status;
    }
}
