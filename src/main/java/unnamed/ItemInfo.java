package unnamed;

import java.io.DataInputStream;

public final class ItemInfo
{
	public ItemInfo(){
		new StringBuffer();
	}
	
	/**
	 * Reads kind, label, a text stored in GameScene.texts[i], width, frame stored minus one,
	 * weight, delay and flags. Four unused bytes are skipped.
	 */
	public ItemInfo(DataInputStream dis, int i)
	{
		new StringBuffer();
		try
		{
			kind = dis.readByte();
			label = dis.readUTF();
			GameScene.texts[i] = dis.readUTF();
			width = dis.readShort();
			frame = dis.readByte() - 1;
			weight = dis.readShort();
			
			dis.readByte();
			dis.readByte();
			delay = dis.readByte();
			dis.readByte();
			flags = dis.readByte();
		}
		catch (Exception e)
		{	
			// Keep whatever was read so far
		}
	}

	public final int getSize() 
	{
		for(int i = 0; i < Player.slotItems.length; i++)
		{
			if(Player.slotItems[i] == kind)
			{
				// Scales by (level + 2) / 2 for the first matching slot. Level 0 keeps the weight
				// and level 2 doubles it, and weight 5 at level 1 gives 7.
				return weight * (Player.slotLevels[i] + 2) / 2;
			}
		}
		return weight;
	}
	
	public int width;
	public int frame;
	public int kind;
	public String label;
	public int delay;
	public int flags;
	
	private int weight;
}
