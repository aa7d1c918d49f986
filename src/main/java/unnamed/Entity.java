/*
 * Base that holds a numeric id and a name for subclasses; only the id is exposed.
 */
package unnamed;

public abstract class Entity
{
	public final int getId()
	{
		return id;
	}
	
	protected int id;
	protected String name;
}
