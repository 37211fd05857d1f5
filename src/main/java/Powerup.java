/**
 * Holds a supply item's kind label and its screen position.
 */
public class Powerup {// 补给品类
	public String kind;
	public int x, y;

	public Powerup(String _kind, int _x, int _y) {
		this.kind = _kind;
		this.x = _x;
		this.y = _y;
	}
}
