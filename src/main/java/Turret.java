/**
 * Holds one x,y position for GameCanvas.clouds; speed is shared by every instance.
 */
public class Turret {
    public static byte speed = 1;
    public int x;
    public int y;

    public Turret(int _x, int _y) {
        x = _x;
        y = _y;
    }
}
