/*
 * Holds a pattern's fixed id and its name, which setName may change after construction.
 */
package app.elnolia;

/**
 * A named pattern kept by patternManager.
 */
public class patternClass {
	private long id;
	private String name;

	public patternClass(long _id, String _name) {
		id = _id;
		name = _name;
	}

	public long getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		name = _name;
	}
}
