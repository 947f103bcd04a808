package app.listeners;

import java.util.Comparator;

import xyz.calvevia.android.Achievement;

/**
 * Orders Achievement objects with the unlocked ones first, and by id within each group.
 */
public final class AchievementComparator implements Comparator {

  public static final AchievementComparator INSTANCE = new AchievementComparator();

  @Override
  public final int compare(Object a, Object b) {
    Achievement one = (Achievement) a;
    Achievement two = (Achievement) b;
    if (one.isLocked() != two.isLocked()) {
      return one.isLocked() ? 1 : -1;
    }
    return Integer.compare(one.getId(), two.getId());
  }
}
