/*
 * Keeps a list of collectable sprites, paints them and tests them against the cat sprite. A hit
 * item is replaced by a puff effect sprite and adds to a running score.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ObstacleSet {
	Sprite[] pool = null;
	Sprite spare;
	private Sprite currentItem;
	Sprite currentEffect;
	AssetLoader spriteBank = new AssetLoader();

	Vector items = new Vector();
	Vector effects = new Vector();
	int score = 0;
	int spawnX = -20;
	int spawnY = -15;
	private Sprite puffSprite;

	private int[] frameOrder = new int[] { 0, 1, 2, 1 };

	public ObstacleSet(int score) {
		if (pool == null) {
			pool = new Sprite[6];
		}

		this.score = score;

		if (puffSprite == null)
			try {
				puffSprite = spriteBank.getPuffSprite();
			} catch (IOException e) {

			}
	}

	public final void paintItems(Graphics g) {
		for (int i = 0; i < items.size(); i++) {
			currentItem = (Sprite) items.elementAt(i);
			currentItem.nextFrame();
			currentItem.paint(g);
		}
	}

	/**
	 * Returns true after the first item that overlaps the cat, so at most one item is handled per
	 * call. Overlap compares top-left distances with the smaller size on each axis. For example, a
	 * cat at x 10 and an item at x 25, both 16 wide, differ by 15, which is below 16.
	 */
	public final boolean collect(Sprite catSprite) {
		if (catSprite.getFrameSequenceLength() == 1)
			catSprite.setFrameSequence(frameOrder);

		for (int i = 0; i < items.size(); i++) {
			currentItem = (Sprite) items.elementAt(i);

			if (Math.abs(catSprite.getX() - currentItem.getX()) < Math.min(
					catSprite.getWidth(), currentItem.getWidth())
					&& Math.abs(catSprite.getY() - currentItem.getY()) < Math
							.min(catSprite.getHeight(), currentItem.getHeight())) {
				puffSprite.setPosition(currentItem.getX(), currentItem.getY());
				items.removeElementAt(i);

				if (!items.contains(puffSprite)) {
					// The puff takes the removed item's index, so the order of the remaining items
					// is kept.
					items.insertElementAt(puffSprite, i);
				}

				// When the hit item was the puff itself, it was removed and reinserted at the same
				// index above. It therefore stays in the list until its sequence reaches index 3.
				// Only other items add 10 to the score.
				if (!currentItem.equals(puffSprite)) {
					score += 10;
				} 
				else {
					if (puffSprite.getFrame() == 3)
						items.removeElement(puffSprite);
				}

				return true;
			}
		}
		return false;
	}

	public final void paintEffects(Graphics g) {
		for (int i = 0; i < effects.size(); i++) {
			currentEffect = (Sprite) effects.elementAt(i);
			currentEffect.nextFrame();
			currentEffect.paint(g);
		}
	}
}
