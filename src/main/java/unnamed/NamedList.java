/*
 * Entity subclass that pairs an id and a name with a Vector of items of initial capacity 10.
 */
package unnamed;

import java.util.Vector;

public final class NamedList extends Entity
{
	public NamedList(int id, String name)
	{
		super.id = id;
		this.name = name;
		items = new Vector(10);
	}
	
	public Vector items;
}
