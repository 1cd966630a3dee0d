/*
 * MIDlet that builds the menu canvas and a game canvas sized from it, loads game resources, shows
 * the menu, and refreshes the game whenever the platform starts or resumes it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Midlet entry point.
 */
public class PzBb extends MIDlet {
    private MenuCanvas m_menu = new MenuCanvas(this);
    /**
     * Field initializers run in declaration order, so m_menu already exists when its width and
     * height are read here.
     */
    private GameCanvas m_canvas = new GameCanvas(256, 256, m_menu.getWidth(), m_menu.getHeight(), this, m_menu);

    public PzBb() {
        m_canvas.loadResources();
        m_menu.showMenu(m_canvas);
        Display.getDisplay(this).setCurrent(m_menu);
    }

    public void startApp() {
        m_menu.refreshGame();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
