/*
 * Drives a MIDP title menu: it draws one of five screens picked by the screen field, reacts to
 * soft-key commands and keypad presses, and opens the game canvas when key 1 is pressed while a
 * credit remains. Credits, high score and the two mute flags are held in fields and written as one
 * 10-byte record to an RMS record store whenever a key, command or fetch changes them; the
 * constructor reads that record back once. Choosing the start command on the out-of-credits screen
 * starts a thread whose run method fetches a reply over HTTP, fills the high-score strings and
 * sets credits to 10 or 0 depending on the reply's code. The constructor creates the commands but
 * adds none, so showMenu or showTitle must run before the title screen is usable.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as the menu canvas, as its own command listener, and as the Runnable for the background
 * high-score fetch, so all three roles share the same fields.
 */
public class MenuCanvas extends Canvas implements CommandListener, Runnable {
    
    // The current screen displayed
    private int screen;
    
    // Used to store data in the memory
    private int credits;
    /**
     * Best score so far; it is saved with the credits, passed to the game in initGame, and
     * appended to the fetch request.
     */
    private int highScore;
    /**
     * Toggled with the star key on the instructions screen and handed to the game at each launch.
     */
    private boolean musicMuted;
    /**
     * Toggled with the pound key on the instructions screen, alongside musicMuted.
     */
    private boolean effectsMuted;
    
    // Images
    private Image titleImage;
    /**
     * Loaded together with titleImage and drawn below it at y 94 on the title screen.
     */
    private Image logoImage;
    
    private Command exitCommand;
    private Command helpCommand;
    private Command backCommand;
    /**
     * Start and reset are added only on the out-of-credits screen and removed together when either
     * is chosen.
     */
    private Command startCommand;
    private Command resetCommand;
    /**
     * Added only after a failed or rejected fetch, and handled like backCommand.
     */
    private Command okCommand;
    
    // high score table
    private String[] highScores;
    
    // midlet's start point
    private MIDlet midlet;
    
    // game canvas
    private GameCanvas gameCanvas;
    
    // storage used for saving settings
    private RecordStore recordStore = null;
    
    // images used for instructions
    private static Image upImage;
    /**
     * Static, so every MenuCanvas draws the same arrow images; each constructor call loads them
     * again.
     */
    private static Image rightImage;
    private static Image leftImage;
    
