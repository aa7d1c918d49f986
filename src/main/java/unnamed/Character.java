/*
 * Base for sprites whose update settles blocking to the left and right, then runs exactly one of
 * three overridable hooks, all no-ops here. setState stores its two arguments and turns the state
 * code into a flag value for applyFlags.
 */
package unnamed;

public abstract class Character extends Sprite
{	
	protected Character(int id, AnimationSet template)
	{
		super(id, template);
	}

	protected void onUpdate()
	{
		blockLeftward();
		blockRightward();

		// Downward blocking wins. When it is true, onStart runs and the upward test is skipped. A
		// true blockUpward leads to onHit, and onMove runs only when neither is true.
		if(blockDownward())
		{
			onStart();
			return;
		}

		if(blockUpward())
		{
			onHit();
			return;
		}

		onMove();
	}


	protected void onStart()
	{
		return;	
	}
	
	protected void onMove()
	{
		return;
	}
	
	protected void onHit()
	{
		return;
	}
	
	public final void setState(int st, int cond)
	{
		score = st;
		hitPoints = cond;
		
		// Example: st 0x09 with cond 0x30000005 keeps the top four bits 0x30000000 and applies
		// 0x30000002. For 0x18 or any code not listed, nothing is applied, though score and
		// hitPoints are already set.
		switch(st)
		{
			case 0x08:
				applyFlags(0 | (hitPoints & 0xF0000000));
				break;
				
			case 0x00:
				applyFlags(0 | (hitPoints & 0xF0000000));
				break;
				
			case 0x01:
				applyFlags(1 | (hitPoints & 0xF0000000));
				break;
				
			case 0x09:
				applyFlags(2 | (hitPoints & 0xF0000000));
				break;
				
			case 0x0B:
				applyFlags(2 | (hitPoints & 0xF0000000));
				break;
				
			case 0x05:
				applyFlags(4 | (hitPoints & 0xF0000000));
				break;
				
			case 0x04:
				applyFlags(3 | (hitPoints & 0xF0000000));
				break;
				
			case 0x12:
				applyFlags(6 | (hitPoints & 0xF0000000));
				break;
				
			case 0x18:
				return;
				
			case 0x17:
				applyFlags(8 | (hitPoints & 0xF0000000));
				break;
				
			case 0x06:
				applyFlags(5 | (hitPoints & 0xF0000000));
				break;
				
			case 0x0D:
				applyFlags(7 | (hitPoints & 0xF0000000));
				break;
		}
	}
	
	public int experience;
	public int stamina;
	public int maxHealth;
	public int maxStamina;
	public int defense;
	public int attackPower;
	public int level;
	public int timer;
}
