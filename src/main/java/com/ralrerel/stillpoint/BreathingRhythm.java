package com.ralrerel.stillpoint;

/** The one-minute coach's rhythm: 4 s breathe in, 2 s soft hold, 6 s breathe out, a 12-second cycle. */
final class BreathingRhythm {
  enum Phase { INHALE, HOLD, EXHALE }
  static final int INHALE_SECONDS = 4, HOLD_SECONDS = 2, EXHALE_SECONDS = 6, CYCLE = INHALE_SECONDS + HOLD_SECONDS + EXHALE_SECONDS;

  static Phase phaseAt(int second) { int s = second % CYCLE; return s < INHALE_SECONDS ? Phase.INHALE : s < INHALE_SECONDS + HOLD_SECONDS ? Phase.HOLD : Phase.EXHALE; }
  static boolean isPhaseStart(int second) { int s = second % CYCLE; return s == 0 || s == INHALE_SECONDS || s == INHALE_SECONDS + HOLD_SECONDS; }
}
