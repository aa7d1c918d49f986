/*
 * Runs area-triggered commands held as fixed-layout byte records against a GameScene, remembering
 * which records are finished. runCommands reads the rectangle of each pending record and tests it
 * against the given ViewRect. On overlap it dispatches on the record's first byte to a scene
 * method, with arguments read from byte 22 onward, then asks the scene whether that id counts as
 * done. reset clears every done flag so all records can fire again.
 */
package unnamed;

public final class CommandPlayer
{	
	public CommandPlayer(byte[][] script, byte[][] command, GameScene gameScene)
	{		
		commands = command;
		// One done flag per command record, index-aligned with commands, all false at start.
		entries = new boolean[commands.length];
		target = gameScene;
	}
	
	public final void reset()
	{
		for(int i = 0; i < entries.length; i++)
			entries[i] = false;
	}
	
	public final void runCommands(ViewRect rect, int state)
	{
		for(int entryCount = entries.length, entryId = 0; entryId < entryCount; entryId++)
		{
			// Skip this command if it has been done
			if(entries[entryId])
			{
				continue;
			}
			
			// Get area that entry managed
			int aL = ResourceReader.readBytesAsInt(commands[entryId], 14, 2);
			int aT = ResourceReader.readBytesAsInt(commands[entryId], 16, 2);
			int aR = ResourceReader.readBytesAsInt(commands[entryId], 18, 2);
			int aD = ResourceReader.readBytesAsInt(commands[entryId], 20, 2);
			
			// Check object in area
			if(overlaps(rect, aL, aT, aR, aD))
			{
				// Get command id
				int id = ResourceReader.readBytesAsInt(commands[entryId], 0, 1);
				
				// Run command				
				switch(id)
				{
					case 0x00:
					{
						// The 0xFF mask keeps the target byte within 0 to 255. The other one-byte
						// fields are passed unmasked.
						int target = ResourceReader.readBytesAsInt(commands[entryId], 22, 1) & 0xFF;
						int targetX = ResourceReader.readBytesAsInt(commands[entryId], 23, 1);
						int targetY = ResourceReader.readBytesAsInt(commands[entryId], 24, 1);
						int mapId = ResourceReader.readBytesAsInt(commands[entryId], 25, 1);
						this.target.triggerEvent(target, targetX, targetY, mapId);
						break;
					}
					
					case 0x01:
					{
						int map = ResourceReader.readBytesAsInt(commands[entryId], 22, 1) & 0xFF;
						int item = ResourceReader.readBytesAsInt(commands[entryId], 23, 1);
						int condition = ResourceReader.readBytesAsInt(commands[entryId], 24, 1);
						this.target.saveProgress(map, item, condition);
						break;
					}
					
					case 0x02:
						// Bytes 22 to 26 are passed in order as the five event arguments.
						int locX = ResourceReader.readBytesAsInt(commands[entryId], 22, 1);
						int locY = ResourceReader.readBytesAsInt(commands[entryId], 23, 1);
						int locXS = ResourceReader.readBytesAsInt(commands[entryId], 24, 1);
						int locYS = ResourceReader.readBytesAsInt(commands[entryId], 25, 1);
						int locZ = ResourceReader.readBytesAsInt(commands[entryId], 26, 1);
						this.target.setEventArgs(locX, locY, locXS, locYS, locZ);
						break;
					
					case 0x03:
					{
						int target = ResourceReader.readBytesAsInt(commands[entryId], 22, 1) & 0xFF;
						int targetX = ResourceReader.readBytesAsInt(commands[entryId], 23, 1);
						int targetY = ResourceReader.readBytesAsInt(commands[entryId], 24, 1);
						int mapId = ResourceReader.readBytesAsInt(commands[entryId], 25, 1);
						int man = ResourceReader.readBytesAsInt(commands[entryId], 26, 1);
						this.target.triggerEventChecked(target, targetX, targetY, mapId, man);
						break;
					}
					
					// Disable gameObject
					case 0x04:
					{
						int object = ResourceReader.readBytesAsInt(commands[entryId], 22, 1);
						this.target.deactivateObject(object);
						break;
					}
					
					case 0x05:
					{
						int target = ResourceReader.readBytesAsInt(commands[entryId], 22, 1) & 0xFF;
						int targetX = ResourceReader.readBytesAsInt(commands[entryId], 23, 1);
						int targetY = ResourceReader.readBytesAsInt(commands[entryId], 24, 1);
						int mapId = ResourceReader.readBytesAsInt(commands[entryId], 25, 1);
						int man = ResourceReader.readBytesAsInt(commands[entryId], 26, 1);
						this.target.triggerSavedEvent(target, targetX, targetY, mapId, man);
						break;
					}
				}
				
				// Mark entry as done if the target reports so for this command
				if(this.target.isSpecialState(id))
				{
					// A record whose id the scene does not report as special stays pending and
					// runs again on each later call while its area still overlaps. An unknown id
					// runs nothing but still goes through this check.
					entries[entryId] = true;
				}
			}
		}
	}
	
	// Both rect and area must be non-empty and touch each other
	private static boolean overlaps(ViewRect rect, int left, int top, int right, int bottom)
	{
		// Edges are inclusive: on x, an area from 10 to 20 and a rect from 20 to 30 overlap. An
		// area whose left equals its right never matches.
		return rect.left != rect.right && rect.top != rect.bottom && left != right && top != bottom
				&& rect.right >= left && rect.left <= right && rect.bottom >= top && rect.top <= bottom;
	}
	
	private GameScene target;
	private byte[][] scripts = null;
	private byte[][] commands;
	private boolean[] entries;
}
