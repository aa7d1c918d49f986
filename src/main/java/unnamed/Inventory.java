package unnamed;

import java.util.Vector;

/**
 * The player's items as byte[] records, which getValue reads by position.
 */
public final class Inventory
{
    public Vector entries = new Vector(60);

    /**
     * num is ignored; the vector starts with room for 60 records.
     */
    public Inventory(int num)
    {
    }

    /**
     * type selects a fixed byte offset. Every field is one byte except type 13, which takes two
     * bytes from offset 4. Type 8 needs records of at least eight bytes. An unknown type prints a
     * message and yields 0.
     */
    public final int getValue(int type, int index)
    {
        byte[] byteUns = (byte[])entries.elementAt(index);

        switch (type)
        {
            case 0: return ResourceReader.readBytesAsInt(byteUns, 1, 1);
            case 1: return ResourceReader.readBytesAsInt(byteUns, 0, 1);
            case 2: return ResourceReader.readBytesAsInt(byteUns, 2, 1);
            case 6: return ResourceReader.readBytesAsInt(byteUns, 5, 1);
            case 7: return ResourceReader.readBytesAsInt(byteUns, 6, 1);
            case 8: return ResourceReader.readBytesAsInt(byteUns, 7, 1);
            case 12: return ResourceReader.readBytesAsInt(byteUns, 3, 1);
            case 13: return ResourceReader.readBytesAsInt(byteUns, 4, 2);
            default:
                System.out.println("提取包裹信息参数不正确");
                return 0;
        }
    }

    /**
     * Only items whose category is 1, 2 or 8 can apply, and a quantity below 1 always passes.
     * For effects 0 and 2 the check uses amount times (quantity - 1).
     */
    public final boolean hasRoom(int index, int quantity)
    {
        ItemInfo item = GameScene.items[index];

        switch (item.category)
        {
            case 1:
            case 2:
            case 8:
                if ( quantity < 1 )
                {
                    return true;
                }

                boolean fits;
                switch (item.effect)
                {
                    case 0:
                        if ( !Sprite.defaultSprite.canAddEnergy(item.amount * (quantity - 1)) )
                        {
                            fits = true;
                        }
                        else
                        {
                            return false;
                        }

                        break;
                    case 1:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 41:
                        if ( quantity == 1 )
                        {
                            return true;
                        }
                    // Effects 1, 3, 5 to 9 and 41 fall through to here, so they pass only for a
                    // quantity of exactly 1.
                    default:
                        fits = false;

                        break;
                    case 2:
                        if ( !Sprite.defaultSprite.canAddStamina(item.amount * (quantity - 1)) )
                        {
                            fits = true;
                        }
                        else
                        {
                            return false;
                        }

                        break;
                    case 4:
                        return Sprite.defaultSprite.canAffordCharge(quantity);
                }

                return fits;
            default:
                return false;
        }

    }

    // returns the matching entry, or the last entry if none matches
    public static ItemInfo findById(int kind)
    {
        ItemInfo found = null;

        // Matches on kind. An empty GameScene.items yields null.
        for (int i = 0; i < GameScene.items.length; i++)
        {
            ItemInfo entry = GameScene.items[i];
            found = entry;
            if (entry.kind == kind)
            {
                return found;
            }
        }

        return found;
    }
}
