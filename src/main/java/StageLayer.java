/*
 * Manages scrolling stars, bonus and boob sprites, and a five-digit score read-out for the play
 * area. Spawned items are independent copies of AssetLoader sprites kept in Vectors. moveStars
 * shifts stars left and drops those past a margin, and each paint method advances every sprite one
 * frame before drawing it. paintScore relies on the digit sprites that the constructor creates.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class StageLayer {
    AssetLoader spriteBank = new AssetLoader();
    Vector stars = new Vector();
    Vector bonuses = new Vector();
    Vector treats = new Vector();
    Sprite currentCoin;
	int score = 0;
	int bonus = 0;
	int drawOffset = 0;
	int scrollSpeed = -20;
	int itemSpeed = -30;
    private Sprite newStar;
    Sprite bonusItem;
    private int[] digitFrames = new int[]{ 0 };
    private int lowDigit = 0;
    private int highDigit = 0;
    Sprite[] digits = null;
    private Vector scoreDigits = new Vector();
    private Sprite digitItem;
    Sprite boobSprite;
    Sprite item;
    Sprite boobItem;

    /**
     * Places the digit copies along the top edge, counting back from gameScreenWidth in steps of
     * the digit height. With height 10 and width 240, digits[0] sits at 170 and digits[1] to
     * digits[4] at 200, 210, 220 and 230. A load failure is swallowed and leaves the remaining
     * digits null.
     */
    public StageLayer(int score, int bonus, int gameScreenWidth)
	{
		this.score = score;
		this.bonus = bonus;

        if (digits == null)
        {
            digits = new Sprite[5];
        }

           try
        {

            if (digits[0] == null)
        	{
                digits[0] = new Sprite(spriteBank.getNumberSprite());
                digits[0].setPosition(gameScreenWidth - (digits[0].getHeight() * 7),0);
                // Only digits[0] gets a one-entry sequence, so it always shows sheet frame 0. The
                // other digits keep the number sequence copied from the shared sprite.
                digits[0].setFrameSequence(digitFrames);
                scoreDigits.addElement(digits[0]);
        	}
            if (digits[1] == null)
        	{
                digits[1] = new Sprite(spriteBank.getNumberSprite());
                digits[1].setPosition(gameScreenWidth - (digits[0].getHeight() * 4),0);
                scoreDigits.addElement(digits[1]);
        	}
            if (digits[2] == null)
        	{
                digits[2] = new Sprite(spriteBank.getNumberSprite());
                digits[2].setPosition(gameScreenWidth - (digits[0].getHeight() * 3),0);
                scoreDigits.addElement(digits[2]);
        	}
            if (digits[3] == null)
        	{
                digits[3] = new Sprite(spriteBank.getNumberSprite());
                digits[3].setPosition(gameScreenWidth - (digits[0].getHeight() * 2),0);
                scoreDigits.addElement(digits[3]);
        	}
            if (digits[4] == null)
        	{
                digits[4] = new Sprite(spriteBank.getNumberSprite());
                digits[4].setPosition(gameScreenWidth - (digits[0].getHeight() * 1),0);
                scoreDigits.addElement(digits[4]);
        	}
        }
         catch (IOException ex)
        {

        }
    }


    public final void spawnStar(int x, int y, int screenWidth, int bottomY)
    {
        try
        {
            newStar = new Sprite(spriteBank.getStarSprite());
            // Centres the star on x shifted by half the screen width: x 0, a star width of 16 and
            // a screen of 240 place it at 112. A star that starts below bottomY is created but
            // never stored.
            newStar.setPosition(x - newStar.getWidth()/2 + screenWidth/2, y);

            if (newStar.getY() <= bottomY)
                stars.addElement(newStar);
        }
        catch (IOException ex2)
        {

        }
    }


    public final void moveStars(int starBottom)
    {
        Sprite star;

        for (int i = 0; i < stars.size(); i++)
        {
            star = (Sprite)stars.elementAt(i);
            star.move(scrollSpeed, 0); // move left by scrollSpeed each frame

            // A star is dropped once its left edge passes -starBottom, so that parameter acts as
            // the off-screen margin.
            if (star.getX() < -starBottom)
                stars.removeElementAt(i--);
        }
    }


	public final void paintStars(Graphics g)
    {
       for (int i = 0; i < stars.size(); i++)
                {
       currentCoin = (Sprite)stars.elementAt(i);
         currentCoin.nextFrame();
            currentCoin.paint(g);
                }
    }

     public final void paintBonuses(Graphics g)
    {
       for (int i = 0; i < bonuses.size(); i++)
                {
       bonusItem = (Sprite)bonuses.elementAt(i);
         bonusItem.nextFrame();
            bonusItem.paint(g);
                }
    }


 public final void spawnBird(int x, int y, int screenWidth, int bottomY)
    {

        try
        {
            boobSprite = new Sprite(spriteBank.getBoobSprite());
            // Uses the same centring and bottomY cut-off as spawnStar, applied to a copy of the
            // boob sprite.
            boobSprite.setPosition(x - boobSprite.getWidth()/2 + screenWidth/2, y);

            if (boobSprite.getY() <= bottomY)
                treats.addElement(boobSprite);
        }
        catch (IOException ex2)
        {

        }
    }

     public final void paintBoobs(Graphics g)
    {

       for (int i = 0; i < treats.size(); i++)
                {
       boobItem = (Sprite)treats.elementAt(i);
         boobItem.nextFrame();
            boobItem.paint(g);

                }




    }

     public final void paintScore (Graphics g, int score) {

     lowDigit = 0;
     highDigit = 0;
     // The score is shown in tens. A score of 1230 gives scr 123, drawn as 1, 2 and 3 in
     // digits[2], digits[3] and digits[4].
     int scr = score / 10;

             for (int i = 0; i < scoreDigits.size(); i++)
                {
       digitItem = (Sprite)scoreDigits.elementAt(i);


        if (digitItem.equals(digits[0])) {
           digitItem.paint(g);
        }

       if (digitItem.equals(digits[4])) {
          if (scr < 10 ) {
              // setFrame takes an index into the number sequence, so digit d shows sheet frame
              // 2d+2.
              digitItem.setFrame(scr);
          }
          if (scr > 9 ) {
              lowDigit = scr % 10;
              digitItem.setFrame(lowDigit);
          }

          digitItem.paint(g);
        }

        if (digitItem.equals(digits[3])) {
          if (scr > 9 ) {
              lowDigit = scr / 10;
              lowDigit = lowDigit % 10;
              digitItem.setFrame(lowDigit);
          }
          else {
              digitItem.setFrame(0);
          }
          digitItem.paint(g);
        }

          if (digitItem.equals(digits[2])) {
          if (scr > 99 ) {
              highDigit = scr / 100;
              highDigit = highDigit % 10;
              digitItem.setFrame(highDigit);
          }
          else {
              digitItem.setFrame(0);
          }
          digitItem.paint(g);
        }
          if (digitItem.equals(digits[1])) {

          // digits[1] changes only once scr passes 999; below that it keeps the frame it last
          // held, which starts at sequence index 0. Digits above the thousands place are lost to
          // the modulo 10, so scr 12345 shows 2345.
          if (scr > 999 ) {
              highDigit = scr / 1000;
              highDigit = highDigit % 10;
              digitItem.setFrame(highDigit);
          }
          digitItem.paint(g);
        }

          }
    }

}
