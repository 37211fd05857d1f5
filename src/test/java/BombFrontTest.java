/*
 * Drives the BombFront game end to end inside a headless MicroEmulator host, acting like a player
 * who picks menu items and presses keys. One daemon thread, started once for the class, runs the
 * emulator. The helpers poll the shared static state of BombFront, GameCanvas and SaveData through
 * waitFor until the UI or the game loop catches up. select opens the menu from the canvas when
 * needed, command waits for a titled form and returns to the menu, and newGame waits for the loop
 * to score and then empties the stones. Tests change game fields while holding the gameCanvas
 * monitor, then wait for the game thread to react, and state carries from test to test through the
 * one emulator and its stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** 在 MicroEmulator 的 Headless 主机里运行 BombFront，像玩家一样选菜单、按键。 */
public class BombFrontTest {
	/**
	 * Raw key codes passed straight to keyPressed and keyReleased; the tests use them as joystick
	 * left, joystick right and fire.
	 */
	static final int LEFT = -3, RIGHT = -4, FIRE = -5;

	@BeforeClass
	public static void startPhone() throws Exception {
		// Headless.main runs the emulator on its own thread so setup can go on to poll; the MIDlet
		// is named BombFront.
		Thread phone = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "BombFront" }));
		// Daemon, so a still-running emulator does not keep the test JVM alive.
		phone.setDaemon(true);
		phone.start();
		// The display null check comes first, so current() is not called before the MIDlet has a
		// display.
		waitFor("菜单", () -> BombFront.display != null && current() == BombFront.menuList);
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to 20000 ms; the condition is checked before each sleep, so one
		// that already holds returns at once.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				// Score, health and paused in the message show where the game loop stood when the
				// wait stalled.
				fail("等待超时: " + what + " (score=" + GameCanvas.score + ", health=" + GameCanvas.health + ", paused=" + GameCanvas.paused + ")");
			}
		}
	}

	static Displayable current() {
		return BombFront.display.getCurrent();
	}

	/**
	 * Exact text match; -1 when absent, which the tests use to assert that an item has left the
	 * menu.
	 */
	static int index(String item) {
		for (int i = 0; i < BombFront.menuList.size(); i++) {
			if (BombFront.menuList.getString(i).equals(item)) {
				return i;
			}
		}
		return -1;
	}

	/** 像玩家那样先打开菜单（游戏中按右软键），再选 item */
	static void select(String item) throws InterruptedException {
		// On the game canvas the right soft key brings up the pause menu first, as a player would.
		if (current() == BombFront.gameCanvas) {
			key(BombFront.rightSoftKey);
			waitFor("菜单", () -> current() == BombFront.menuList);
		}
		assertTrue("菜单里没有 " + item, index(item) >= 0);
		// Selecting and then sending SELECT_COMMAND straight to commandAction stands in for the
		// player confirming the highlighted item.
		BombFront.menuList.setSelectedIndex(index(item), true);
		BombFront.instance.commandAction(List.SELECT_COMMAND, BombFront.menuList);
	}

	/** 等到标题为 title 的表单出现，再按它的命令回到菜单 */
	static void command(String title, Command c) throws InterruptedException {
		waitFor(title, () -> current() instanceof Form && title.equals(current().getTitle()));
		BombFront.instance.commandAction(c, current());
		waitFor("菜单", () -> current() == BombFront.menuList);
	}

	/** 开始新游戏，清掉屏幕上的陨石，等游戏跑起来 */
	static void newGame() throws InterruptedException {
		// Joins a finished game thread so the old loop cannot still run when the new game starts.
		if (BombFront.gameThread != null && !GameCanvas.running) {// 游戏结束后线程一个周期内就退出，玩家选菜单总比这慢
			BombFront.gameThread.join();
		}
		select("开始新游戏");
		// A score above 2 shows that the new game loop has ticked several times.
		waitFor("游戏画布", () -> current() == BombFront.gameCanvas && GameCanvas.score > 2);
		synchronized (BombFront.gameCanvas) {
			// Done under the canvas lock so the loop never sees a half-made change; resetting
			// tickCount lets tests take the ticks out of a score difference.
			GameCanvas.stones = new Obstacle[20];
			GameCanvas.tickCount = 0;
		}
	}

	/** 查看纪录，读出得分，再返回菜单 */
	static String record() throws InterruptedException {
		select("查看纪录");
		waitFor("查看纪录", () -> current() instanceof Form && "查看纪录".equals(current().getTitle()));
		// The record form's first item is a StringItem holding the score as text.
		String text = ((StringItem) ((Form) current()).get(0)).getText();
		command("查看纪录", BombFront.backToListCommand);
		return text;
	}

	static void key(int keyCode) {
		// Press and then release makes a single tap.
		BombFront.gameCanvas.keyPressed(keyCode);
		BombFront.gameCanvas.keyReleased(keyCode);
	}

	/** 把一块陨石放到飞机上，等它撞上 */
	static void crash() throws InterruptedException {
		Obstacle stone;
		synchronized (BombFront.gameCanvas) {
			// A stone at the plane's exact position collides on the next check; the wait watches
			// slot 0 by identity until the loop replaces or clears it.
			stone = GameCanvas.stones[0] = new Obstacle(GameCanvas.bomberX, GameCanvas.bomberY);
		}
		waitFor("撞上陨石", () -> GameCanvas.stones[0] != stone);
	}

	static void gameOver() throws InterruptedException {
		// With health at 10, one crash ends the game, and health must then read 0 rather than a
		// negative value.
		GameCanvas.health = 10;
		crash();
		assertEquals(0, GameCanvas.health);
	}

	/** 重新启动 MIDlet，像手机重新打开游戏（记录仍在手机上） */
	static void restart() throws Exception {
		// Stops the loop and joins it, so no game thread touches static state while the MIDlet is
		// re-initialised.
		GameCanvas.running = false;
		if (BombFront.gameThread != null) {
			BombFront.gameThread.join();
		}
		// Clearing both fields lets the waits below detect the new instance rather than the old
		// one.
		BombFront.instance = null;
		BombFront.gameThread = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("闪屏", () -> BombFront.instance != null);
		waitFor("菜单", () -> current() == BombFront.menuList);
	}

	@Test
	public void startShowsSplashThenMenu() throws Exception {
		select("退出游戏");
		// With no temp save, the fresh menu starts with a new game instead of continue, and has 6
		// items with exit last.
		SaveData.deleteTempStore();
		restart();
		assertEquals(6, BombFront.menuList.size());
		assertEquals("开始新游戏", BombFront.menuList.getString(0));
		assertEquals("退出游戏", BombFront.menuList.getString(5));
	}

	@Test
	public void newGameRunsAndJoystickMovesPlaneOnScreen() throws Exception {
		newGame();
		int width = GameCanvas.currentBomber.getWidth();
		int score = GameCanvas.score;
		waitFor("分数增长", () -> GameCanvas.score > score + 5);
		// RIGHT is held without release, so the plane keeps moving until it reaches the right edge
		// at 176 - width.
		BombFront.gameCanvas.keyPressed(RIGHT);
		waitFor("飞到右边", () -> GameCanvas.bomberX >= 176 - width);
		int moved = GameCanvas.score;
		waitFor("再飞一会", () -> GameCanvas.score > moved + 5);
		// After more ticks the plane is still within 5 pixels of the edge, so it stops there
		// instead of flying off.
		assertTrue(GameCanvas.bomberX < 176 - width + 5);
		BombFront.gameCanvas.keyReleased(RIGHT);
		BombFront.gameCanvas.keyPressed(LEFT);
		waitFor("飞到左边", () -> GameCanvas.bomberX == 0);
		BombFront.gameCanvas.keyReleased(LEFT);
		// Releasing both keys must clear every bit of keyState.
		assertEquals(0, GameCanvas.keyState);
	}

	@Test
	public void stoneCostsHealthUnlessShielded() throws Exception {
		newGame();
		crash();
		// One unshielded crash from a fresh game leaves 70 health, and the explosion is recorded
		// within 20 pixels of the plane's x.
		assertEquals(70, GameCanvas.health);
		assertEquals(GameCanvas.bomberX, GameCanvas.explodeXs[0], 20);
		synchronized (BombFront.gameCanvas) {
			// Swapping in the shield image turns on protection; tickCount is reset so the per-tick
			// score can be taken out afterwards.
			GameCanvas.currentBomber = GameCanvas.coverImage;
			GameCanvas.tickCount = 0;
		}
		int score = GameCanvas.score;
		crash();
		synchronized (BombFront.gameCanvas) {
			assertEquals(70, GameCanvas.health);
			// A shielded crash costs no health and adds 50 points: if the score rose 58 over 8
			// ticks, 58 - 0 - 8 = 50.
			assertEquals(50, GameCanvas.score - score - GameCanvas.tickCount);
		}
	}

	/** 让飞机碰到一件补给品，等它被拿走 */
	static void take(String kind, javax.microedition.lcdui.Image image, int health) throws InterruptedException {
		Powerup powerup;
		synchronized (BombFront.gameCanvas) {
			// Health is stored as a byte, so the int argument is narrowed.
			GameCanvas.health = (byte) health;
			// The supply appears on the plane with the image for its kind, so the next contact
			// check picks it up.
			powerup = GameCanvas.powerup = new Powerup(kind, GameCanvas.bomberX, GameCanvas.bomberY);
			GameCanvas.powerupImage = image;
		}
		waitFor("拿到" + kind, () -> GameCanvas.powerup != powerup);
	}

	@Test
	public void powerupsTakenOnContact() throws Exception {
		newGame();
		take("smallMedic", GameCanvas.smallMedicImage, 50);
		assertEquals(60, GameCanvas.health);
		// A small medic taken at 75 leaves 80, not 85.
		take("smallMedic", GameCanvas.smallMedicImage, 75);
		assertEquals(80, GameCanvas.health);
		take("bigMedic", GameCanvas.bigMedicImage, 20);
		assertEquals(50, GameCanvas.health);
		take("bigMedic", GameCanvas.bigMedicImage, 40);
		assertEquals(80, GameCanvas.health);
		take("coverCase", GameCanvas.coverCaseImage, 80);
		assertSame(GameCanvas.coverImage, GameCanvas.currentBomber);
		take("rocketCase", GameCanvas.rocketCaseImage, 80);
		assertEquals(1, GameCanvas.rocketCount);
		// While the no-power area is active, powerOn is false and the held RIGHT key does not move
		// the plane for more than 10 score ticks; then movement returns.
		take("nopowerArea", GameCanvas.noPowerAreaImage, 80);
		int x = GameCanvas.bomberX;
		int score = GameCanvas.score;
		BombFront.gameCanvas.keyPressed(RIGHT);
		waitFor("冻结中", () -> GameCanvas.score > score + 10);
		assertFalse(GameCanvas.powerOn);
		assertEquals(x, GameCanvas.bomberX);
		waitFor("恢复后能飞", () -> GameCanvas.bomberX > x);
		BombFront.gameCanvas.keyReleased(RIGHT);
	}

	@Test
	public void rocketBlowsUpAllStones() throws Exception {
		newGame();
		// With no rockets the soft key launches nothing.
		key(BombFront.leftSoftKey);
		assertNull(GameCanvas.firedRocketImage);
		GameCanvas.rocketCount = 2;
		// With 2 rockets, the soft key followed by FIRE launches one and leaves 1.
		key(BombFront.leftSoftKey);
		key(FIRE);
		assertNotNull(GameCanvas.firedRocketImage);
		assertEquals(1, GameCanvas.rocketCount);
		waitFor("导弹飞离飞机", () -> GameCanvas.rocketX > GameCanvas.bomberX + 30);
		int score;
		synchronized (BombFront.gameCanvas) {
			// One stone sits just ahead of the rocket and one sits far off; the hit must clear
			// both and add 200 points beyond the per-tick score.
			GameCanvas.stones[0] = new Obstacle(GameCanvas.rocketX + 10, GameCanvas.rocketY);
			GameCanvas.stones[1] = new Obstacle(150, 180);
			GameCanvas.tickCount = 0;
			score = GameCanvas.score;
		}
		waitFor("导弹命中", () -> GameCanvas.firedRocketImage == null);
		synchronized (BombFront.gameCanvas) {
			assertNull(GameCanvas.stones[0]);
			assertNull(GameCanvas.stones[1]);
			assertEquals(200, GameCanvas.score - score - GameCanvas.tickCount);
		}
		// FIRE alone launches the last rocket, leaving 0.
		key(FIRE);
		assertNotNull(GameCanvas.firedRocketImage);
		assertEquals(0, GameCanvas.rocketCount);
	}

	@Test
	public void pauseAndReturnToSameGame() throws Exception {
		newGame();
		// Pausing puts "返回游戏" at the top of the menu; both that item and backToGameCommand resume
		// the same game, after which the item is gone.
		key(BombFront.rightSoftKey);
		waitFor("暂停菜单", () -> current() == BombFront.menuList);
		assertEquals("返回游戏", BombFront.menuList.getString(0));
		int score = GameCanvas.score;
		select("返回游戏");
		waitFor("游戏继续", () -> current() == BombFront.gameCanvas && GameCanvas.score > score + 2);
		key(BombFront.rightSoftKey);
		waitFor("暂停菜单", () -> current() == BombFront.menuList);
		int paused = GameCanvas.score;
		BombFront.instance.commandAction(BombFront.backToGameCommand, BombFront.menuList);
		waitFor("游戏继续", () -> current() == BombFront.gameCanvas && GameCanvas.score > paused + 2);
		assertEquals(-1, index("返回游戏"));
	}

	@Test
	public void gameOverShowsScoreThenMenu() throws Exception {
		SaveData.deleteScoreStore();
		newGame();
		waitFor("得分", () -> GameCanvas.score > 20);
		gameOver();
		int score = GameCanvas.score;
		// The score must stay fixed while the game-over screen shows and the menu offers to save
		// it.
		waitFor("游戏结束画面后回到菜单", () -> current() == BombFront.menuList);
		assertEquals(score, GameCanvas.score);
		assertTrue(index("保存分数") >= 0);
		select("保存分数");
		command("保存记录信息", BombFront.okCommand);
		newGame();
		gameOver();
		// After the second game over, the menu reached with the right soft key has no save-score
		// item.
		key(BombFront.rightSoftKey);
		waitFor("菜单", () -> current() == BombFront.menuList);
		assertEquals(-1, index("保存分数"));
	}

	@Test
	public void savedScoreShowsInRecord() throws Exception {
		SaveData.deleteScoreStore();
		newGame();
		waitFor("得分", () -> GameCanvas.score > 20);
		// Saving from the pause menu works mid-game, not only after a game over.
		select("保存分数");// 暂停菜单里的保存分数
		command("保存记录信息", BombFront.okCommand);
		assertEquals(String.valueOf(GameCanvas.score), record());
	}

	@Test
	public void clearedRecordShowsZero() throws Exception {
		// Setting the score and saving it directly fills the store without playing.
		GameCanvas.score = 908;
		SaveData.saveScore();
		assertEquals("908", record());
		select("清空纪录");
		command("清除纪录信息", BombFront.backToListCommand);
		assertEquals("0", record());
	}

	@Test
	public void helpAndAboutLeadBackToMenu() throws Exception {
		select("帮助");
		command("游戏帮助", BombFront.backToListCommand);
		select("关于");
		command("客服信息", BombFront.backToListCommand);
	}

	@Test
	public void exitSavesOnlyUnfinishedGame() throws Exception {
		SaveData.deleteScoreStore();
		// Exiting during a running game leaves a temp save, and exiting after a finished game
		// leaves none.
		newGame();
		gameOver();
		key(FIRE);
		select("保存分数");
		command("保存记录信息", BombFront.okCommand);
		newGame();
		select("退出游戏");
		restart();
		assertTrue(SaveData.hasTempSave());
		newGame();
		gameOver();
		key(FIRE);
		// Waits for the game thread to die, so the exit sees a finished game.
		waitFor("游戏线程结束", () -> !BombFront.gameThread.isAlive());
		select("退出游戏");
		restart();
		assertFalse(SaveData.hasTempSave());
	}

	@Test
	public void continueRestoresLastGame() throws Exception {
		newGame();
		synchronized (BombFront.gameCanvas) {
			GameCanvas.score = 4321;
			GameCanvas.bomberX = 150;
			GameCanvas.bomberY = 150;
			GameCanvas.health = 40;
			GameCanvas.rocketCount = 2;
			// Speeds and positions are set under the lock so the loop does not overwrite them
			// before the exit saves them.
			Obstacle.speed = 2;
			Turret.speed = 2;
			GameCanvas.stones[0] = new Obstacle(140, 190);// 坐标大于 127 的陨石、云、补给品和导弹
			GameCanvas.clouds[0] = new Turret(160, 190);
			GameCanvas.powerup = new Powerup("smallMedic", 130, 190);
			GameCanvas.firedRocketImage = GameCanvas.rocketImage;
			GameCanvas.rocketX = 130;
			GameCanvas.rocketY = 140;
		}
		select("退出游戏");
		restart();
		assertEquals("继续上一次游戏", BombFront.menuList.getString(0));
		select("继续上一次游戏");
		synchronized (BombFront.gameCanvas) {
			assertEquals(150, GameCanvas.bomberX);
			assertEquals(150, GameCanvas.bomberY);
			assertEquals(40, GameCanvas.health);
			assertEquals(2, GameCanvas.rocketCount);
			assertEquals(2, Obstacle.speed);
			assertEquals(2, Turret.speed);
			// The restored game may already have ticked, so the score is only required not to
			// drop.
			assertTrue(GameCanvas.score >= 4321);
			assertTrue(GameCanvas.stones[0].x > 127 && GameCanvas.stones[0].y > 127);
			assertTrue(GameCanvas.clouds[0].x > 127 && GameCanvas.clouds[0].y == 190);
			assertTrue(GameCanvas.powerup.x > 127 && GameCanvas.powerup.y == 190);
			assertTrue(GameCanvas.rocketX > 127 && GameCanvas.rocketY == 140);
		}
		waitFor("游戏继续", () -> current() == BombFront.gameCanvas && GameCanvas.score > 4325);
	}
}
