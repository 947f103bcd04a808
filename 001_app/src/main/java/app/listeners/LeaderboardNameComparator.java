/*
 * Orders Leaderboard objects by name using String.compareTo, so the order is case-sensitive. A
 * null name throws NullPointerException, and elements of any other type throw ClassCastException.
 */
package app.listeners;

import java.util.Comparator;

import xyz.calvevia.android.Leaderboard;

public final class LeaderboardNameComparator implements Comparator {

  public static final LeaderboardNameComparator INSTANCE = new LeaderboardNameComparator();

  @Override
  public final int compare(Object a, Object b) {
    Leaderboard leaderboardOne = (Leaderboard) a;
    Leaderboard leaderboardTwo = (Leaderboard) b;
    return leaderboardOne.getName().compareTo(leaderboardTwo.getName());
  }
}
