/*
 * Drives the MIDlet's screens: startApp builds the main menu once and shows a splash canvas on its
 * own thread, and commandAction then routes each menu pick and form command to the help, about,
 * record, clear, save or game screens. The game canvas and its thread are created on the first new
 * or resumed game and are reused later by resetting the canvas, so the game choices branch on
 * whether the thread exists and is still alive. State lives in static fields shared with
 * GameCanvas, which adds the resume and save entries to menuList when play pauses or ends. The
 * saved flag links the save entry to destroyApp, which stores a running game's progress on exit
 * unless the score was already saved.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class BombFront extends MIDlet implements
		CommandListener {
	/**
	 * Set in the first startApp call; the null check there keeps a later startApp, such as one
	 * after a pause, from rebuilding the menu and splash.
	 */
	public static BombFront instance = null;
	public static Command okCommand, backCommand, selectCommand,
			backToListCommand, backToGameCommand;
	public static GameCanvas gameCanvas;
	public static Form saveForm = null;
	public static LogoCanvas splashCanvas;
	public static Thread gameThread, splashThread;
	public static boolean saved;//记录是否在暂停状态按过了"保存分数"功能键
	public static String currentItem;
	public static List menuList;// 主菜单列表
	public static Form currentForm;
	public static Display display;
	/**
	 * Raw key codes that GameCanvas.keyPressed compares against directly: the left one fires a
	 * rocket and the right one pauses or ends the game.
	 */
	public static final int leftSoftKey = -6;// 软键定义
	public static final int rightSoftKey = -7;

	
	public void startApp() {
		if (instance == null) {
			instance = this;
			saved = false;
			okCommand = new Command("确定", Command.OK, 1);
			backToListCommand = new Command("返回", Command.BACK, 1);
			// A second BACK command, separate from backToListCommand, lets commandAction tell
			// resuming the game apart from returning to the menu even though both carry the same
			// label.
			backToGameCommand = new Command("返回", Command.BACK, 1);
			selectCommand = new Command("选择", Command.SCREEN, 1);

			// ----------创建主菜单，包括几个子选项
			menuList = new List("海空大战游戏菜单", Choice.IMPLICIT);
			// The resume entry is offered only when a temporary save exists, and it is appended
			// first so it sits at the top of the menu.
			if (SaveData.hasTempSave()) {
				menuList.append("继续上一次游戏", null);
			}
			menuList.append("开始新游戏", null);
			menuList.append("帮助", null);
			menuList.append("关于", null);
			menuList.append("清空纪录", null);
			menuList.append("查看纪录", null);
			menuList.append("退出游戏", null);
			menuList.addCommand(selectCommand);
			menuList.setCommandListener(instance);

			// The display is kept in a static field so showScreen and the static helpers that
			// GameCanvas calls can switch screens without holding the MIDlet.
			display = Display.getDisplay(instance);
			splashCanvas = new LogoCanvas();
			splashThread = new Thread(splashCanvas);// 创建闪屏线程
			splashThread.start();
			display.setCurrent(splashCanvas);
		}
	}

	public void pauseApp() {
		// Acts only once a game canvas exists; pauseOrEnd shows either the pause menu or, when
		// health is used up, the end-of-game menu.
		if (gameCanvas != null) {
			gameCanvas.pauseOrEnd();
		}
	}

	public void destroyApp(boolean arg0) {// 退出前保存或删除临时游戏进度
		if (gameThread != null) {
			if (gameThread.isAlive()) {
				if (!saved && gameCanvas.health > 0) {// 如果在游戏未结束且不是在暂停状态按了“保存分数”功能键
					SaveData.saveGame();//则保存游戏状态
				}
			} else {
				SaveData.deleteTempStore();
			}
		}
	}

	// 重新启动闪屏线程并显示闪屏
	public void restartSplash() {
		try {
			// A new Thread is made each time because a Java thread can be started only once; an
			// Error while creating or starting it skips showing the splash and is otherwise
			// ignored.
			splashThread = new Thread(splashCanvas);
			splashThread.start();
			display.setCurrent(splashCanvas);
		} catch (Error err) {
		}
	}

	// 创建游戏画布
	void createGame() {
		gameCanvas = new GameCanvas();
	}

	/**
	 * 显示游戏画布并创建、启动游戏线程
	 */
	public void startGame() {
		display.setCurrent(gameCanvas);// 显示Canvas
		try {
			// If creating or starting the thread throws an Error, destroyApp stores or discards
			// progress and the MIDlet exits.
			gameThread = new Thread(gameCanvas);// 创建游戏线程
			gameThread.start();
		} catch (Error err) {
			destroyApp(false);
			notifyDestroyed();
		}
	}

	// 导航到指定的屏幕应用程序，将给定的表述显示在手机屏幕上
	public static void showScreen(Displayable s) {
		display.setCurrent(s);
	}

	/**
	 * Scans for the save entry before appending it at the end; after the loop currentItem holds
	 * the matched entry or the last entry scanned, and that value decides whether to append.
	 */
	public static void addSaveItem() {
		for (int i = 0; i < menuList.size(); i++) {
			currentItem = menuList.getString(i);
			if (currentItem == "保存分数") {
				break;
			}
		}
		if (currentItem != "保存分数") {
			menuList.append("保存分数", null);
		}
	}

	public static void removeResumeItems() {
		for (int i = 0; i < menuList.size(); i++) {
			currentItem = menuList.getString(i);// 删除菜单中的"继续上一次游戏"和"返回游戏"选项
			if (currentItem.equals("继续上一次游戏")
					|| currentItem.equals("返回游戏")) {
				menuList.delete(i);
				// Stepping i back after a delete keeps the next entry, which has shifted into slot
				// i, from being skipped.
				i--;
			}
		}
	}

	/**
	 * The OK command on this form is what stores the score and sets saved in commandAction.
	 */
	public void showSaveMessage() {
		saveForm = new Form("保存记录信息");
		saveForm.append("纪录已经保存");
		saveForm.addCommand(okCommand);
		display.setCurrent(saveForm);
		saveForm.setCommandListener(instance);
	}

	public void showHelp() {// 显示帮助信息
		currentForm = new Form("游戏帮助");
		currentForm
				.append(new StringItem(
						"游戏规则",
						"操纵飞机躲避陨石，飞机有一定的生命值，可以通过药箱来补充损失的生命值,游戏中还会有一些特殊的道具供使用"));
		currentForm.append("");
		currentForm
				.append(new StringItem(
						"操作方法",
						"\"2\":向上飞行;\"8\":向下飞行;\"4\":向左飞行;\"6\":向右飞行;\"5\":发弹（如果拥有导弹）"));
		currentForm.addCommand(backToListCommand);
		currentForm.setCommandListener(this);
		display.setCurrent(currentForm);
	}

	public void showAbout() {
		currentForm = new Form("客服信息");
		currentForm.append("发行：示例发行公司\n");
		currentForm.append("客服Email：support@publisher.example\n");
		currentForm.append("客服电话：000-00000000\n");
		currentForm.append("传真：000-00000000");
		currentForm.addCommand(backToListCommand);
		currentForm.setCommandListener(instance);
		display.setCurrent(currentForm);
	}

	/**
	 * Loads the stored score first so SaveData.highScore holds the persisted value when it is read
	 * below.
	 */
	void showRecord() {// 显示最高纪录
		SaveData.loadScore();
		currentForm = new Form("查看纪录");
		currentForm.append(new StringItem("得分", String
				.valueOf(SaveData.highScore)));
		currentForm.addCommand(backToListCommand);
		currentForm.setCommandListener(instance);
		showScreen(currentForm);
	}

	void showClearMessage() {
		currentForm = new Form("清除纪录信息");
		currentForm.append("纪录已经安全清除");
		currentForm.addCommand(backToListCommand);
		currentForm.setCommandListener(instance);

		showScreen(currentForm);
	}

	public void commandAction(Command c, Displayable s) {
		// The implicit list reports a pick as List.SELECT_COMMAND, so it is mapped onto
		// selectCommand and both paths handle menu picks the same way.
		if (c == List.SELECT_COMMAND) {
			c = selectCommand;
		}
		if (c == okCommand) {
			SaveData.saveScore();
			saved = true;
			showScreen(menuList);
		} else if (c == backToListCommand) {
			showScreen(menuList);
		} else if (c == backToGameCommand) {
			// The menu is put back to its normal form before the game is shown again; the canvas's
			// showNotify then clears paused.
			menuList.removeCommand(backToGameCommand);
			removeResumeItems();
			showScreen(gameCanvas);
		} else if (c == selectCommand) {
			int index = menuList.getSelectedIndex();
			String strItem = menuList.getString(index);
			if (strItem.equals("返回游戏")) {
				menuList.removeCommand(backToGameCommand);
				removeResumeItems();
				showScreen(gameCanvas);
			} else if (strItem.equals("帮助")) {
				showHelp();// 帮助:显示游戏操作指南
			} else if (strItem.equals("关于")) {
				showAbout();// 关于:显示客服信息
			} else if (strItem.equals("退出游戏")) {
				destroyApp(true);
				notifyDestroyed();
			} else if (strItem.equals("保存分数")) {
				// The save entry is removed so it cannot be chosen twice; the score is written
				// only when OK is pressed on the message form.
				menuList.delete(menuList.getSelectedIndex());
				removeResumeItems();
				showSaveMessage();
			} else if (strItem.equals("查看纪录")) {
				showRecord();
			} else if (strItem.equals("清空纪录")) {
				SaveData.deleteScoreStore();
				showClearMessage();
			} else if (strItem.equals("继续上一次游戏")) {
				// A live thread is reused with a reset canvas, a finished thread gets the reset
				// canvas and a new thread, and with no thread the canvas is built first; loadGame
				// always runs after the reset, because reset puts the game fields back to their
				// starting values.
				if (gameThread != null) {
					if (gameThread.isAlive()) {
						gameCanvas.reset();
						SaveData.loadGame();
						showScreen(gameCanvas);
					} else {
						gameCanvas.reset();
						SaveData.loadGame();
						startGame();
					}
				} else {
					createGame();
					saved = false;
					SaveData.loadGame();
					startGame();
				}
			} else if (strItem.equals("开始新游戏")) {
				if (gameThread != null) {
					if (gameThread.isAlive()) {
						gameCanvas.reset();
						showScreen(gameCanvas);
					} else {
						gameCanvas.reset();
						startGame();
					}
				} else {// 游戏线程尚未创建
					createGame();
					saved = false;
					startGame();
				}
				// Resume entries left over from a saved or paused session are removed once the new
				// game has begun.
				removeResumeItems();
			}
		}
	}
}
