/*
 * Shows the title screen and the help/settings page and starts a game from the title screen. The
 * constructor loads the saved limit time, high score and sound setting from a record store. init
 * loads the images and starts a thread that repaints every 100 ms so the press prompt blinks. Soft
 * commands switch pageState between the title (0) and help (1) pages. On the title page, key 1 or
 * fire stops the repaint thread and hands the display to a GameCanvas, which is reused across
 * games.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;


public class TitleCanvas extends Canvas implements CommandListener,Runnable {
    /**
     * Thirty days in milliseconds: 1000 * 60 * 60 * 24 * 30 = 2,592,000,000, written as a long so
     * it does not overflow an int.
     */
    public static final long LIMITTIME = 1000L * 60L * 60L * 24L * 30;
    /**
     * 0 is the title page and 1 is the help/settings page; paint, keyPressed and commandAction
     * each branch on this value.
     */
    private int pageState = 0;
    private int hiScore = 0;
    private int lives = 0;
    private boolean soundOn = true;
    private boolean soundEffects = false;
    private int highlightRow = 0;
    /**
     * While true, the start keys on the title page do nothing; the constructor clears it.
     */
    private boolean locked = false;
    private Command exitCommand = new Command("EXIT", Command.BACK, 1);
    private Command helpCommand = new Command("HELP", Command.OK, 1);
    private Command mainCommand = new Command("MAIN", Command.BACK, 1);
    private Command blankCommand = new Command("", Command.SCREEN, 1);
    private Command backCommand = new Command("BACK", Command.BACK, 1);
    private Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private MIDlet owner;
    private GameCanvas gameCanvas = null;
    private RecordStore rs = null;
    private Image titleImage;
    private Image sponsorImage;
    private Image pressImage;
    /**
     * Keeps the repaint loop in run alive; keyPressed clears it when a game starts.
     */
    private boolean running;
    /**
     * Counts title-page paints and drives the blinking of the press image.
     */
    private int blinkCounter;
    private long startTime = 0;
    private long limitTime = 0;
    private String statusText;
    private int pendingPage = 0;

    public TitleCanvas(MIDlet owner) {
        super();
        this.owner = owner;
        this.startTime = System.currentTimeMillis();
        // Settings are read before the first paint, so the title page shows the stored high score.
        this.loadData();
        locked = false;

        this.setCommandListener(this);
    }

    public void init() {
        pageState = 0;

        this.addCommand(helpCommand);
        this.addCommand(exitCommand);

        blinkCounter=0;
        // Images are loaded only on the first init, so later calls reuse them; if loading fails
        // they stay null and the title page cannot draw them.
        if (titleImage == null) {
            try {
                titleImage = Image.createImage("/pbTitle.png");
                sponsorImage = Image.createImage("/taito.png");
                pressImage = Image.createImage("/press.png");
            } catch (Exception e) {
                System.out.println("Title Image Load Error!");
            }
        }

        running = true;
        // A new repaint thread starts on every call, so running must already be false before init
        // is called again.
        new Thread(this).start();
    }

    /**
     * Resumes the game only while the game canvas is the screen on display, so a title or other
     * screen is left unchanged.
     */
    public void resumePlease() {
        if (gameCanvas != null &&
                Display.getDisplay(owner).getCurrent() == gameCanvas) {
            gameCanvas.resume();
        }
    }

    /**
     * Replaces the cached settings without writing them to the record store; saveData does that.
     */
    public void setGConf(int hiScore, boolean soundOn, boolean soundEffects) {
        this.hiScore = hiScore;
        this.soundOn = soundOn;
        this.soundEffects = soundEffects;
    }

    /**
     * Overwrites record 1 with limitTime (long), hiScore (int) and soundOn (boolean) in that
     * order, the same order loadData reads them in. setRecord expects record 1 to exist already,
     * and loadData creates it on first run.
     */
    public void saveData() {

        try {
            rs = RecordStore.openRecordStore("pbRS", true);
        } catch (Exception e) {
        }
        // If the store cannot be opened, rs keeps its earlier value; it is null only when no open
        // has ever succeeded.
        if (rs == null) {
            return;
        }

        ByteArrayOutputStream bout =
                new ByteArrayOutputStream();
        DataOutputStream dout =
                new DataOutputStream(bout);
        try {
            dout.writeLong(limitTime);
            dout.writeInt(hiScore);
            dout.writeBoolean(soundOn);
        } catch (IOException ioe) {
            System.out.println("PzBbRms : 3");
        }
        byte[] b1 = bout.toByteArray();
        try {
            rs.setRecord(1, b1, 0, b1.length);
            dout.close();
            bout.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("PzBbRms : 4");
        }
    }

    /**
     * Opens the store, creating it when absent. An empty store gets a first record with the
     * thirty-day limit, a score of 0 and sound on. Otherwise the fields are read back from record
     * 1.
     */
    private void loadData() {
        try {
            rs = RecordStore.openRecordStore("pbRS", true);
        } catch (Exception e) {
        }
        if (rs == null) {
            return;
        }
        byte[] b1 = null;
        try {
            if (rs.getNumRecords() == 0) {
                ByteArrayOutputStream bout =
                        new ByteArrayOutputStream();
                DataOutputStream dout =
                        new DataOutputStream(bout);
                try {
                    limitTime = LIMITTIME;
                    dout.writeLong(limitTime);
                    dout.writeInt(0);
                    dout.writeBoolean(true);
                    // Writes an extra trailing int into the new record; loadData and saveData
                    // never read it, and saveData replaces the record without it.
                    dout.writeInt(0);
                } catch (IOException ioe) {
                    System.out.println("PzBbRms : 1");
                }
                byte[] b = bout.toByteArray();
                rs.addRecord(b, 0, b.length);
                dout.close();
                bout.close();
            } else {
                b1 = rs.getRecord(1);
                if (b1 != null) {
                    ByteArrayInputStream bin =
                            new ByteArrayInputStream(b1);
                    DataInputStream din =
                            new DataInputStream(bin);
                    limitTime = din.readLong();
                    hiScore = din.readInt();
                    soundOn = din.readBoolean();
                    din.close();
                    bin.close();
                } else {
                    // A null record clears the limit time to zero and restores the default score
                    // and sound setting.
                    limitTime = 0L;
                    hiScore = 0;
                    soundOn = true;
                }
            }

            // Each path closes the store after use, so saveData can open it again later.
            rs.closeRecordStore();
        } catch (RecordStoreNotOpenException rsnoe) {
            System.out.println("PzBbRms : 2 -> RS not open");
        } catch (InvalidRecordIDException rside) {
            System.out.println("PzBbRms : 2 -> Record ID invalid");
        } catch (RecordStoreException rse) {
            System.out.println("PzBbRms : 2 -> general RS error");
        } catch (Exception e) {
            System.out.println("PzBbRms : 2");
        }

    }

    public void paint(Graphics g) {
        g.setFont(smallFont);

        g.setColor(0x000000);
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(0xffffff);
        int h = 0;

        h = smallFont.getHeight();
        if (pageState == 0) {
            // Centres the title and sponsor images horizontally. The sponsor image is anchored by
            // its bottom edge at y = 132.
            g.drawImage(titleImage, (getWidth() - titleImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(sponsorImage, (getWidth() - sponsorImage.getWidth()) / 2, 132, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(255, 255, 0);
            g.drawString("HI-SCORE " + hiScore, 60, 72, Graphics.TOP | Graphics.HCENTER);
            // The prompt shows for four paints and is hidden for the next four: counts 0-3 draw
            // it, 4-7 cover its 98 x 7 area with black.
            if (blinkCounter/4 % 2 == 0) {
                g.drawImage(pressImage, 11,96, 0);
            } else if (blinkCounter/4 % 2 == 1) {
                g.setColor(0,0,0);
                g.fillRect(11,96,98,7);
            }
            blinkCounter++;
        } else if (pageState == 1) {
            int y_bias = 5;
            g.setColor(0, 255, 255);
            g.drawString("** Key controls **",
                    (getWidth() - smallFont.stringWidth("** Key controls **")) / 2,
                    y_bias, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString("Left ....... <,(4)", 8,
                    15 + h, Graphics.TOP | Graphics.LEFT);
            g.drawString("Right ...... >,(6)", 8,
                    15 + h * 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("Center ..... ^,(2)", 8,
                    15 + h * 3, Graphics.TOP | Graphics.LEFT);
            g.drawString("Launch .....   (5)", 8,
                    15 + h * 4, Graphics.TOP | Graphics.LEFT);
            g.setColor(0, 255, 255);
            g.drawString("** Settings **",
                    (getWidth() - smallFont.stringWidth("** Settings **")) / 2,
                    36 + h * 5, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            int w1;
            int w2;
            // Places a red box behind the active word of "Sound ON/OFF": for ON it starts after
            // "Sound "; for OFF it starts after "Sound ON/" and is as wide as "OFF".
            if (soundOn) {
                w1 = 8 + smallFont.stringWidth("Sound ");
                w2 = smallFont.stringWidth("ON");
            } else {
                w1 = 8 + smallFont.stringWidth("Sound ON/");
                w2 = smallFont.stringWidth("OFF");
            }
            g.setColor(0xff0000);
            g.fillRect(w1, 46 + h * 6, w2, h);
            g.setColor(0xffffff);
            g.drawString("Sound ON/OFF ...(*)", 8,
                    46 + h * 6, Graphics.TOP
                    | Graphics.LEFT);

        }
    }

    public void run() {
        if (!running) {
            return;
        }
        // Repaints about every 100 ms until running is cleared; the sleep happens first, so each
        // pass paints once after its delay.
        do {
            try {
                Thread.sleep(100);
            } catch (Exception execp) {}
            repaint();
        } while (running);
    }


    /**
     * Swaps the soft commands with the page: help hides EXIT and HELP and shows MAIN, and main
     * restores them, so each page offers only its own commands.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == helpCommand) {
            this.removeCommand(exitCommand);
            this.removeCommand(helpCommand);
            this.addCommand(mainCommand);
            pageState = 1;
            repaint();
        } else if (c == mainCommand) {
            this.removeCommand(mainCommand);
            this.addCommand(helpCommand);
            this.addCommand(exitCommand);
            pageState = 0;
            repaint();
        } else if (c == exitCommand) {
            owner.notifyDestroyed();
        }
    }

    protected void keyPressed(int keyCode) {
        int ss = keyCode;

        // Negative key codes are device-specific and are mapped to game actions. Non-negative
        // codes are compared as characters such as '1' and '*'.
        if (keyCode < 0) {
            ss = getGameAction(keyCode);
        }

        if (pageState == 0) {
            if (ss == '1' || ss == Canvas.FIRE) {
                if(!locked){
                    // Stops the title repaint thread before the game canvas takes over the
                    // display.
                    running = false;
                    this.removeCommand(exitCommand);
                    this.removeCommand(helpCommand);
                    // The game canvas is created once and reused, with initGame resetting it for each
                    // new game.
                    if(gameCanvas == null){
                        gameCanvas = new GameCanvas(256, 256, getWidth(), getHeight(), owner, new MenuCanvas(owner));
                    }
                    // Passes the current high score and sound settings into the game each time one
                    // starts.
                    gameCanvas.initGame(hiScore, soundOn, soundEffects);
                    Display.getDisplay(owner).setCurrent(gameCanvas);
                    gameCanvas.repaint();
                }
            }
        } else if (pageState == 1) {
            // '*' toggles sound and saves at once, so the choice is still set after a restart.
            if (ss == '*') {
                soundOn = !soundOn;
                this.saveData();
                repaint();
            }
        }
    }

    protected void keyReleased(int i) {
    }
}
