package com.zalsalin.app.ui.screens

import com.zalsalin.app.data.Achievement

/** Orders unlocked achievements before locked ones. */
public class AchievementUnlockedComparator : Comparator<Achievement> {
  /**
   * Unlocked maps to 0 and locked to 1, so unlocked come first.
   */
  public override fun compare(a: Achievement, b: Achievement): Int = compareValues(if (!a.unlocked) 1 else 0,
      if (!b.unlocked) 1 else 0)
}
