package xyz.calvevia.android;

/**
 * One achievement of the loaded game, as the core reports it. The badge path names a local image
 * file, which may not exist yet.
 */
public class Achievement {
	public final int id;
	public final String name;
	public final String description;
	public final String badgePath;
	public final int points;
	public final boolean locked;

	public Achievement(int id, String name, String description, String badgePath, int points, boolean locked) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.badgePath = badgePath;
		this.points = points;
		this.locked = locked;
	}

	public String getBadgePath() {
		return this.badgePath;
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

	public int getPoints() {
		return this.points;
	}

	public boolean isLocked() {
		return this.locked;
	}
}
