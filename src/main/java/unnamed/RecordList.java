package unnamed;

import java.util.Vector;

public final class RecordList extends Entity
{

	// ------------------------------------------------------------
	public Vector items;

	// ------------------------------------------------------------
	public RecordList(int id, String txt) {
		super.id = id;
		this.name = txt;

		// Starts with room for ten entries; the Vector grows beyond that when needed.
		this.items = new Vector(10);
	}

}
