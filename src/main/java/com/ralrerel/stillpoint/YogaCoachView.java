/*
 * Draws an animated figure on a canvas as a guide for a breathing or movement practice. Keywords
 * in the lowercased title choose the drawing: breathing titles get a seated figure whose chest and
 * ring swell, "bridge" gets its own figure, and others get a standing pose varied by "cat",
 * "child" or "twist". A ValueAnimator drives progress from 0 to 1 and back without end, and each
 * update redraws the view. The animator does not start by itself, so the owner calls play, pause,
 * replay and release.
 */
package com.ralrerel.stillpoint;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/** Lightweight illustrated movement guide drawn with canvas shapes and paths. */
public final class YogaCoachView extends View {
  private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint soft = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint skin = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint shirt = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pants = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint mat = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Each run lasts 5.2 seconds and the direction reverses on every repeat, so progress swings
   * 0→1→0.
   */
  private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
  private float progress;
  /**
   * Holds the lowercased title that onDraw and drawPose search for keywords.
   */
  private String practice = "";

  public YogaCoachView(Context c, String title) {
    super(c);
    practice = title.toLowerCase();
    line.setColor(0xFF194C41); line.setStrokeWidth(dp(8));
    line.setStrokeCap(Paint.Cap.ROUND); line.setStyle(Paint.Style.STROKE);
    soft.setColor(0xFFD4EBDE); soft.setStyle(Paint.Style.FILL);
    skin.setColor(0xFFB97E5E); shirt.setColor(0xFF23705B);
    pants.setColor(0xFF2B424E); mat.setColor(0xFF97C5B5);
    label.setColor(0xFF41655B); label.setTextSize(dp(13));
    label.setTextAlign(Paint.Align.CENTER);
    animator.setDuration(5200); animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setRepeatMode(ValueAnimator.REVERSE);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    // Every frame stores the value and invalidates the view, which leads to onDraw.
    animator.addUpdateListener(a -> { progress = (float) a.getAnimatedValue(); invalidate(); });
    setContentDescription("Animated human movement guide for " + title);
  }

