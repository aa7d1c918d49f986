/*
 * Entity whose id and name are set once by the constructor.
 */
package unnamed;

public final class LabeledValue extends Entity
{
    public LabeledValue(int newId, String newName)
    {
        id = newId;
        name = newName;
    }
}
