/*
 * Loads PNG sprite sheets from the JAR resources and builds one animated Sprite per sheet on first
 * request. Both the Image and the Sprite are kept in fields, so later calls return the same shared
 * instance. Each getter cuts its sheet into equal frames by dividing the image width or height by
 * a fixed count, then installs a matching frame sequence array. Callers that need independent
 * positions copy the returned Sprite, as the layer classes do with new Sprite(...). Caching is per
 * AssetLoader instance, so every class that creates its own loader reads its sheets again.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AssetLoader
{

             private Sprite cloudSprite;

   /**
    * getCloudSprite cuts this sheet into three frames, but this sequence only alternates frames 0
    * and 1. Every entry must stay below the frame count, or setFrameSequence throws
    * ArrayIndexOutOfBoundsException.
    */
   private int[] cloudFrames = new int[] {
        0, 1,0,1
    };

    private  Image cloudImage;

  private  Sprite batSprite;

   /**
    * Alternates frames 0 and 1 of the three-frame bat sheet.
    */
   private int[] batFrames = new int[] {
        0, 1,0,1
    };

   private  Image batImage;

       private  Sprite crowSprite;

   private int[] crowFrames = new int[] {
        0, 1
    };

   private  Image crowImage;


         private  Sprite mouseSprite;

   private int[] mouseFrames = new int[] {
        0, 1
    };

   private  Image mouseImage;

           private  Sprite starSprite;

   /**
    * Holds frame 0, shows frame 1 for two steps, then returns to 0, so one cycle takes four
    * nextFrame calls.
    */
   private int[] starFrames = new int[] {
        0, 1,1,0
    };

   private  Image starImage;

          private  Sprite storkSprite;

   /**
    * Ping-pongs over three frames, going 0, 1, 2 and then back through 1 before wrapping.
    */
   private int[] storkFrames = new int[] {
        0, 1,2,1
    };

   private  Image storkImage;

      private  Sprite boobSprite;

   private int[] boobFrames = new int[] {
        0, 1,2,1
    };

   private  Image boobImage;

      private  Sprite catSprite;

   /**
    * Only frames 0 to 2 of the seven that getCatSprite cuts appear in this sequence.
    */
   private int[] catFrames = new int[] {
        0, 1,2,1
    };

   private  Image catImage;

        private  Sprite appleSprite;

   /**
    * Shows only frame 0, although getAppleSprite cuts the sheet into three frames.
    */
   private int[] appleFrames = new int[] {
        0
    };

   private  Image appleImage;

     private  Sprite puffSprite;

   /**
    * Plays frames 0 to 3 of the five-frame puff sheet. ObstacleSet treats sequence index 3, the
    * last entry, as the end of the effect.
    */
   private int[] puffFrames = new int[] {
        0,1,2,3
    };

   private  Image puffImage;

     private  Sprite bonusSprite;

   private int[] bonusFrames = new int[] {
        0
    };

   private  Image bonusImage;

         private  Sprite healSprite;

   private int[] healFrames = new int[] {
        0,1
    };

   private  Image healImage;


     private  Sprite numberSprite;

   /**
    * Maps a digit d, passed to setFrame as a sequence index, to sheet frame 2d+2. The sheet is cut
    * 2 columns by 11 rows into 22 frames, numbered row by row, so digit 0 shows frame 2 and digit
    * 9 shows frame 20.
    */
   private int[] numberFrames = new int[] {
        2, 4, 6, 8, 10, 12, 14,16,18,20
    };

   private  Image numberImage;

       private  Sprite levelSprite;

   /**
    * Plays the nine rows cut by getLevelSprite in plain order.
    */
   private int[] levelFrames = new int[] {
        0, 1, 2, 3, 4, 5, 6,7,8
    };

   private  Image levelImage;

       private  Sprite menuTextSprite;

   /**
    * Covers all 22 frames of the 2-by-11 menu sheet, but places frames 6 and 7 before 4 and 5, so
    * sequence index 4 shows frame 6.
    */
   private int[] menuTextFrames = new int[] {
        0, 1, 2, 3,6,7,4,5,8,9,10,11,12,13,14,15,16,17,18,19,20,21
    };

   private  Image menuTextImage;

    private  Sprite lifeSprite;

   /**
    * Runs the nine stacked rows in reverse, so sequence index 0 shows row 8 and index 8 shows row
    * 0.
    */
   private int[] lifeFrames = new int[] {
        8, 7, 6, 5, 4,3,2,1,0
    };

   private  Image lifeImage;

      private  Sprite animationSprite;


   /**
    * Shows each of the six frames for two consecutive steps, so the sequence has 12 entries and
    * plays at half rate.
    */
   private int[] animationFrames = new int[] {
        0,0,
        1,1,
        2,2,
        3,3,
        4,4,
        5,5
    };

   private  Image animationImage;

            /**
             * Scratch reference that each getter sets just before building its Sprite; it ends up
             * holding whichever sheet was built last.
             */
            private Image currentImage;


   public AssetLoader()
      {
             	 super();
      }

	/**
	 * Loads the sheet once, cuts it into six frames across and applies animationFrames. For
	 * example, a 240-pixel-wide sheet gives 40-pixel frames. An IOException from createImage
	 * propagates and leaves both fields null, so the next call tries again.
	 */
	public final Sprite getAnimationSprite()
	throws IOException                              {
            if(animationSprite == null)
            {
                if (animationImage==null) 
                    animationImage = Image.createImage("/res/sprite/animation.png");

                currentImage = animationImage;
                animationSprite = new Sprite(currentImage, currentImage.getWidth() / 6, currentImage.getHeight());
                animationSprite.setFrameSequence(animationFrames);
            }
            
            return animationSprite;
        }

        
	/**
	 * Builds the boob Sprite from three equal columns, with a sequence that ping-pongs over them.
	 */
	public final Sprite getBoobSprite()
	throws IOException                              {
            if(boobSprite == null)
            {
                if (boobImage==null) 
                    boobImage = Image.createImage("/res/sprite/boob.png");

                currentImage = boobImage;
                boobSprite = new Sprite(currentImage, currentImage.getWidth() / 3, currentImage.getHeight());
                boobSprite.setFrameSequence(boobFrames);
            }
            
            return boobSprite;
        }

        
	/**
	 * The width is divided with integer division, so it must be a multiple of 3. A 100-pixel sheet
	 * gives 33-pixel frames, which the Sprite constructor rejects with IllegalArgumentException.
	 */
	public final Sprite getCloudSprite()
	throws IOException                              {
            if(cloudSprite == null)
            {
                if (cloudImage==null) 
                    cloudImage = Image.createImage("/res/sprite/bulut.png");

                currentImage = cloudImage;
                cloudSprite = new Sprite(currentImage, currentImage.getWidth() / 3, currentImage.getHeight());
                cloudSprite.setFrameSequence(cloudFrames);
            }
            
            return cloudSprite;
        }


        
	/**
	 * Cut into three columns, although crowFrames only uses the first two.
	 */
	public final Sprite getCrowSprite()
	throws IOException                              {
            if(crowSprite == null)
            {
                if (crowImage==null) 
                    crowImage = Image.createImage("/res/sprite/karga2.png");

                currentImage = crowImage;
                crowSprite = new Sprite(currentImage, currentImage.getWidth() / 3, currentImage.getHeight());
                crowSprite.setFrameSequence(crowFrames);
            }
            
            return crowSprite;
        }

        	/**
        	 * Cut into three columns, with mouseFrames alternating the first two.
        	 */
        	public final Sprite getMouseSprite()
	throws IOException                              {
            if(mouseSprite == null)
            {
                if (mouseImage==null) 
                    mouseImage = Image.createImage("/res/sprite/fare.png");

                currentImage = mouseImage;
                mouseSprite = new Sprite(currentImage, currentImage.getWidth() / 3, currentImage.getHeight());
                mouseSprite.setFrameSequence(mouseFrames);
            }
            
            return mouseSprite;
        }


        
	public final Sprite getStarSprite()
	throws IOException                              {
            if(starSprite == null)
            {
                if (starImage==null) 
                    starImage = Image.createImage("/res/sprite/yildiz.png");

                currentImage = starImage;
                starSprite = new Sprite(currentImage, currentImage.getWidth() / 3, currentImage.getHeight());
                starSprite.setFrameSequence(starFrames);
            }
            
            return starSprite;
        }

                        
	/**
	 * Cut into three columns, which storkFrames plays forward and back.
	 */
	public final Sprite getStorkSprite()
	throws IOException                              {
            if(storkSprite == null)
            {
                if (storkImage==null) 
                    storkImage = Image.createImage("/res/sprite/leylek.png");

                currentImage = storkImage;
                storkSprite = new Sprite(currentImage, currentImage.getWidth() / 3, currentImage.getHeight());
                storkSprite.setFrameSequence(storkFrames);
            }
            
            return storkSprite;
        }

        
	public final Sprite getLifeSprite()
	throws IOException                              {
            if(lifeSprite == null)
            {
                if (lifeImage==null) 
                    lifeImage = Image.createImage("/res/sprite/can.png");

                currentImage = lifeImage;
                // This sheet stacks its frames vertically, so the full width is kept and the
                // height is split into nine rows.
                lifeSprite = new Sprite(currentImage, currentImage.getWidth(), currentImage.getHeight() / 9);
                lifeSprite.setFrameSequence(lifeFrames);
            }
            
            return lifeSprite;
        }

        
	public final Sprite getBatSprite()
	throws IOException                              {
            if(batSprite == null)
            {
                if (batImage==null) 
                    batImage = Image.createImage("/res/sprite/yarasa.png");

                currentImage = batImage;
                // Three columns, of which batFrames uses the first two.
                batSprite = new Sprite(currentImage, currentImage.getWidth() / 3, currentImage.getHeight());
                batSprite.setFrameSequence(batFrames);
            }
            
            return batSprite;
        }

            
	public final Sprite getCatSprite()
	throws IOException                              {
            if(catSprite == null)
            {
                if (catImage==null)
                    catImage = Image.createImage("/res/sprite/kedi1.png");

                currentImage = catImage;
                // Cuts the sheet into seven columns, so a 210-pixel-wide sheet gives 30-pixel
                // frames.
                catSprite = new Sprite(currentImage, currentImage.getWidth() / 7, currentImage.getHeight());
                catSprite.setFrameSequence(catFrames);
            }
            
            return catSprite;
        }


            
	public final Sprite getMenuTextSprite()
	throws IOException                              {
            if(menuTextSprite == null)
            {
                if (menuTextImage==null)
                    menuTextImage = Image.createImage("/res/sprite/menu_yazi.png");

                currentImage = menuTextImage;
                // Two columns by eleven rows gives the 22 frames that menuTextFrames indexes,
                // numbered left to right and then top to bottom.
                menuTextSprite = new Sprite(currentImage, currentImage.getWidth() / 2, currentImage.getHeight()/11);
                menuTextSprite.setFrameSequence(menuTextFrames);
            }
            
            return menuTextSprite;
        }

	public final Sprite getLevelSprite()
	throws IOException                              {
            if(levelSprite == null)
            {
                if (levelImage==null)
                    levelImage = Image.createImage("/res/sprite/level.png");

                currentImage = levelImage;
                // Full width and nine rows, one per entry in levelFrames.
                levelSprite = new Sprite(currentImage, currentImage.getWidth(), currentImage.getHeight()/9);
                levelSprite.setFrameSequence(levelFrames);
            }
            
            return levelSprite;
        }

        
	public final Sprite getHealSprite()
	throws IOException                              {
            if(healSprite == null)
            {
                if (healImage==null) 
                    healImage = Image.createImage("/res/sprite/heal_kafa.png");

                currentImage = healImage;
                // Cuts four columns, of which healFrames uses frames 0 and 1.
                healSprite = new Sprite(currentImage, currentImage.getWidth() / 4, currentImage.getHeight());
                healSprite.setFrameSequence(healFrames);
            }
            
            return healSprite;
        }
        
	public final Sprite getNumberSprite()
	throws IOException                              {
            if(numberSprite == null)
            {
                if (numberImage==null)
                    numberImage = Image.createImage("/res/sprite/sayi.png");

                currentImage = numberImage;
                // Uses the same 2-by-11 grid as the menu sheet, and numberFrames picks only the
                // even frames 2 to 20.
                numberSprite = new Sprite(currentImage, currentImage.getWidth() / 2, currentImage.getHeight()/11);
                numberSprite.setFrameSequence(numberFrames);
            }
            
            return numberSprite;
        }

         public final Sprite getPuffSprite()
	throws IOException                              {
            if(puffSprite == null)
            {
                if (puffImage==null)
                    puffImage = Image.createImage("/res/sprite/puf_efekti.png");

                currentImage = puffImage;
                // Five columns, of which puffFrames plays the first four.
                puffSprite = new Sprite(currentImage, currentImage.getWidth() / 5, currentImage.getHeight());
                puffSprite.setFrameSequence(puffFrames);
            }
            
            return puffSprite;
        }

           public final Sprite getAppleSprite()
	throws IOException                              {
            if(appleSprite == null)
            {
                if (appleImage==null)
                    appleImage = Image.createImage("/res/sprite/elmeslar.png");

                currentImage = appleImage;
                // Cut into three columns, while appleFrames only shows the first.
                appleSprite = new Sprite(currentImage, currentImage.getWidth() / 3, currentImage.getHeight());
                appleSprite.setFrameSequence(appleFrames);
            }
            
            return appleSprite;
        }

    public final Sprite getBonusSprite()
	throws IOException                              {
            if(bonusSprite == null)
            {
                if (bonusImage==null)
                    bonusImage = Image.createImage("/res/sprite/bonus.png");

                currentImage = bonusImage;
                // The whole image is one frame, so frame 0 is the only valid sequence entry.
                bonusSprite = new Sprite(currentImage, currentImage.getWidth(), currentImage.getHeight());
                bonusSprite.setFrameSequence(bonusFrames);
            }
            
            return bonusSprite;
        }

       
}