    /*************************************************************************
     * Constructor
     ************************************************************************/
    public MenuCanvas(MIDlet midlet) {
        //load images
        try {
            // If one load throws, the error is printed and the images after it in this sequence
            // keep their previous value, null on first construction.
            upImage = Image.createImage("/up_black.png");
            leftImage = Image.createImage("/left_black.png");
            rightImage = Image.createImage("/right_black.png");
        } catch (IOException e) {
            System.out.println("Could not find images! "+e.toString());
        }
        
        this.midlet = midlet;
        highScores = new String[5];
        
        //Initialize the record store
        try {
            // The true flag creates the store if it is absent; on any failure recordStore stays
            // null, so saveRecord and loadRecord return at once and settings live only in memory.
            recordStore = RecordStore.openRecordStore("", true);
        } catch (Exception e) {
        }
        
        // Set before loadRecord so 10 credits remain when the store is missing or empty, because
        // loadRecord only overwrites this from an existing record.
        credits = 10;
        // Attempt to load any stored records
        loadRecord();
        
        // Commands are added per screen: help and exit on the title, back on instructions, start
        // and reset when out of credits, ok after a failed fetch.
        okCommand = new Command("", Command.BACK, 1);
        exitCommand = new Command("Exit", Command.BACK, 1);
        helpCommand = new Command("Help", Command.SCREEN, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        resetCommand = new Command("", Command.SCREEN, 1);
        startCommand = new Command("", Command.SCREEN, 1);
        
        setCommandListener(this);
    }
    
    /*************************************************************************
     * Shows the title screen and keeps the given game canvas
     ************************************************************************/
    public void showMenu(GameCanvas gameCanvas) {
        // Unlike showTitle, this keeps the given game canvas so keyPressed reuses it instead of
        // building a new one.
        this.gameCanvas = gameCanvas;
        screen = 0;
        addCommand(helpCommand);
        addCommand(exitCommand);
        // Images load once; if loading throws they stay null and the next call tries again.
        if (titleImage == null) {
            try {
                titleImage = Image.createImage("/pbTitle.png");
                logoImage = Image.createImage("/taito.png");
            } catch (Exception e) {
            }
        }
    }
    
    /*************************************************************************
     * Shows the title screen
     ************************************************************************/
    public void showTitle() {
        // Same steps as showMenu, but the stored game canvas is left as it was.
        screen = 0;
        addCommand(helpCommand);
        addCommand(exitCommand);
        if (titleImage == null) {
            try {
                titleImage = Image.createImage("/pbTitle.png");
                logoImage = Image.createImage("/taito.png");
            } catch (Exception e) {
            }
        }
    }
    
    /*************************************************************************
     * Resumes the game if the game canvas is currently displayed
     ************************************************************************/
    public void refreshGame() {
        // Resumes only when the game canvas is actually on the display, so a call while a menu is
        // showing does nothing.
        if ((gameCanvas != null) && (Display.getDisplay(midlet).getCurrent() == gameCanvas)) {
            gameCanvas.resume();
        }
    }
    
    /*************************************************************************
     * Stores the high score and sound settings
     ************************************************************************/
    public void setSettings(int newHighScore, boolean musicOff, boolean effectsOff) {
        // Updates memory only; the values reach the record store on the next saveRecord, such as a
        // credit spend or sound toggle.
        this.highScore = newHighScore;
        this.musicMuted = musicOff;
        this.effectsMuted = effectsOff;
    }
    
    /*************************************************************************
     * Saves the credits, high score and sound settings
     ************************************************************************/
    public void saveRecord() {
        //If we have nowhere to save it, we're done.
        if (recordStore == null) return;
        
        //Open up a new byte array and attach a DataOutputStream to it.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Record layout is credits (4 bytes), highScore (4 bytes), then one byte per mute flag, 10
        // bytes in all; loadRecord reads back in the same order.
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        
        try {
            dataOutputStream.writeInt(credits);
            dataOutputStream.writeInt(highScore);
            dataOutputStream.writeBoolean(musicMuted);
            dataOutputStream.writeBoolean(effectsMuted);
        } catch (IOException e) {
            //This should never happen.
        }
        //Set the record in the RecordStore to the new byte array
        byte[] record = byteArrayOutputStream.toByteArray();
        try {
            // Always overwrites record ID 1, the record that loadRecord adds as the first record
            // of an empty store; a store exception is swallowed and that save is lost.
            recordStore.setRecord(1, record, 0, record.length);
        } catch (RecordStoreException e) {
        }
    }
    
    /*************************************************************************
     * Load any stored records
     ************************************************************************/
    private void loadRecord() {
        // If we have nowhere to load from, we're done.
        if (recordStore == null) return;
        
        //Here we'll hold the byte array from the RecordStore
        byte[] b = null;
        // On an empty store a default record is written and the in-memory fields are left as set
        // before the call.
        try {
            //If the RecordStore is empty, this is the first record.
            if (recordStore.getNumRecords() == 0) {
                //Open up a new byte array and attach a DataOutputStream to it.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                
                try {
                    // Defaults in saveRecord's order: 10 credits, high score 0, music on, effects
                    // on.
                    dataOutputStream.writeInt(10);
                    dataOutputStream.writeInt(0);
                    dataOutputStream.writeBoolean(false);
                    dataOutputStream.writeBoolean(false);
                } catch (IOException e) {
                    //This should never happen.
                }
                
                //Save the byte array to the RecordStore
                byte[] record = byteArrayOutputStream.toByteArray();
                // The first record added to a new store gets ID 1, which later getRecord and
                // setRecord calls use.
                recordStore.addRecord(record, 0, record.length);
            } else {
                //Since we only store one record, get the 1st one from the
                //RecordStore.
                b = recordStore.getRecord(1);
                
                // Reads run in the order saveRecord writes; if one throws, the fields read before
                // it keep their new values and the rest stay as they were.
                if (b != null) {
                    //Open a ByteArrayInputStream from the byte array and a
                    //DataInputStream from that.
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(b);
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    
                    //Load the stored data
                    credits = dataInputStream.readInt();
                    highScore = dataInputStream.readInt();
                    musicMuted = dataInputStream.readBoolean();
                    effectsMuted = dataInputStream.readBoolean();
                    // A saved value of -1, left by spending the last credit in keyPressed, becomes
                    // 0 here, so the next key 1 press shows the out-of-credits screen again.
                    if (credits < 0) {
                        credits = 0;
                    }
                } else {
                    // A null record resets every field, including credits, to zero or false.
                    credits = 0;
                    highScore = 0;
                    musicMuted = false;
                    effectsMuted = false;
                }
            }
        } catch (Exception e) {
            //The data was corrupted or there is no data stored. Either
            //way, if we can't load it we'll start from scratch.
        }
    }
    
    /*************************************************************************
     * This will fetch the data and notify the user, if there is an error
     ************************************************************************/
    public void run() {
        // Code 2 is kept if fetchData throws before returning.
        int result = 2;
        try {
            result = fetchData();
            // Reply code 0 restores 10 credits and returns to the title screen.
            if (result == 0) {
                credits = 10;
                saveRecord();
                addCommand(helpCommand);
                addCommand(exitCommand);
                screen = 0;
                repaint();
            } else {
                credits = 0;
                saveRecord();
                addCommand(okCommand);
                screen = 4;
                repaint();
            }
        } catch (Exception e) {
            credits = 0;
            saveRecord();
            addCommand(okCommand);
            screen = 4;
            repaint();
        }
    }
    
    /*************************************************************************
     * This will fetch the data
     ************************************************************************/
    public int fetchData() throws Exception {
        
        HttpConnection connection = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        int returnCode = 2;
        
        try {
            // The request URL is the MIDlet-Info-URL application property with the current high
            // score appended as decimal digits, e.g. a property ending in "score=" with highScore
            // 4200 ends in "score=4200".
            connection = (HttpConnection)Connector.open(midlet.getAppProperty("MIDlet-Info-URL") + "" + highScore, Connector.READ, true);
            connection.setRequestMethod(HttpConnection.GET);
            int responseCode = connection.getResponseCode();
            // Only status codes 200 to 206 are read; any other status leaves returnCode at 2.
            if ((responseCode >= 200) && (responseCode <= 206)) {
                inputStream = connection.openInputStream();
                inputStreamReader = new InputStreamReader(inputStream);
                String s = readLine(inputStreamReader);
                // The body must start with the line APDATA; the next line holds the code, and up
                // to five score lines follow.
                if (s.equals("APDATA")) {
                    try {
                        // A code line that is not a number becomes code 2.
                        returnCode = Integer.parseInt(readLine(inputStreamReader));
                    } catch (Exception e) {
                        returnCode = 2;
                    }
                    // Example: a body of APDATA, 1, A, B as separate lines gives code 1,
                    // highScores[0] A and highScores[1] B.
                    if ((returnCode == 0) || (returnCode == 1)) {
                        // Scores the reply lacks keep the blanks set before the fetch
                        for (int i = 0; i < 5 && (s = readLine(inputStreamReader)) != null; i++) {
                            highScores[i] = s;
                        }
                    } else {
                        // Any numeric code other than 0 or 1 is treated as 2.
                        returnCode = 2;
                    }
                }
            }
            // Closing happens in both the normal path and the catch, since exceptions inside the
            // try are swallowed; only a failing close escapes to the caller.
            if (connection != null) {
                connection.close();
            }
            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
        } catch (Exception e) {
            // Errors while reading are absorbed here, so the caller gets whatever returnCode held
            // when the error hit.
            if (connection != null) {
                connection.close();
            }
            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
        }
        
        return returnCode;
    }
    
    /**
     * Reads one character at a time up to a line feed, dropping carriage returns, so CRLF and LF
     * endings give the same string.
     */
    private static String readLine(InputStreamReader isr) throws Exception {
        StringBuffer sb = new StringBuffer();
        int i;
        do {
            i = isr.read();
            // If the stream ends before a line feed, null is returned and any characters already
            // gathered are dropped.
            if (i < 0) {
                return null;
            }
            if (i == 13) {
                continue;
            }
            if (i == 10) {
                break;
            }
            sb.append((char)i);
        } while (true);
        return sb.toString();
    }
    
    /*************************************************************************
     * Draws the current menu screen
     ************************************************************************/
    public void paint(Graphics g) {
        // Shifts the drawing origin so a layout 130 pixels tall is centred vertically; a 160-pixel
        // screen gives an offset of 15.
        g.translate(0, (getHeight() - 130) / 2);
        
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x00000000);
        // x is the shared left edge of the five score rows on screen 4, and h spaces the text
        // rows.
        int x = (getWidth() - Font.getDefaultFont().stringWidth("")) / 2;
        int h = Font.getDefaultFont().getHeight();
        
        // *** menu screen ***
        if (screen == 0) {
            // Title and logo are centred horizontally, with the play prompt drawn between them at
            // y 75.
            g.drawImage(titleImage, (getWidth() - titleImage.getWidth()) / 2, 10, Graphics.TOP | Graphics.LEFT);
            g.drawImage(logoImage, (getWidth() - logoImage.getWidth()) / 2, 94, Graphics.TOP | Graphics.LEFT);
            g.drawString("Press <1> to Play", getWidth() / 2, 75, Graphics.HCENTER | Graphics.TOP);
            
            // *** instructions screen ***
        } else if (screen == 1) {
            //title
            g.drawString("Instructions", getWidth() / 2, 5, Graphics.HCENTER | Graphics.TOP);
            //instructions
            g.drawString("M, (5): Launch", 2, 10 + h, Graphics.TOP | Graphics.LEFT);
            // Each instruction row sits one font height plus 2 pixels below the last; with h 12
            // the rows land at y 22, 36, 50 and 64.
            g.drawImage(upImage, 5, 12 + h * 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("", 12, 12 + h * 2, Graphics.TOP | Graphics.LEFT);
            g.drawImage(leftImage, 0, 14 + h * 3, Graphics.TOP | Graphics.LEFT);
            g.drawString(", (4): Left", 12, 14 + h * 3, Graphics.TOP | Graphics.LEFT);
            g.drawImage(rightImage, 0, 16 + h * 4, Graphics.TOP | Graphics.LEFT);
            g.drawString(", (6): Right", 12, 16 + h * 4, Graphics.TOP | Graphics.LEFT);
            
            g.drawString("Sound settings", getWidth() / 2, 22 + h * 5, Graphics.HCENTER | Graphics.TOP);
            // Yellow boxes are filled before the text so they sit behind the active ON or OFF word
            // on each sound row.
            g.setColor(0x00ffff00);
            
            int xoff, w;
            // The box's offset and width depend on the flag, so it moves between the two words as
            // the flag toggles.
            if (!musicMuted) {
                xoff = 2 + Font.getDefaultFont().stringWidth("");
                w = Font.getDefaultFont().stringWidth("");
            } else {
                xoff = 2 + Font.getDefaultFont().stringWidth("");
                w = Font.getDefaultFont().stringWidth("OFF");
            }
            g.fillRect(xoff, 26 + h * 6, w, h);
            // The effects box is measured from the drawn row text: offset past "#: Sound " when
            // on, past "#: Sound ON/" with the width of "OFF" when off.
            if (!effectsMuted) {
                xoff = 2 + Font.getDefaultFont().stringWidth("#: Sound ");
                w = Font.getDefaultFont().stringWidth("");
            } else {
                xoff = 2 + Font.getDefaultFont().stringWidth("#: Sound ON/");
                w = Font.getDefaultFont().stringWidth("OFF");
            }
            g.fillRect(xoff, 26 + h * 7, w, h);
            // Black is restored before the row text so it draws over the yellow boxes.
            g.setColor(0x00000000);
            g.drawString("", 2, 26 + h * 6, Graphics.TOP | Graphics.LEFT);
            g.drawString("#: Sound ON/OFF", 2, 26 + h * 7, Graphics.TOP | Graphics.LEFT);
            
            // *** out of credits screen ***
        } else if (screen == 2) {
            // Out-of-credits message lines are spaced 15 pixels apart at fixed positions.
            g.drawString("Sorry, but you", getWidth() / 2, 20, Graphics.HCENTER | Graphics.TOP);
            g.drawString("have no more", getWidth() / 2, 35, Graphics.HCENTER | Graphics.TOP);
            g.drawString("credits left!", getWidth() / 2, 50, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Please download", getWidth() / 2, 75, Graphics.HCENTER | Graphics.TOP);
            g.drawString("the game again!", getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);
            
            // *** updating highscores screen ***
        } else if (screen == 3) {
            // Screen 3 shows while the fetch thread runs; run moves to screen 0 or 4 when it ends.
            g.drawString("", (getWidth() - Font.getDefaultFont().stringWidth("")) / 2, 5, Graphics.TOP | Graphics.LEFT);
            g.drawString("", (getWidth() - Font.getDefaultFont().stringWidth("")) / 2, 7 + h * 3, Graphics.TOP | Graphics.LEFT);
            
            // *** highscores screen ***
        } else if (screen == 4) {
            g.drawString("", (getWidth() - Font.getDefaultFont().stringWidth("")) / 2, 5, Graphics.TOP | Graphics.LEFT);
            // Score rows step down by h plus 2 pixels and show whatever fetchData stored or the
            // placeholders set before the fetch.
            g.drawString(highScores[0], x, 7 + h * 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(highScores[1], x, 9 + h * 3, Graphics.TOP | Graphics.LEFT);
            g.drawString(highScores[2], x, 11 + h * 4, Graphics.TOP | Graphics.LEFT);
            g.drawString(highScores[3], x, 13 + h * 5, Graphics.TOP | Graphics.LEFT);
            g.drawString(highScores[4], x, 15 + h * 6, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /*************************************************************************
     * Handles the commands available on the menu screens
     ************************************************************************/
    public void commandAction(Command c, Displayable s) {
        // show instructions screen
        if (c == helpCommand) {
            // Help and exit are swapped for back so only the return command shows on the
            // instructions screen.
            removeCommand(helpCommand);
            removeCommand(exitCommand);
            addCommand(backCommand);
            screen = 1;
            repaint();
        } else if (c == exitCommand) {
            // quit the midlet
            midlet.notifyDestroyed();
        } else if (c == backCommand || c == okCommand) {
            // go back to the title screen
            removeCommand(c);
            // Removing c takes away whichever of back or ok was chosen, so both return paths leave
            // the same title commands.
            addCommand(helpCommand);
            addCommand(exitCommand);
            screen = 0;
            repaint();
        } else if (c == startCommand) {
            // The screen switches to the updating view before the thread starts, so it shows while
            // the request runs.
            removeCommand(startCommand);
            removeCommand(resetCommand);
            screen = 3;
            repaint();
            // Each entry is reset to a placeholder so lines the reply lacks don't show scores from
            // an earlier fetch.
            highScores[0] = "";
            highScores[1] = "";
            highScores[2] = " ";
            highScores[3] = " ";
            highScores[4] = " ";
            (new Thread(this)).start();
        } else if (c == resetCommand) {
            // clear the credits and go back to the title screen
            credits = 0;
            // Zero credits are saved, so after a restart key 1 still leads to the out-of-credits
            // screen.
            saveRecord();
            removeCommand(resetCommand);
            removeCommand(startCommand);
            addCommand(helpCommand);
            addCommand(exitCommand);
            screen = 0;
            repaint();
        }
    }
    
    /*************************************************************************
     * Handle all the user's key presses
     ************************************************************************/
    public void keyPressed(int keyCode) {
        // Non-negative key codes are compared as they are against the keypad constants; only
        // negative codes pass through getGameAction first.
        int gameAction = keyCode;
        if (keyCode < 0) {
            gameAction = getGameAction(keyCode);
        }
        if (screen == 0) {
            if (gameAction == KEY_NUM1) {
                removeCommand(helpCommand);
                removeCommand(exitCommand);
                // The credit is spent and saved before the check; example: 1 credit becomes 0 and
                // the game starts, and the next press gives -1 and the out-of-credits screen.
                credits--;
                saveRecord();
                if (credits < 0) {
                    addCommand(resetCommand);
                    addCommand(startCommand);
                    screen = 2;
                    repaint();
                } else {
                    // The game canvas is built once with fixed size arguments and reused on later
                    // launches.
                    if (gameCanvas == null) {
                        gameCanvas = new GameCanvas(256, 256, 120, 130, midlet, this);
                    }
                    // Current high score and mute flags are handed over before the canvas is shown
                    // and started.
                    gameCanvas.initGame(highScore, musicMuted, effectsMuted);
                    Display.getDisplay(midlet).setCurrent(gameCanvas);
                    gameCanvas.repaint();
                    gameCanvas.startGame();
                }
            }
        } else if (screen == 1) {
            // Each sound toggle is saved at once and repainted to move its yellow box; the return
            // skips the other check.
            if (gameAction == KEY_STAR) {
                musicMuted = !musicMuted;
                saveRecord();
                repaint();
                return;
            }
            // Pound toggles effects the same way star toggles music.
            if (gameAction == KEY_POUND) {
                effectsMuted = !effectsMuted;
                saveRecord();
                repaint();
                return;
            }
        }
    }
    
    /**
     * Key releases are ignored on every menu screen.
     */
    public void keyReleased(int keyCode) {
    }
}
