package unnamed;

import java.io.DataInputStream;

public final class ItemInfo
{
	public ItemInfo(){
	}
	
	/**
	 * Reads kind, label, a text stored in GameScene.itemDescriptions[i], amount, effect stored minus
	 * one, price, category and sortOrder. Four unused bytes are skipped.
	 */
	public ItemInfo(DataInputStream dis, int i)
	{
		try
		{
			kind = dis.readByte();
			label = dis.readUTF();
			GameScene.itemDescriptions[i] = dis.readUTF();
			amount = dis.readShort();
			effect = dis.readByte() - 1;
			price = dis.readShort();
			
			dis.readByte();
			dis.readByte();
			category = dis.readByte();
			dis.readByte();
			sortOrder = dis.readByte();
		}
		catch (Exception e)
		{	
			// Keep whatever was read so far
		}
	}

	public final int getPrice() 
	{
		for(int i = 0; i < Player.slotItems.length; i++)
		{
			if(Player.slotItems[i] == kind)
			{
				// Scales by (level + 2) / 2 for the first matching slot. Level 0 keeps the price
				// and level 2 doubles it, and price 5 at level 1 gives 7.
				return price * (Player.slotLevels[i] + 2) / 2;
			}
		}
		return price;
	}
	
	public int amount;
	public int effect;
	public int kind;
	public String label;
	public int category;
	public int sortOrder;
	
	private int price;
}
