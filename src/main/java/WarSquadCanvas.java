import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * War Squad - Canvas.
 * A full-screen Canvas for the Nokia version.
 */

public class WarSquadCanvas extends FullCanvas
{
    /**
     * This must be set through setGame before the canvas is shown, because paint, key and
     * visibility callbacks use it without a null check.
     */
    private WarSquad gameApp;
    
    
    public void setGame(WarSquad game)
    {
        gameApp = game;
    }
    
    
    //==========================================================================//
    // graphic functions
    //==========================================================================//
    
    protected void paint(Graphics g)
    {
        gameApp.paintGame(this, g);
    }
    
    
    //==========================================================================//
    // input handling
    //==========================================================================//
    
    protected void keyPressed(int keyCode)
    {
        // Both the raw key code and its mapped game action are passed on, so the game can use
        // either.
        int keyAction = getGameAction(keyCode);
        gameApp.handleInput(keyCode, keyAction);
    }
    
    
    //==========================================================================//
    // visibility & notification
    //==========================================================================//
    
    
    /** Called when the canvas becomes foreground */
    protected void showNotify()
    {
        gameApp.canvasShown(this);
    }
    
    
    /** Called when the canvas goes to the background */
    protected void hideNotify()
    {
        gameApp.canvasHidden(this);
    }
}
