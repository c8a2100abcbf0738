/*
 * Builds the incoming-call screen entirely in code and returns it as one view tree for the caller
 * to attach. A dark full-screen frame holds two radial glows behind a centred vertical column,
 * which stacks a caption, a circular avatar, the name, the subtitle, a pulsing waiting line, a row
 * of reject and accept buttons and a closing hint. The caller's two click listeners are wired
 * straight onto the buttons, and the class keeps no state of its own. When an http(s) avatar URL
 * is given, Glide loads it in the background and the finished drawable replaces the letter avatar.
 * All sizes pass through a density conversion, so margins and diameters are in dp.
 */
package com.a8q9.yanxi;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Shared "incoming call" content view: avatar, name, subtitle and
 * Hang up / Answer buttons.
 */
public final class CallUi {
    /**
     * Static helpers only, so the class cannot be instantiated.
     */
    private CallUi() {}

    public static View build(Context ctx, String name, String subtitle,
                             View.OnClickListener onAccept, View.OnClickListener onReject) {
        // Passes a null avatar URL, so this overload always keeps the letter avatar.
        return build(ctx, name, subtitle, null, onAccept, onReject);
    }

    /** avatarUrl: the character's avatar URL; if it is an http(s) URL it replaces
     *  the first-letter avatar once loaded, otherwise the letter avatar stays. */
    public static View build(Context ctx, String name, String subtitle, String avatarUrl,
                             View.OnClickListener onAccept, View.OnClickListener onReject) {
        FrameLayout root = new FrameLayout(ctx);
        // The glows fade to a transparent colour with these same RGB values, so their edges blend
        // into this background.
        root.setBackgroundColor(0xFF0B0F16);

        // soft glows at the top and bottom
        addGlow(ctx, root, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 560, -180, 0x558B7CF6);
        // Both glows are added before the column, and FrameLayout draws children in the order they
        // were added, so the glows stay behind all the content.
        addGlow(ctx, root, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 520, -200, 0x335EA8F5);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // The column fills the root, and its children are stacked from the top using their top
        // margins, not centred vertically.
        root.addView(col, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView top = new TextView(ctx);
        top.setText("来电");
        top.setTextColor(0x80FFFFFF);
        top.setTextSize(13f);
        top.setLetterSpacing(0.18f);
        top.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(ctx, 92);
        col.addView(top, tlp);

        // letter avatar; replaced by the loaded photo if an avatar URL is given
        TextView ava = new TextView(ctx);
        // The letter avatar falls back to a fixed character when the name is null or empty.
        ava.setText(firstChar(name));
        ava.setTextColor(0xFFFFFFFF);
        ava.setTextSize(44f);
        ava.setTypeface(Typeface.DEFAULT_BOLD);
        ava.setGravity(Gravity.CENTER);
        GradientDrawable avaBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{ 0xFF9B8CFF, 0xFF5EA8F5 });
        avaBg.setShape(GradientDrawable.OVAL);
        // thin translucent-white ring
        avaBg.setStroke(dp(ctx, 2), 0x66FFFFFF);
        ava.setBackground(avaBg);
        ava.setShadowLayer(dp(ctx, 18), 0, dp(ctx, 8), 0x558B7CF6);
        // Width and height are both 116dp, so the oval background draws as a circle; the Glide
        // target below asks for the same size.
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(dp(ctx,116), dp(ctx,116));
        alp.topMargin = dp(ctx, 26);
        col.addView(ava, alp);
        // asynchronously swap in the character's avatar as a circle-cropped
        // drawable, replacing the letter-avatar background above
        if (avatarUrl != null && !avatarUrl.isEmpty() && avatarUrl.startsWith("http")) {
            // The id is assigned only when a photo is requested, so the view can be found by this
            // id only in that case.
            ava.setId(R.id.call_avatar);
            Glide.with(ctx)
                .load(avatarUrl)
                .circleCrop()
                .into(new CustomTarget<Drawable>(dp(ctx,116), dp(ctx,116)) {
                    @Override public void onResourceReady(Drawable res, Transition<? super Drawable> t) {
                        // The letter is cleared so it is not drawn on top of the photo.
                        ava.setText("");
                        ava.setBackground(res);
                    }
                    @Override public void onLoadCleared(Drawable p) {}
                });
        }

        TextView nm = new TextView(ctx);
        nm.setText(name);
        nm.setTextColor(0xFFFFFFFF);
        nm.setTextSize(30f);
        nm.setTypeface(Typeface.DEFAULT_BOLD);
        nm.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.topMargin = dp(ctx, 20);
        col.addView(nm, nlp);

        TextView sub = new TextView(ctx);
        sub.setText(subtitle);
        sub.setTextColor(0xB3FFFFFF);
        sub.setTextSize(14f);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.topMargin = dp(ctx, 10);
        col.addView(sub, slp);

        // a subtle pulsing "waiting to answer" hint, 1.2s loop
        TextView waiting = new TextView(ctx);
        waiting.setText("正在等待接听");
        waiting.setTextColor(0x66FFFFFF);
        waiting.setTextSize(12f);
        waiting.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wlp.topMargin = dp(ctx, 16);
        col.addView(waiting, wlp);
        // Any Throwable thrown while setting up the animation is swallowed, so the screen is still
        // built, only without the pulse.
        try {
            ObjectAnimator anim = ObjectAnimator.ofFloat(waiting, "alpha", 0.3f, 1f);
            anim.setDuration(1200);
            // With REVERSE and INFINITE, alpha goes from 0.3 to 1 in 1200 ms and then back again,
            // so one full fade in and out takes 2400 ms.
            anim.setRepeatMode(ObjectAnimator.REVERSE);
            anim.setRepeatCount(ObjectAnimator.INFINITE);
            anim.start();
            // The endless pulse ends when the view leaves the screen (answered or dismissed), so
            // it doesn't hold the view, and goes on if the view is shown again.
            waiting.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                // The pulse was already started before attach; cancel() on detach makes
                // isStarted() false, so showing the view again restarts it.
                @Override public void onViewAttachedToWindow(View v) { if (!anim.isStarted()) anim.start(); }
                @Override public void onViewDetachedFromWindow(View v) { anim.cancel(); }
            });
        } catch (Throwable ignored) {}

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = dp(ctx, 58);

        // Reject is added first, so it sits on the left, and its 64dp right margin is the gap
        // between the two buttons.
        View rejBtn = roundButton(ctx, R.drawable.ic_call_end, 0xFFE5484D, 0xFFB4232A,
            "挂断", onReject);
        LinearLayout.LayoutParams rejLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rejLp.rightMargin = dp(ctx, 64);
        row.addView(rejBtn, rejLp);
        row.addView(roundButton(ctx, R.drawable.ic_call_accept, 0xFF22A06B, 0xFF137A4F,
            "接听", onAccept), new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(row, rlp);

        TextView hint = new TextView(ctx);
        hint.setText("锁屏或后台时会直接在这里响铃");
        hint.setTextColor(0x4DFFFFFF);
        hint.setTextSize(11f);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.topMargin = dp(ctx, 56);
        col.addView(hint, hlp);

        return root;
    }

    /**
     * Adds one square glow of sizeDp, with a radial gradient of radius sizeDp/2 that reaches full
     * transparency at the oval's edge. The offset becomes a top or bottom margin, and a negative
     * value pushes the glow past the screen edge. For example, the top glow is 560dp with -180dp,
     * so its top 180dp is off screen and the lower 380dp shows.
     */
    private static void addGlow(Context ctx, FrameLayout root, int gravity, int sizeDp, int offsetDp, int color) {
        View v = new View(ctx);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gd.setGradientRadius(dp(ctx, sizeDp/2));
        gd.setColors(new int[]{ color, 0x000B0F16 });
        v.setBackground(gd);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(ctx,sizeDp), dp(ctx,sizeDp));
        lp.gravity = gravity;
        // Only the TOP bits are tested, so any gravity without TOP, not only BOTTOM, gets the
        // offset as a bottom margin.
        if ((gravity & Gravity.TOP) == Gravity.TOP) lp.topMargin = dp(ctx, offsetDp);
        else lp.bottomMargin = dp(ctx, offsetDp);
        root.addView(v, lp);
    }

    /**
     * Builds one button: a vertical container holding a 76dp gradient circle with a 34dp icon, and
     * a label underneath. The same listener is set on both the circle and the container, so
     * tapping either the circle or the label fires it. The circle handles its own clicks, so a tap
     * on it does not also reach the container.
     */
    private static View roundButton(Context ctx, int iconRes, int c1, int c2,
                                    String label, View.OnClickListener click) {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        FrameLayout circle = new FrameLayout(ctx);
        GradientDrawable cbg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{ c1, c2 });
        cbg.setShape(GradientDrawable.OVAL);
        circle.setBackground(cbg);
        ImageView icon = new ImageView(ctx);
        icon.setImageResource(iconRes);
        // Tints the icon white whatever colours the drawable has.
        icon.setColorFilter(0xFFFFFFFF);
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(dp(ctx,34), dp(ctx,34), Gravity.CENTER);
        circle.addView(icon, ilp);
        circle.setOnClickListener(click);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(dp(ctx,76), dp(ctx,76));
        c.addView(circle, clp);
        TextView t = new TextView(ctx);
        t.setText(label);
        t.setTextColor(0xCCFFFFFF);
        t.setTextSize(12f);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(ctx, 10);
        c.addView(t, tlp);
        c.setOnClickListener(click);
        return c;
    }

    private static int dp(Context ctx, int v) {
        // Converts dp to pixels, rounding to the nearest pixel; at density 2.75, 116dp gives
        // Math.round(319.0), which is 319 px.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
    /**
     * Falls back to a fixed character for null or empty input; otherwise it returns the first
     * UTF-16 char.
     */
    private static String firstChar(String s) { return (s==null||s.isEmpty())?"言":s.substring(0,1); }
}
