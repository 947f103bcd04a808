package xyz.calvevia.android;

/**
 * One input of a pad or USB device type: its config name (the key suffix, e.g. "Cross" in
 * "Pad1/Cross"), the name shown for it and the index the core reads its state under.
 */
public final class InputBindingInfo
{
	public final String name;
	public final String displayName;
	public final int bindIndex;

	public InputBindingInfo(String name, String displayName, int bindIndex)
	{
		this.name = name;
		this.displayName = displayName;
		this.bindIndex = bindIndex;
	}

	public String getName()
	{
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public int getBindIndex()
	{
		return bindIndex;
	}
}
