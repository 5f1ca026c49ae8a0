/*
 * Keeps a list of collectable sprites, paints them and tests them against the cat sprite. A hit
 * item is replaced by a puff effect sprite and adds to progress, a running damage count.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ObstacleSet {
	Sprite[] parts = null;
	Sprite enemy;
	private Sprite currentItem;
	Sprite currentEffect;
	AssetLoader spriteBank = new AssetLoader();

	Vector obstacleList = new Vector();
	Vector enemyList = new Vector();
	int progress = 0;
	int speed = -20;
	int enemySpeed = -15;
	private Sprite puffSprite;

	private int[] frameOrder = new int[] { 0, 1, 2, 1 };

	public ObstacleSet(int score) {
		if (parts == null) {
			parts = new Sprite[6];
		}

		this.progress = score;

		if (puffSprite == null)
			try {
				puffSprite = spriteBank.getPuffSprite();
			} catch (IOException e) {

			}
	}

	public final void paintItems(Graphics g) {
		for (int i = 0; i < obstacleList.size(); i++) {
			currentItem = (Sprite) obstacleList.elementAt(i);
			currentItem.nextFrame();
			currentItem.paint(g);
		}
	}

	/**
	 * Returns true after the first item that overlaps the cat, so at most one item is handled per
	 * call. Overlap compares top-left distances with the smaller size on each axis. For example, a
	 * cat at x 10 and an item at x 25, both 16 wide, differ by 15, which is below 16.
	 */
	public final boolean collides(Sprite catSprite) {
		if (catSprite.getFrameSequenceLength() == 1)
			catSprite.setFrameSequence(frameOrder);

		for (int i = 0; i < obstacleList.size(); i++) {
			currentItem = (Sprite) obstacleList.elementAt(i);

			if (Math.abs(catSprite.getX() - currentItem.getX()) < Math.min(
					catSprite.getWidth(), currentItem.getWidth())
					&& Math.abs(catSprite.getY() - currentItem.getY()) < Math
							.min(catSprite.getHeight(), currentItem.getHeight())) {
				puffSprite.setPosition(currentItem.getX(), currentItem.getY());
				obstacleList.removeElementAt(i);

				if (!obstacleList.contains(puffSprite)) {
					// The puff takes the removed item's index, so the order of the remaining items
					// is kept.
					obstacleList.insertElementAt(puffSprite, i);
				}

				// When the hit item was the puff itself, it was removed and reinserted at the same
				// index above. It therefore stays in the list until its sequence reaches index 3.
				// Only other items add 10 to the progress count.
				if (!currentItem.equals(puffSprite)) {
					progress += 10;
				} 
				else {
					if (puffSprite.getFrame() == 3)
						obstacleList.removeElement(puffSprite);
				}

				return true;
			}
		}
		return false;
	}

	public final void paintEffects(Graphics g) {
		for (int i = 0; i < enemyList.size(); i++) {
			currentEffect = (Sprite) enemyList.elementAt(i);
			currentEffect.nextFrame();
			currentEffect.paint(g);
		}
	}
}
