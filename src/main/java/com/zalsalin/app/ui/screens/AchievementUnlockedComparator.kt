package com.zalsalin.app.ui.screens

import com.zalsalin.app.data.Achievement

/** Orders unlocked achievements before locked ones. */
public class AchievementUnlockedComparator<T> : Comparator<T> {
  /**
   * Unlocked maps to 0 and locked to 1, so unlocked come first; a non-Achievement throws.
   */
  public override fun compare(a: T, b: T): Int = compareValues(if (!(a as Achievement).unlocked) 1 else 0,
      if (!(b as Achievement).unlocked) 1 else 0)
}
