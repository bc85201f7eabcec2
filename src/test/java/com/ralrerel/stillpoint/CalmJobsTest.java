package com.ralrerel.stillpoint;

import static com.ralrerel.stillpoint.BreathingRhythm.Phase.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs J1–J10: the shell, onboarding and the calm tools, tapped through MainActivity. */
public class CalmJobsTest extends AppTest {
  /** The first view of type c in the latest dialog. */
  <T extends View> T inDialog(Class<T> c) { return first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), c); }
  <T extends View> T first(View v, Class<T> c) {
    if (c.isInstance(v)) return c.cast(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T f = first(((ViewGroup) v).getChildAt(i), c); if (f != null) return f; }
    return null;
  }
  void select(int position) { inDialog(Spinner.class).setSelection(position); idleFor(100); }
  boolean dialogShowing() { return ShadowDialog.getLatestDialog().isShowing(); }

  @Test public void j1_opensOnTodayAndBackReturnsToTheSection() {
    start();
    assertTrue(shows("How are you feeling?") && shows("Urgent help"));
    for (String tab : activity.tabs) assertTrue(tab, shows(tab));
    assertFalse("back arrow hidden on a top screen", shows("‹"));
    tap("Plan"); tap("Food diary");
    assertTrue(shows("‹") && shows("FOOD AND MOOD"));
    tap("‹");
    assertTrue(shows("Your daily plan")); assertFalse(shows("‹"));
    tap("Food diary"); activity.onBackPressed(); idle();
    assertTrue(shows("Your daily plan")); assertFalse(shows("‹")); assertFalse(activity.isFinishing());
  }

  @Test public void j2_onboardingSavesTheChoicesOrIsSkipped() {
    launch();
    assertTrue(shows("Choose guidance language"));
    item("English"); tap("Continue");
    item("Overthinking"); item("Gentle vibration");
    assertEquals("English", prefs().getString("guidance_language", null));
    assertEquals("Overthinking", prefs().getString("main_trigger", null));
    assertEquals("Gentle vibration", prefs().getString("preferred_tool", null));
    assertTrue(prefs().getBoolean("onboarding_complete", false));
    assertEquals("Your private recovery plan is ready", toast());
    assertTrue(shows("How are you feeling?"));

    prefs().edit().clear().commit(); launch(); tap("Skip for now");
    assertEquals("Hinglish", prefs().getString("guidance_language", null));
    assertTrue(prefs().getBoolean("onboarding_complete", false));
    prefs().edit().clear().commit(); launch(); ShadowAlertDialog.getLatestAlertDialog().cancel(); idle();
    assertTrue(prefs().getBoolean("onboarding_complete", false)); assertNull(prefs().getString("guidance_language", null));
  }

  @Test public void j3_urgentHelpDialsOpensPanicFlowOrSharesWithTrustedPerson() {
    start();
    tap("Urgent help"); item("I may be in immediate danger"); tap("Call 112");
    Intent dial = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction()); assertEquals("tel:112", dial.getDataString());
    tap("Urgent help"); item("panic");
    assertTrue(shows("What is this moment like for you?")); tap("Not now");
    tap("Urgent help"); item("trusted person");
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test public void j4_calmMeNowRecordsScoresAndOffersMoreSupport() {
    start();
    tap("Explore support options");
    select(1); tap("Try a support exercise");
    assertTrue(shows("Breathe in")); tap("Finish when ready");
    for (int i = 0; i < 4; i++) tap("I'm ready for the next step");
    assertTrue(shows("STEP 5 OF 5")); tap("Complete grounding");
    assertTrue(shows("What do you notice now?"));
    select(3); tap("Save check-in");
    assertEquals(4, prefs().getInt("calm_before", 0));
    assertEquals(8, prefs().getInt("calm_after", 0));
    assertEquals(1, prefs().getInt("handled_moments", 0));
    assertTrue(shows("Choose another kind of support"));
  }

  @Test public void j5_breathingResetFollowsTheRhythmForOneMinute() {
    start(); tap("Calm"); tap("Breathing reset");
    TextView cue = (TextView) find("Breathe in");
    assertNotNull(cue);
    idleFor(4000); assertEquals("Hold softly", cue.getText().toString());
    idleFor(2000); assertEquals("Breathe out slowly", cue.getText().toString());
    idleFor(6000); assertEquals("Breathe in", cue.getText().toString());
    idleFor(48000); assertEquals("Continue when you are ready", cue.getText().toString());
    tap("Done"); assertFalse(dialogShowing());
  }

  @Test public void j6_groundingWalksFiveStepsOrStops() {
    start(); tap("Grounding");
    assertTrue(shows("STEP 1 OF 5") && shows("Find 5 things you can see"));
    for (int i = 0; i < 4; i++) tap("I'm ready for the next step");
    assertTrue(shows("STEP 5 OF 5") && shows("Notice 1 thing you can taste"));
    tap("Complete grounding");
    assertFalse(dialogShowing()); assertTrue(toast().startsWith("Grounding ended"));
    tap("Grounding"); tap("Stop grounding"); assertFalse(dialogShowing());
  }

  @Test public void j7_quickCheckInConfirmsTheIntensity() {
    start(); tap("Calm"); tap("Quick check-in");
    item("Anxious");
    assertEquals("Check-in saved · 5 · Anxious", toast());
  }

  @Test public void j8_mindfulnessGuidesInEnglishHindiOrBothAndCountsPractice() {
    start(); tap("Calm"); tap("Mindfulness coach");
    for (String t : new String[]{"One-minute arrival", "Feet and hands", "Three-senses reset", "Notice and name", "Mini body scan", "Muscle release",
        "Thought clouds", "Self-kindness pause", "Mindful walk", "Sleep wind-down", "Safe-place orientation", "Five-minute practice"}) assertTrue(t, shows(t));
    tap("One-minute arrival"); idleFor(100);
    TextView guide = (TextView) find("Find a comfortable position");
    assertTrue(guide.getText().toString().contains("हिंदी निर्देश\nआरामदायक स्थिति"));
    select(1);
    assertTrue(guide.getText().toString().startsWith("आरामदायक स्थिति")); assertFalse(guide.getText().toString().contains("Find a comfortable"));
    assertEquals("Hindi", prefs().getString("instructor_language", null));
    select(0);
    assertTrue(guide.getText().toString().startsWith("Find a comfortable position")); assertFalse(guide.getText().toString().contains("आराम"));
    tap("Mark practised");
    assertEquals(1, prefs().getInt("mindfulness_sessions", 0)); assertFalse(dialogShowing());
  }

  @Test public void j9_yogaCoachStartsPausesReplaysAndCountsPractice() {
    // Robolectric runs a started animator to its end at once, moving the clock 10.4 s past the cues;
    // animations off (duration scale 0, a device setting) keep the clock where the test puts it.
    ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 0f));
    start(); tap("Calm"); tap("Yoga & pranayama"); tap("Anulom Vilom");
    assertNotNull(inDialog(YogaCoachView.class));
    TextView cue = (TextView) find("Press Start when you are ready.");
    tap("▶ Start"); assertTrue(shows("Ⅱ Pause"));
    assertTrue(cue.getText().toString().startsWith("Settle into a comfortable position."));
    idleFor(5400); assertTrue(cue.getText().toString().startsWith("Breathe in gently"));
    tap("Ⅱ Pause"); assertTrue(shows("▶ Resume"));
    idleFor(6000); assertTrue(cue.getText().toString().startsWith("Breathe in gently"));
    tap("↻ Replay"); assertTrue(shows("Ⅱ Pause"));
    assertTrue(cue.getText().toString().startsWith("Settle into"));
    tap("Read detailed instructions");
    assertTrue(shows("Close the right nostril gently")); tap("Close");
    tap("Mark practised");
    assertEquals(1, prefs().getInt("yoga_sessions", 0)); assertFalse(dialogShowing());
  }

  @Test public void j10_trustedSupportSharesAPreparedMessage() {
    start(); tap("Calm"); tap("Trusted support");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("difficult moment"));
  }

  @Test public void breathingRhythmPhasesOverACycleAndWrapAtTwelve() {
    String phases = "IIIIHHEEEEEE", starts = "S...S.S.....";
    for (int s = 0; s < 24; s++) {
      char p = phases.charAt(s % 12);
      assertEquals("second " + s, p == 'I' ? INHALE : p == 'H' ? HOLD : EXHALE, BreathingRhythm.phaseAt(s));
      assertEquals("second " + s, starts.charAt(s % 12) == 'S', BreathingRhythm.isPhaseStart(s));
    }
  }
}
