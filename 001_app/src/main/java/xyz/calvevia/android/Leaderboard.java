/*
 * Immutable holders for one leaderboard's id, name, description and time-type flag, and for one
 * ranked Entry with its score already formatted as text; Entry also formats the submission time
 * for the default locale.
 */
package xyz.calvevia.android;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class Leaderboard {
	public final int id;
	public final String name;
	public final String description;
	/**
	 * Only stored and returned here; callers decide how a time-type board is treated.
	 */
	public final boolean timeType;

	public Leaderboard(int id, String name, String description, boolean timeType) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.timeType = timeType;
	}

	public String getDescription() {
		return this.description;
	}

	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public boolean isTimeType() {
		return this.timeType;
	}

	public static class Entry {
		public final int rank;
		public final String username;
		public final String score;
		public final long submissionTime;
		public final boolean self;

		public Entry(int rank, String username, String score, long submissionTime, boolean self) {
			this.rank = rank;
			this.username = username;
			this.score = score;
			this.submissionTime = submissionTime;
			this.self = self;
		}

		public String getSubmissionTimeString() {
			// submissionTime is in seconds and Date takes milliseconds, e.g. 1 becomes 1000.
			Date date = new Date(this.submissionTime * 1000);
			// Formats the date in medium style and the time in short style, using the default
			// locale.
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date);
		}

		public int getRank() {
			return this.rank;
		}

		public String getScore() {
			return this.score;
		}

		public long getSubmissionTime() {
			return this.submissionTime;
		}

		public String getUsername() {
			return this.username;
		}

		public boolean isSelf() {
			return this.self;
		}
	}
}
