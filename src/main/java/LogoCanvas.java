/*
 * Shows a splash logo in three painted stages, then hands over to the menu screen. The first paint
 * fills the screen white and draws the logo clipped to a 70-pixel-high band. Later paints widen a
 * clip from the logo's left edge by 10 pixels per frame until the whole logo is shown. The final
 * paint loads the second logo image and draws it on a cleared screen. run() keeps requesting
 * repaints with timed waits, and each paint advances stage, until stage reaches 3; it then drops
 * the image and shows BombFront.menuList.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoCanvas extends com.nokia.mid.ui.FullCanvas implements Runnable
{
    int  width, height;
    int frameCounter=0;
    int stage=0;
    int revealWidth=0;
    private static Thread thread;
    private Image logoImage;

    public LogoCanvas()
    {
        // Screen size is fixed at 176 by 208 pixels, and all centering and clip math below uses
        // these values.
        width=176;
        height=208;
    	loadLogo(0);
    }

    public void paint(Graphics g){
        g.setColor(255, 255, 255);
        switch (stage) {
            case 0:
                g.fillRect(0, 0, width, height);
                // The clip's left edge is where the centered logo starts: a 100-pixel-wide logo
                // gives (176-100)>>1 = 38.
                g.setClip((width-logoImage.getWidth()) >> 1, (height-logoImage.getHeight()) >> 1, logoImage.getWidth(), 70);
                g.drawImage(logoImage, width/2, height/2, Graphics.HCENTER | Graphics.VCENTER);
                ++stage;
                revealWidth=0;
                break;
            case 1:
                g.setClip((width-logoImage.getWidth()) >> 1, 0, revealWidth, height);
                g.drawImage(logoImage, width/2, height/2, Graphics.HCENTER | Graphics.VCENTER);
                revealWidth+=10;
                // For a 100-pixel logo the reveal ends on the eleventh frame, when revealWidth
                // reaches 110, which exceeds 108.
                if (revealWidth>(logoImage.getWidth()+8)) {
                    revealWidth=0;
                    ++stage;
                    loadLogo(1);
                }
                break;
            case 2:
                g.fillRect(0, 0, width, height);
                g.drawImage(logoImage, width/2, height/2, Graphics.HCENTER | Graphics.VCENTER);
                ++stage;
                revealWidth=0;
                break;
        }
        System.gc();
    }

    private void loadLogo(int set)
    {
    	// Loads the image "/logo_<set>.png"; a failed load keeps the previous image.
        try {logoImage=Image.createImage("/logo_"+String.valueOf(set)+".png");}
        catch (java.io.IOException e) {}
    }

    public void clearThread()
    {
        thread=null;
    }
    public void run()
    {
        stage=0;
        revealWidth=0;
        thread = new Thread(BombFront.splashThread);
        // wait() may only be called while holding that object's monitor, so the timed waits run
        // inside this block and serve as frame delays.
        synchronized(thread){
            while (stage < 3) {
                repaint();
                try {
                    if (stage == 2) thread.wait(500);  //keep the fully revealed logo on screen a little longer
                    else if (stage==3) thread.wait(1000);
                    else thread.wait(50);
                } catch (InterruptedException ie) {}
            }
            logoImage = null;
            BombFront.showScreen(BombFront.menuList);
        }
    }
}