  /**
   * Converts dp to pixels and rounds. At density 1.5, dp(13) is 19.5 + .5, which truncates to 20.
   */
  int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
  /**
   * isStarted stays true while paused, so a paused animation resumes instead of restarting.
   */
  public void play() { if (!animator.isStarted()) animator.start(); else animator.resume(); }
  public void pause() { if (animator.isRunning()) animator.pause(); }
  public void replay() { animator.cancel(); progress = 0; animator.start(); }
  /**
   * Stops the endless animator so it no longer keeps invalidating a view that is going away.
   */
  public void release() { animator.cancel(); }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h * .48f;
    // Adds cosine easing on top of the interpolator. A progress of 0.25 gives (1 − 0.707)/2 ≈
    // 0.146, while 0, 0.5 and 1 map to themselves.
    float p = (float) ((1 - Math.cos(progress * Math.PI)) / 2.0);
    canvas.drawRoundRect(dp(8), dp(8), w - dp(8), h - dp(8), dp(26), dp(26), soft);
    // Breathing keywords are checked first, so a title that matches both kinds is drawn as
    // breathing.
    if (practice.contains("anulom") || practice.contains("bhramari")
        || practice.contains("breath") || practice.contains("exhale")) {
      drawBreath(canvas, cx, cy, p);
    } else {
      drawPose(canvas, cx, cy, p);
    }
    // Once pause() is called, the footer shows the paused text at the next redraw.
    canvas.drawText(animator.isPaused() ? "Paused · continue when ready"
        : "Move only within a comfortable range", cx, h - dp(18), label);
  }

  void drawBreath(Canvas canvas, float cx, float cy, float p) {
    canvas.drawRoundRect(cx - dp(115), cy + dp(104), cx + dp(115), cy + dp(115),
        dp(8), dp(8), mat);
    // The shirt's half-width grows from 46 dp to 54 dp as p reaches 1, which looks like an inhale.
    float expand = dp(46) + p * dp(8);
    canvas.drawCircle(cx, cy - dp(82), dp(24), skin);
    canvas.drawArc(cx - dp(25), cy - dp(112), cx + dp(25), cy - dp(63),
        190, 160, false, pants);
    canvas.drawRoundRect(cx - expand, cy - dp(52), cx + expand, cy + dp(43),
        dp(28), dp(28), shirt);
    limb(canvas, cx - dp(34), cy - dp(26), cx - dp(82), cy + dp(38), skin, dp(15));
    limb(canvas, cx + dp(34), cy - dp(26), cx + dp(82), cy + dp(38), skin, dp(15));
    limb(canvas, cx - dp(18), cy + dp(38), cx - dp(82), cy + dp(93), pants, dp(22));
    limb(canvas, cx + dp(18), cy + dp(38), cx + dp(82), cy + dp(93), pants, dp(22));
    Paint indicator = new Paint(line); indicator.setAlpha(80); indicator.setStrokeWidth(dp(5));
    // The translucent ring's radius swings between 62 dp and 80 dp in step with the chest.
    canvas.drawCircle(cx, cy - dp(7), dp(62) + p * dp(18), indicator);
    // The prompt switches at p just above halfway, so it flips once per half cycle.
    canvas.drawText(p > .52f ? "Breathe comfortably" : "Release gently", cx, dp(34), label);
  }

  void drawPose(Canvas canvas, float cx, float cy, float p) {
    canvas.drawRoundRect(cx - dp(125), cy + dp(112), cx + dp(125), cy + dp(123),
        dp(8), dp(8), mat);
    // The mat is already drawn, and bridge replaces the standing figure entirely.
    if (practice.contains("bridge")) { drawBridge(canvas, cx, cy, p); return; }
    // The spine offset reaches up to 20 dp for cat and 52 dp for child, and swings from −9 dp to
    // +9 dp for twist. "cat" is tested before "child" and "twist".
    float spineCurve = practice.contains("cat") ? p * dp(20)
        : practice.contains("child") ? p * dp(52)
        : practice.contains("twist") ? (p - .5f) * dp(18) : 0;
    // At p = 1 in child pose, the head moves 52 dp sideways and drops 0.22 × 52 ≈ 11.4 dp.
    float headX = cx + spineCurve, headY = cy - dp(83) + Math.abs(spineCurve) * .22f;
    canvas.drawCircle(headX, headY, dp(24), skin);
    canvas.drawArc(headX - dp(25), headY - dp(26), headX + dp(25), headY + dp(22),
        188, 164, false, pants);
    Path torso = new Path();
    // The shoulders follow 58% of the offset while the hips stay centred, so the torso leans.
    float shoulder = cy - dp(48), hip = cy + dp(35), torsoX = cx + spineCurve * .58f;
    torso.moveTo(torsoX - dp(34), shoulder); torso.lineTo(torsoX + dp(34), shoulder);
    torso.lineTo(cx + dp(27), hip); torso.lineTo(cx - dp(27), hip); torso.close();
    canvas.drawPath(torso, shirt);
    // Arms rise by up to 76 dp with p, except in child pose, where they stay fixed at 8 dp.
    float armReach = practice.contains("child") ? dp(8) : p * dp(76);
    limb(canvas, torsoX - dp(27), shoulder + dp(8), cx - dp(48) - armReach * .35f,
        cy + dp(8) - armReach, skin, dp(16));
    limb(canvas, torsoX + dp(27), shoulder + dp(8), cx + dp(48) + armReach * .35f,
        cy + dp(8) - armReach, skin, dp(16));
    limb(canvas, cx - dp(18), hip, cx - dp(35), cy + dp(108), pants, dp(24));
    limb(canvas, cx + dp(18), hip, cx + dp(35), cy + dp(108), pants, dp(24));
  }

  void drawBridge(Canvas canvas, float cx, float cy, float p) {
    // The hips lift 42 dp, from cy + 36 dp at p = 0 to cy − 6 dp at p = 1, and the shirt and legs
    // follow.
    float hipY = cy + dp(36) - p * dp(42);
    canvas.drawCircle(cx - dp(91), cy + dp(18), dp(23), skin);
    canvas.drawRoundRect(cx - dp(76), cy, cx + dp(28), hipY + dp(24), dp(25), dp(25), shirt);
    limb(canvas, cx + dp(14), hipY, cx + dp(80), cy + dp(95), pants, dp(25));
    limb(canvas, cx - dp(2), hipY, cx + dp(42), cy + dp(102), pants, dp(25));
    limb(canvas, cx - dp(54), cy + dp(30), cx - dp(105), cy + dp(94), skin, dp(16));
  }

  void limb(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint, float wide) {
    // Works on a copy so the shared fill paints keep their style, at the cost of one Paint per
    // limb on each frame.
    Paint limb = new Paint(paint); limb.setStrokeWidth(wide);
    limb.setStrokeCap(Paint.Cap.ROUND); limb.setStyle(Paint.Style.STROKE);
    canvas.drawLine(x1, y1, x2, y2, limb);
  }
}
