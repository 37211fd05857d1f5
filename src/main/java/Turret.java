public class Turret {
    public static byte mode = 1;
    public int type;
    public int level;

    public Turret(int t, int l) {
        type = t;
        level = l;
    }
}
