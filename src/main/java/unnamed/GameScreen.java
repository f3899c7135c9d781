/*
 * Full-screen canvas that renders a fixed 320×240 back buffer on its own thread, centring it and
 * turning it a quarter turn on tall screens. Other threads change what is shown by setting pending
 * fields: requestState and setMenuAndWait store a value and block on a lock until the render loop
 * applies it and notifies. The loop has three states: 0 draws a loading spinner, 1 paints the open
 * dialog, the current stage or an app-drawn screen, and 2 runs a one-second eased slide before a
 * queued state takes effect. Key, pointer and command input becomes app.dispatch calls, with
 * pointer positions mapped back into the 320×240 space, and the loop itself produces key
 * auto-repeat.
 */
package unnamed;

import com.samsung.util.LCDLight;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   public final GameApp app;
   public final Display display;
   private int canvasWidth;
   private int canvasHeight;
   private int baseWidth;
   private int baseHeight;
   /**
    * The render loop runs while this is true. hideNotify and showTextInput clear it; showNotify
    * and showScreen set it and notify threads waiting on this object.
    */
   private volatile boolean running;
   public volatile boolean paused;
   private Image backBuffer;
   /**
    * Transform passed to drawRegion: 0 draws the buffer as is and 5 turns it a quarter turn
    * (Sprite.TRANS_ROT90). The pointer mapping also handles 6.
    */
   public int rotation = 0;
   private Graphics backGraphics;
   private int offsetX;
   private int offsetY;
   /**
    * Written by sizeChanged and compared by reference with lastLandscape in the loop. Each write
    * makes a new Boolean, so every accepted size report re-runs setupViewport, even when the
    * orientation is the same.
    */
   private volatile Boolean landscape;
   private Boolean lastLandscape;
   private int state = 1;
   /**
    * -1 means no request. Requests are made through requestState and consumed by the render loop
    * under stateLock.
    */
   private volatile int pendingState = -1;
   private final Object stateLock = new Object();
   public volatile Widget currentStage;
   private long stateDeadline;
   /**
    * Slide direction for the next state request: bit 0 clear slides with sign -1, and bit 1 picks
    * the vertical axis. -1 means switch at once. It is used by at most one request.
    */
   public int pendingDirection = -1;
   /**
    * State applied once the slide reaches moveEndTime; -1 when no slide is running.
    */
   private int queuedState = -1;
   private long moveEndTime;
   private int moveSign;
   private int moveTargetX;
   private int moveTargetY;
   private int lastOffsetX;
   private int lastOffsetY;
   /**
    * Eased progress of a slide, where an entry of 1024 means the full distance, since values are
    * multiplied by the target and shifted right by 10.
    */
   public int[] easeTable;
   public Command okCommand;
   public TextBox textBox;
   private long lastLightTime;
   private static final String[] spinnerFrames = new String[]{"-", "\\", "|", "/"};
   private int frameDelay = 30;
   /**
    * Eight spinner dot colours; each dot reads this table at its own offset from spinnerIndex, so
    * the pattern turns as the index advances.
    */
   private final int[] spinnerColors = new int[]{15305013, 11429415, 7619610, 3809805, 0, 3809805, 7619610, 11429415};
   private final int colorCount = this.spinnerColors.length;
   private int spinnerIndex;
   private long spinnerTime;
   private static int[] ditherPattern;
   private static int ditherSize;
   private Object menuLock = new Object();
   /**
    * Dialog currently painted and given input. Only the render loop assigns it, copying
    * pendingMenu.
    */
   private volatile Dialog menu;
   private volatile Dialog pendingMenu;
   /**
    * True when the stage was paused on opening a dialog and should resume when the dialog closes.
    */
   private boolean resumeStageOnClose;
   public Image menuImage;
   public static final Dialog emptyMenu;
   private Object timerLock = new Object();
   /**
    * Time the held key was pressed or last repeated, 0 when no key is held; guarded by timerLock.
    */
   private long keyPressTime = 0L;
   private long repeatDelay;
   private int pressedKey;
   private boolean pointerDown;
   private int lastPointerX;
   private int lastPointerY;
   private int prevX;
   private int prevY;

   public GameScreen(GameApp app) {
      super(false);
      this.backBuffer = null;
      this.setFullScreenMode(true);
      this.app = app;
      this.display = Display.getDisplay(app);

      // The size is swapped into baseWidth ≤ baseHeight, and landscape records whether the canvas
      // started wider than tall. run measures again once the canvas is shown.
      this.setSize(this.baseWidth = this.getWidth(), this.baseHeight = this.getHeight());
      if (this.baseWidth > this.baseHeight) {
         int temp = this.baseWidth;
         this.baseWidth = this.baseHeight;
         this.baseHeight = temp;
         this.landscape = new Boolean(true);
      } else {
         this.landscape = new Boolean(false);
      }

      // Every frame is drawn into this fixed 320×240 image and only then copied to the screen.
      this.backBuffer = Image.createImage(320, 240);
      this.backGraphics = this.backBuffer.getGraphics();
      this.backGraphics.setClip(0, 0, 320, 240);
      // Input is ignored until showScreen clears paused.
      this.paused = true;
      (new Thread(this)).start();
   }

   /**
    * The buffer is drawn unturned when the canvas is at least 320×240 or wider than tall,
    * otherwise turned. The offsets centre it, for example a 176×208 turned canvas gives offsets
    * (-32,-56), cropping the edges. The whole canvas is cleared black, then clipped to the
    * buffer's area.
    */
   private void setupViewport(Graphics g) {
      if (320 <= this.canvasWidth && 240 <= this.canvasHeight) {
         this.rotation = 0;
      } else if (this.canvasWidth > this.canvasHeight) {
         this.rotation = 0;
      } else {
         this.rotation = 5;
      }

      this.offsetX = this.canvasWidth - 320 >> 1;
      this.offsetY = this.canvasHeight - 240 >> 1;
      if (this.rotation != 0) {
         this.offsetX = this.canvasWidth - 240 >> 1;
         this.offsetY = this.canvasHeight - 320 >> 1;
      }

      // Undoes any translation left on g so the offsets are absolute.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      g.setColor(0);
      g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      if (this.rotation != 0) {
         g.setClip(this.offsetX, this.offsetY, 240, 320);
      } else {
         g.setClip(this.offsetX, this.offsetY, 320, 240);
      }

   }

   private final void setSize(int width, int height) {
      this.canvasWidth = width;
      this.canvasHeight = height;
   }

   public final void sizeChanged(int width, int height) {
      // Sizes that match neither base dimensions nor their swap are ignored. With base 240×320, a
      // report of 320×240 sets landscape to true.
      boolean rotated = width == this.baseHeight && height == this.baseWidth;
      if (width == this.baseWidth && height == this.baseHeight || rotated) {
         this.landscape = new Boolean(rotated);
      }

   }

   /**
    * Blocks the caller until the loop applies the request and calls notifyAll; an interrupt
    * returns early. A request that starts a slide is only notified when the slide ends, about a
    * second later.
    */
   private void requestState(int state) {
      synchronized(this.stateLock) {
         this.pendingState = state;

         try {
            this.stateLock.wait();
         } catch (InterruptedException e) {
            ;
         }

      }
   }

   public final void setStage(Widget stage) {
      if (this.menu != null) {
         // With a dialog open, the stage is only resumed on close if the same stage is being set
         // again.
         this.resumeStageOnClose = this.currentStage == stage;
      }

      this.currentStage = stage;
      this.currentStage.active = false;
      this.requestState(1);
   }

   public final void clearStage() {
      this.requestState(0);
      // The deadline is set after the switch to state 0, so the spinner only appears if loading
      // lasts 500 ms past that point.
      this.stateDeadline = this.app.gameTime() + 500L;
      this.currentStage = null;
   }

   public final void showScreen() {
      this.display.setCurrent(this);
      this.setFullScreenMode(true);
      this.paused = false;
      this.running = true;
      synchronized(this) {
         this.notifyAll();
      }

      // Each call blocks until the loop has consumed it, so this returns only after the running
      // loop has handled two requests.
      this.requestState(this.state);
      this.requestState(this.state);
   }

   public final void showTextInput(String title, String initial, String ok, String cancel) {
      // Entry limited to 12 characters. Command types 4 and 3 are Command.OK and Command.CANCEL,
      // and okCommand is kept so the handler can tell which was chosen.
      this.textBox = new TextBox(title, initial, 12, 3);
      this.textBox.addCommand(this.okCommand = new Command(ok, 4, 0));
      this.textBox.addCommand(new Command(cancel, 3, 1));
      this.textBox.setCommandListener(this);
      this.display.setCurrent(this.textBox);
      this.paused = true;
      // Stopping the loop makes it pause the stage and wait until showNotify or showScreen runs.
      this.running = false;
   }

   public final void commandAction(Command cmd, Displayable displayable) {
      // Commands reach the app as event 16 with the command and its source.
      this.app.dispatch(16, new Object[]{cmd, displayable});
   }

   public final void showNotify() {
      if (!this.running) {
         this.running = true;
         synchronized(this.timerLock) {
            // Clears any held key so a press from before the hide does not start repeating.
            this.keyPressTime = 0L;
         }

         synchronized(this) {
            this.notifyAll();
         }
      }

   }

   public final void hideNotify() {
      this.running = false;
      synchronized(this.timerLock) {
         if (this.keyPressTime > 0L) {
            this.keyPressTime = 0L;
         }

      }
   }

   public final void run() {
      // An empty TextBox is shown first, then the canvas; each wait spins until that screen is
      // actually shown.
      TextBox splashBox = new TextBox("", "", 50, 0);
      this.display.setCurrent(splashBox);
      while (!splashBox.isShown()) {
         Thread.yield();
      }

      this.display.setCurrent(this);
      while (!this.isShown()) {
         Thread.yield();
      }

      try {
         Thread.sleep(250L);
      } catch (InterruptedException ie) {
         ;
      }

      // Measured again now that the canvas is visible, using the same swap as the constructor.
      this.setSize(this.baseWidth = this.getWidth(), this.baseHeight = this.getHeight());
      if (this.baseWidth > this.baseHeight) {
         int temp = this.baseWidth;
         this.baseWidth = this.baseHeight;
         this.baseHeight = temp;
         this.landscape = new Boolean(true);
      } else {
         this.landscape = new Boolean(false);
      }

      long lastFrameTime = GameApp.currentTime();

      while(true) {
         try {
            Graphics g = this.getGraphics();
            this.setupViewport(g);

            while(this.running) {
               long now = GameApp.currentTime();
               int delay;
               // Frames are paced to frameDelay: with the last frame at 1000 and now at 1010, it
               // sleeps 20 ms. A late frame or a clock that went backwards skips the sleep.
               if (0L <= now - lastFrameTime && now - lastFrameTime < (delay = this.frameDelay)) {
                  try {
                     Thread.sleep(delay - now + lastFrameTime);
                  } catch (InterruptedException e) {
                     ;
                  }

                  lastFrameTime = now = GameApp.currentTime();
                  if (!this.running) {
                     break;
                  }
               } else {
                  lastFrameTime = now;
               }

               long gameTime = this.app.gameTime();
               Widget stage = this.currentStage;
               switch(this.state) {
               case 0:
                  if (gameTime >= this.stateDeadline) {
                     // The spinner steps every 150 ms, and eight dots are drawn around (160,219)
                     // over whatever the buffer already holds.
                     if (gameTime >= this.spinnerTime) {
                        this.spinnerTime = gameTime + 150L;
                        ++this.spinnerIndex;
                        if (this.spinnerIndex >= this.colorCount) {
                           this.spinnerIndex %= this.colorCount;
                        }
                     }

                     this.backGraphics.translate(160, 219);
                     this.backGraphics.setColor(this.spinnerColors[(this.spinnerIndex + 1) % this.colorCount]);
                     this.backGraphics.fillRoundRect(0, -10, 7, 7, 7, 7);
                     this.backGraphics.setColor(this.spinnerColors[(this.spinnerIndex + 2) % this.colorCount]);
                     this.backGraphics.fillRoundRect(7, -7, 7, 7, 7, 7);
                     this.backGraphics.setColor(this.spinnerColors[(this.spinnerIndex + 3) % this.colorCount]);
                     this.backGraphics.fillRoundRect(10, 0, 7, 7, 7, 7);
                     this.backGraphics.setColor(this.spinnerColors[(this.spinnerIndex + 4) % this.colorCount]);
                     this.backGraphics.fillRoundRect(7, 7, 7, 7, 7, 7);
                     this.backGraphics.setColor(this.spinnerColors[(this.spinnerIndex + 5) % this.colorCount]);
                     this.backGraphics.fillRoundRect(0, 10, 7, 7, 7, 7);
                     this.backGraphics.setColor(this.spinnerColors[(this.spinnerIndex + 6) % this.colorCount]);
                     this.backGraphics.fillRoundRect(-7, 7, 7, 7, 7, 7);
                     this.backGraphics.setColor(this.spinnerColors[(this.spinnerIndex + 7) % this.colorCount]);
                     this.backGraphics.fillRoundRect(-10, 0, 7, 7, 7, 7);
                     this.backGraphics.setColor(this.spinnerColors[(this.spinnerIndex + 8) % this.colorCount]);
                     this.backGraphics.fillRoundRect(-7, -7, 7, 7, 7, 7);
                     this.backGraphics.translate(-160, -219);
                  }
                  break;
               case 1:
                  // screenMode 1 draws a fixed text line with a turning character and 2 lets the
                  // app draw. Otherwise an open dialog is painted instead of the stage.
                  switch(this.app.screenMode) {
                  case 1:
                     this.backGraphics.setColor(0);
                     this.backGraphics.fillRect(0, 0, 320, 240);
                     this.backGraphics.setColor(16777215);
                     this.backGraphics.drawString("Momencik, wgrywam", 160, 100, 65);
                     this.backGraphics.drawString(spinnerFrames[this.app.spinnerIndex % spinnerFrames.length], 160, 120, 65);
                     break;
                  case 2:
                     this.app.drawScreen(this.backGraphics);
                     break;
                  default:
                     if (this.menu != null) {
                        this.menu.paint(gameTime, this.backGraphics);
                     } else if (stage != null) {
                        stage.paint(gameTime, this.backGraphics);
                     }
                  }
                  break;
               case 2:
                  // Elapsed time runs from 0 to 1000. With 250 ms left it is 750, and a 101-entry
                  // table gives index 75; if that entry is 768, a 320 target gives 240 pixels.
                  int elapsed = 1000 - Math.max(0, (int)(this.moveEndTime - gameTime));
                  int targetX = this.moveTargetX == 0 ? 0 : this.easeTable[(this.easeTable.length - 1) * elapsed / 1000] * this.moveTargetX >> 10;
                  int targetY = this.moveTargetY == 0 ? 0 : this.easeTable[(this.easeTable.length - 1) * elapsed / 1000] * this.moveTargetY >> 10;
                  int dx = this.lastOffsetX - targetX;
                  this.lastOffsetX = targetX;
                  int dy = this.lastOffsetY - targetY;
                  this.lastOffsetY = targetY;
                  // Shifting the buffer by this frame's step scrolls the old picture out. The
                  // stage is painted offset by the distance still left, so it slides in behind it.
                  this.backGraphics.copyArea(0, 0, 320, 240, this.moveSign * dx, this.moveSign * dy, 20);
                  if (stage != null) {
                     this.backGraphics.translate(this.moveSign * (this.moveTargetX - targetX), this.moveSign * (this.moveTargetY - targetY));
                     stage.paint(gameTime, this.backGraphics);
                     // Undoes exactly the translation above, so later drawing is back at the
                     // origin.
                     this.backGraphics.translate(this.moveSign * (targetX - this.moveTargetX), this.moveSign * (targetY - this.moveTargetY));
                  }
               }

               // Anchor 20 is top-left; rotation and the offsets come from setupViewport.
               g.drawRegion(this.backBuffer, 0, 0, 320, 240, this.rotation, this.offsetX, this.offsetY, 20);
               this.flushGraphics();
               if (lastFrameTime - this.lastLightTime >= 1000L) {
                  try {
                     // Keeps the backlight on at most once a second. Throwable is caught so any
                     // error from this call, including a missing class, does not stop the loop.
                     LCDLight.on(10000);
                  } catch (Throwable t) {
                     ;
                  }

                  this.lastLightTime = lastFrameTime;
               }

               // Key auto-repeat: first after 750 ms, then every 90 ms.
               if (this.keyPressTime > 0L && now - this.keyPressTime >= this.repeatDelay) {
                  synchronized(this.timerLock) {
                     if (this.keyPressTime > 0L && now - this.keyPressTime >= this.repeatDelay) {
                        if (this.paused || !this.isShown()) {
                           // Repeat while paused or hidden is cancelled, as hideNotify does.
                           this.keyPressTime = 0L;
                           // Skips the rest of this pass, including pending state and dialog
                           // changes, until the next frame.
                           continue;
                        }

                        this.app.dispatch(2, this.pressedKey);
                        this.keyPressTime = now;
                        this.repeatDelay = 90L;
                     }
                  }
               }

               if (this.pendingState != -1) {
                  synchronized(this.stateLock) {
                     if (this.pendingState != -1) {
                        // A request for any state but 0, with a direction set, starts a slide
                        // instead of switching at once. For example, direction 3 gives sign +1 and
                        // a 240-pixel vertical move. The waiting caller stays blocked until the
                        // slide ends.
                        if (this.pendingState != 0 && this.pendingDirection != -1) {
                           this.state = 2;
                           this.queuedState = this.pendingState;
                           this.pendingState = -1;
                           this.moveSign = (this.pendingDirection & 1) == 0 ? -1 : 1;
                           this.moveTargetX = (this.pendingDirection & 2) == 0 ? 320 : 0;
                           this.moveTargetY = (this.pendingDirection & 2) == 2 ? 240 : 0;
                           this.moveEndTime = this.app.gameTime() + 1000L;
                           this.lastOffsetY = 0;
                           this.lastOffsetX = 0;
                           this.pendingDirection = -1;
                        } else {
                           this.state = this.pendingState;
                           this.pendingState = -1;
                           if (this.state != 0) {
                              // Entering a non-loading state sends event 17 with
                              // Widget.refreshToken.
                              this.app.dispatch(17, Widget.refreshToken);
                           }

                           this.stateLock.notifyAll();
                        }
                     }
                  }
               }

               // At the end of the slide the queued state takes effect, the stage gets a new
               // stateToken and waiters are released.
               if (this.queuedState != -1 && this.app.gameTime() >= this.moveEndTime) {
                  synchronized(this.stateLock) {
                     this.state = this.queuedState;
                     this.queuedState = -1;
                     this.app.dispatch(17, Widget.refreshToken);
                     // stage is read from currentStage at the top of this frame; a null stage here
                     // throws and the catch below drops the frame.
                     stage.stateToken = new Object();
                     this.stateLock.notifyAll();
                  }
               }

               // Dialog swaps wait until any slide finishes.
               if (this.menu != this.pendingMenu && this.state != 2) {
                  synchronized(this.menuLock) {
                     if (this.menu != this.pendingMenu) {
                        // Closing a dialog marks the stage dirty and resumes it if it was paused
                        // on opening. Replacing one dialog with another repaints the stage so the
                        // old dialog is not in the new background. Opening from none pauses a
                        // running stage.
                        if (stage != null) {
                           if (this.pendingMenu == null) {
                              stage.dirty = true;
                              if (this.resumeStageOnClose) {
                                 stage.resume();
                              }
                           } else if (this.menu != null) {
                              stage.dirty = true;
                              stage.paint(this.app.gameTime(), this.backGraphics);
                           } else {
                              this.resumeStageOnClose = !stage.isPaused();
                              if (this.resumeStageOnClose) {
                                 stage.pause();
                              }
                           }
                        }

                        // The dither overlay goes on before the new dialog captures the
                        // background, reusing the old image when possible. On close, the image is
                        // dropped and a collection requested.
                        drawDither(this.backGraphics);
                        if (this.pendingMenu != null) {
                           this.menuImage = Dialog.captureBackground(this.pendingMenu, this.menuImage);
                        } else {
                           this.menuImage = null;
                           System.gc();
                        }

                        this.menu = this.pendingMenu;
                        if (this.menu != null) {
                           this.app.dispatch(17, Widget.refreshToken);
                        }

                        this.menuLock.notifyAll();
                     }
                  }
               }

               Boolean currentLandscape = this.landscape;
               // In landscape the canvas dimensions are the base ones swapped.
               if (this.lastLandscape != currentLandscape) {
                  this.lastLandscape = currentLandscape;
                  if (currentLandscape) {
                     this.setSize(this.baseHeight, this.baseWidth);
                  } else {
                     this.setSize(this.baseWidth, this.baseHeight);
                  }

                  this.setupViewport(g);
               }

               Thread.yield();
            }

            Widget pausedStage;
            boolean wasPaused;
            // When the loop stops, the stage is paused unless it already was. Only a stage paused
            // here is resumed, and only if it is still current after the wait.
            if ((pausedStage = this.currentStage) != null) {
               if (!(wasPaused = pausedStage.isPaused())) {
                  pausedStage.pause();
               }
            } else {
               wasPaused = false;
            }

            synchronized(this) {
               try {
                  // A show that came before this point has already set running and notified.
                  while (!this.running) {
                     this.wait();
                  }
               } catch (InterruptedException e) {
                  ;
               }
            }

            if (!wasPaused && pausedStage != null && pausedStage == this.currentStage) {
               pausedStage.resume();
            }
         } catch (Exception e) {
            // A failed frame is dropped; the loop goes on with the next one.
         }
      }
   }

   /**
    * Reuses image only if it is large enough, then copies the back buffer's w×h region at (x,y) to
    * its origin.
    */
   public final Image captureRegion(int x, int y, int w, int h, Image image) {
      if (image == null || image.getWidth() < w || image.getHeight() < h) {
         image = Image.createImage(w, h);
      }

      Graphics g = image.getGraphics();
      g.setClip(0, 0, w, h);
      g.drawImage(this.backBuffer, -x, -y, 20);
      return image;
   }

   // Checkerboard overlay drawn over the back buffer when a menu changes.
   private static void drawDither(Graphics g) {
      if (ditherPattern == null) {
         // The tile side is 125/1000 of 240, which is 30. Pixels alternate opaque black and
         // transparent, shifted one column on each row. The tile is built once and shared.
         ditherSize = 125 * Math.min(320, 240) / 1000;
         ditherPattern = new int[ditherSize * ditherSize];
         int index = 0;

         for(int row = 0; row < ditherSize; ++row) {
            for(int col = 0; col < ditherSize; ++col) {
               ditherPattern[index++] = (col + (row & 1) & 1) == 0 ? -16777216 : 0;
            }
         }
      }

      int size = ditherSize;
      // Drawn as an image: not every host's drawRGB blends, clips and translates as MIDP asks.
      Image tile = Image.createRGBImage(ditherPattern, size, size, true);

      // Tiles cover 320×240 in 30-pixel steps, with the last column of tiles cut by the clip.
      for(int x = 0; x < 320; x += size) {
         for(int y = 0; y < 240; y += size) {
            g.drawImage(tile, x, y, 20);
         }
      }

   }

   /**
    * Blocks until the render loop has swapped in this dialog and notified, which waits out any
    * running slide.
    */
   public final void setMenuAndWait(Dialog menu) {
      synchronized(this.menuLock) {
         this.pendingMenu = menu;

         try {
            this.menuLock.wait();
         } catch (InterruptedException e) {
            ;
         }

      }
   }

   public final void setMenu(Dialog menu) {
      // Requests the swap without waiting.
      this.pendingMenu = menu;
   }

   public final boolean hasMenu() {
      return this.menu != null;
   }

   public final void forwardKey(int action, int keyCode) {
      boolean passOn = true;
      Dialog activeMenu;
      if ((activeMenu = this.menu) != null) {
         // The menu consumes the key unless its onKey returns true.
         passOn = activeMenu.onKey(action, keyCode);
      }

      Widget stage;
      if (passOn && (stage = this.currentStage) != null) {
         stage.onKey(action, keyCode);
      }

   }

   /**
    * Each receiver gets the position made relative to its own posX and posY.
    */
   public final void forwardTouch(int action, int x, int y) {
      boolean passOn = true;
      Dialog activeMenu;
      if ((activeMenu = this.menu) != null) {
         passOn = activeMenu.onPointer(action, x - activeMenu.posX, y - activeMenu.posY);
      }

      Widget stage;
      if (passOn && (stage = this.currentStage) != null) {
         stage.onPointer(action, x - stage.posX, y - stage.posY);
      }

   }

   public final void forwardEvent(Object event) {
      boolean passOn = true;
      Dialog activeMenu;
      if ((activeMenu = this.menu) != null) {
         // Note the opposite sense here: acceptRefresh returning true stops the event.
         passOn = !activeMenu.acceptRefresh(event);
      }

      Widget stage;
      if (passOn && (stage = this.currentStage) != null) {
         stage.acceptRefresh(event);
      }

   }

   /**
    * Dialog results always go to the stage, never to the open dialog.
    */
   public final void forwardAnswer(Object dialog) {
      Widget stage;
      if ((stage = this.currentStage) != null) {
         stage.onDialogResult(dialog);
      }

   }

   public final Object[] snapshot() {
      return new Object[]{this.currentStage, this.menu};
   }

   /**
    * The repeat timer only starts when no key is already held, with the first repeat after 750 ms.
    * Event 0 is a press.
    */
   public final void keyPressed(int key) {
      if (!this.paused && this.isShown()) {
         synchronized(this.timerLock) {
            if (this.keyPressTime == 0L) {
               this.keyPressTime = GameApp.currentTime();
               this.repeatDelay = 750L;
               this.pressedKey = key;
            }
         }

         this.app.dispatch(0, key);
      }
   }

   public final void keyReleased(int key) {
      // Releasing always stops the repeat, even when paused or hidden.
      synchronized(this.timerLock) {
         if (this.keyPressTime > 0L) {
            this.keyPressTime = 0L;
         }

      }
      if (!this.paused && this.isShown()) {
         this.app.dispatch(1, key);
      }

   }

   public final void clearKeyRepeat() {
      synchronized(this.timerLock) {
         if (this.keyPressTime > 0L) {
            this.keyPressTime = 0L;
         }

      }
   }

   public final void pointerPressed(int x, int y) {
      // Screen positions become buffer positions: subtract the offsets, then undo the turn. With
      // rotation 5 and zero offsets, a touch at (10,300) maps to (300,230).
      int viewportX = x - this.offsetX;
      int viewportY = y - this.offsetY;
      switch(this.rotation) {
      case 5: {
         int temp = viewportY;
         viewportY = 240 - viewportX;
         viewportX = temp;
         break;
      }
      case 6: {
         int temp = viewportX;
         viewportX = 320 - viewportY;
         viewportY = temp;
      }
      }

      this.prevX = viewportX;
      this.prevY = viewportY;
      // A press outside 320×240 sets lastPointerX to Integer.MIN_VALUE, so later drags and the
      // release are ignored.
      if (viewportX >= 0 && viewportX < 320 && viewportY >= 0 && viewportY < 240) {
         this.lastPointerX = viewportX;
         this.lastPointerY = viewportY;
         // A press while the pointer is still down sends a release (2) first.
         if (this.pointerDown && !this.paused && this.isShown()) {
            this.app.dispatch(2, viewportX, viewportY);
         }

         this.pointerDown = true;
         if (!this.paused && this.isShown()) {
            this.app.dispatch(0, viewportX, viewportY);
         }
      } else {
         this.lastPointerX = Integer.MIN_VALUE;
      }

   }

   public final void pointerDragged(int x, int y) {
      if (this.lastPointerX != Integer.MIN_VALUE) {
         int viewportX = x - this.offsetX;
         int viewportY = y - this.offsetY;
         switch(this.rotation) {
         case 5: {
            int temp = viewportY;
            viewportY = 240 - viewportX;
            viewportX = temp;
            break;
         }
         case 6: {
            int temp = viewportX;
            viewportX = 320 - viewportY;
            viewportY = temp;
         }
         }

         // Only moves of at least 5 pixels are sent: from (100,100) to (103,104) the squared
         // distance is 25.
         if ((viewportX - this.prevX) * (viewportX - this.prevX) + (viewportY - this.prevY) * (viewportY - this.prevY) >= 25) {
            this.prevX = viewportX;
            this.prevY = viewportY;
            // An axis that leaves the buffer keeps its last in-range value.
            if (viewportX >= 0 && viewportX < 320) {
               this.lastPointerX = viewportX;
            } else {
               viewportX = this.lastPointerX;
            }

            if (viewportY >= 0 && viewportY < 240) {
               this.lastPointerY = viewportY;
            } else {
               viewportY = this.lastPointerY;
            }

            if (!this.paused && this.isShown() && this.pointerDown) {
               this.app.dispatch(1, viewportX, viewportY);
            }
         }
      }

   }

   public final void pointerReleased(int x, int y) {
      if (this.lastPointerX != Integer.MIN_VALUE) {
         int viewportX = x - this.offsetX;
         int viewportY = y - this.offsetY;
         switch(this.rotation) {
         case 5: {
            int temp = viewportY;
            viewportY = 240 - viewportX;
            viewportX = temp;
            break;
         }
         case 6: {
            int temp = viewportX;
            viewportX = 320 - viewportY;
            viewportY = temp;
         }
         }

         // Release is sent once per press; the position is not clamped.
         if (this.pointerDown) {
            this.pointerDown = false;
            if (!this.paused && this.isShown()) {
               this.app.dispatch(2, viewportX, viewportY);
            }
         }

      }
   }

   static {
      // Shared empty dialog built once when the class loads.
      emptyMenu = Dialog.create(null, 0, 0, 0, (String)null, null, 0);
   }
}
