/**
 * Holds a stone's position; speed is the shared leftward step per tick.
 */
public class Obstacle {// 障碍物类
	public int x, y;
	public static byte speed = 1;//陨石移动速度

	public Obstacle(int _x, int _y) {
		this.x = _x;
		this.y = _y;
	}
}
