package unnamed;

import java.util.Vector;

/**
 * Holds byte[] records, which getValue reads by position.
 */
public final class PacketBuffer
{
    public Vector entries = new Vector(60);

    /**
     * num is ignored; the vector starts with room for 60 records.
     */
    public PacketBuffer(int num)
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
     * Only items whose delay is 1, 2 or 8 can apply, and an amount below 1 always passes. For
     * frames 0 and 2 the check uses width times (amount - 1).
     */
    public final boolean hasRoom(int index, int amount)
    {
        ItemInfo item = GameScene.stringEntries[index];

        switch (item.delay)
        {
            case 1:
            case 2:
            case 8:
                if ( amount < 1 )
                {
                    return true;
                }

                int chk = item.frame;
                boolean v5;
                switch (chk)
                {
                    case 0:
                        if ( !Sprite.defaultSprite.canAddEnergy(item.width * (amount - 1)) )
                        {
                            v5 = true;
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
                        if ( amount == 1 )
                        {
                            return true;
                        }
                    // Frames 1, 3, 5 to 9 and 41 fall through to here, so they pass only for an
                    // amount of exactly 1.
                    default:
                        v5 = false;

                        break;
                    case 2:
                        if ( !Sprite.defaultSprite.canAddStamina(item.width * (amount - 1)) )
                        {
                            v5 = true;
                        }
                        else
                        {
                            return false;
                        }

                        break;
                    case 4:
                        return Sprite.defaultSprite.canAffordCharge(amount);
                }

                return v5;
            default:
                return false;
        }

    }

    // returns the matching entry, or the last entry if none matches
    public static ItemInfo findById(int p1)
    {
        ItemInfo found = null;

        // Matches on kind. An empty GameScene.stringEntries yields null.
        for (int i = 0; i < GameScene.stringEntries.length; i++)
        {
            ItemInfo entry = GameScene.stringEntries[i];
            found = entry;
            if (entry.kind == p1)
            {
                return found;
            }
        }

        return found;
    }
}
