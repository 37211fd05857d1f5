/*
 * Runs the game itself: a full-screen canvas whose run loop, on its own thread, advances the world
 * while not paused, repaints, and waits 50 ms between passes. Each pass scrolls two copies of the
 * background, spawns and moves stones and clouds, floats one powerup at a time, moves the bomber
 * by the held key, and resolves pickups, stone hits and rocket hits with rectangle overlap tests;
 * paint then draws what the pass left. Key handlers only set keyState or launch a rocket, while
 * the right soft key and pauseOrEnd hand control back to the BombFront menu. Nearly all state is
 * static, so BombFront and SaveData reach it directly, and reset puts it back to starting values
 * when a canvas is reused.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	public static boolean running;
	public static boolean paused;
	public static int score;
	/**
	 * Counts ticks for spawn timing and is cleared at 100, which keeps it inside byte range; after
	 * the game ends it counts the delay before the menu appears.
	 */
	public static byte tickCount;
	private int screenWidth, screenHeight;
	/**
	 * Starts at 80 and changes here only by multiples of 10; paint uses it directly as the red
	 * bar's width in pixels.
	 */
	public static byte health;
	public static int bomberX, bomberY;
	public static byte stoneCount;
	public static byte keyState;
	public static boolean powerOn;
	/**
	 * Counts ticks while powerOn is false; at 50 movement is allowed again.
	 */
	public static byte noPowerTimer;
	/**
	 * Counts ticks while the shield image is current; at 120 the plain bomber image returns.
	 */
	public static byte coverTimer;
	public static byte rocketCount;
	public static int rocketX, rocketY;
	/**
	 * Parallel to stones by slot: a destroyed stone's last position plus a flag that paint clears
	 * after drawing, so each explosion shows for one frame.
	 */
	public static int[] explodeXs,explodeYs;
	public static boolean[] explodeFlags;
	/**
	 * A byte field used as the loop counter and random pick in both run and paint.
	 */
	private byte index;
	public static Obstacle[] stones;
	public static Turret[] clouds;
	public static Powerup powerup;
	public static Image currentBomber;
	public static Image bomberImage;
	public static Image damagedBomberImage;
	public static Image smallMedicImage;
	public static Image bigMedicImage;
	public static Image coverCaseImage;
	public static Image coverImage;
	public static Image rocketCaseImage;
	public static Image rocketImage;
	public static Image noPowerAreaImage;
	public static Image stoneImage;
	public static Image cloudImage;
	public static Image backgroundImage;
	public static Image gameOverImage;
	public static Image explodeImage;
	public static Image powerupImage;
	public static Image firedRocketImage;
	public Graphics graphics;
	public Font font;
	public Font smallFont;
	public Random randomsize;
	public Random randomxy;
	/**
	 * Left edges of two background copies 320 pixels apart; each steps left by 1 and jumps to 320
	 * once it would reach -320, e.g. the first goes 0 to -319 over 319 ticks, then to 320 as the
	 * second reaches 0.
	 */
	public int backgroundX;
	public int background2X;
	/**
	 * Per-slot vertical direction: false moves the stone down 3 pixels per tick and true moves it
	 * up, flipped at the top and bottom edges.
	 */
	boolean[] stoneDown;

	public GameCanvas() {
		reset();
	}

	/**
	 * Called by the constructor and by BombFront before a canvas is reused; new arrays drop any
	 * stones, clouds and explosions from the previous game.
	 */
	void reset() {
		backgroundX = 0;// 背景图片
		background2X = 320;// 拼接背景
		Obstacle.speed = 1;
		Turret.speed = 1;
		running = true;
		paused = false;
		BombFront.saved = false;// 新游戏或继续的游戏都未保存
		powerOn = true;
		powerup = null;
		powerupImage = null;
		rocketCount = 0;
		score = 0;
		health = 80;// 双色调进度条宽度为80个Pixel
		tickCount = 0;
		noPowerTimer = 0;
		coverTimer = 0;
		stoneCount = 10;
		keyState = 0;// 0-无键按下(停止状态)；1-上移；2-下移；3-左移；4-右移
		// Fixed dimensions rather than the canvas size; spawning, movement bounds and layout all
		// use these.
		screenWidth = 176;
		screenHeight = 208;
		// On the very first reset bomberImage is still null here; loadImages below fills
		// currentBomber once the image has loaded.
		currentBomber = bomberImage;// 本机图标
		randomsize = new Random();
		randomxy = new Random();
		// randomByte(50) gives 0 to 49 and randomByte(100) gives 0 to 99, so the bomber starts
		// near the top-left.
		bomberX = randomByte(50);// 随机给定Bomber坐标
		bomberY = randomByte(100);
		stones = new Obstacle[20];
		clouds = new Turret[10];
		explodeXs = new int[20];
		explodeYs = new int[20];	
		explodeFlags = new boolean[20];
		stoneDown = new boolean[20];
		loadImages();
	}

	/**
	 * Called when the canvas leaves the screen; pausing stops the run loop's updates, and clearing
	 * keyState stops a direction held at that moment from moving the bomber.
	 */
	public void hideNotify() {
		GameCanvas.paused = true;
		keyState = 0;
	}

	/**
	 * Unpauses whenever the canvas is shown, which is how returning from the menu resumes play.
	 */
	public void showNotify() {
		GameCanvas.paused = false;
		keyState = 0;
	}

	public void keyPressed(int keyCode) {
		int gameAction = this.getGameAction(keyCode);
		// Soft keys are compared as raw codes before the game-action switch: the right one ends a
		// finished game or opens the pause menu, and the left one launches a rocket.
		if (keyCode == BombFront.rightSoftKey) {
			if (health <= 0) {
				running = false;
				BombFront.removeResumeItems();
				if (SaveData.isBetterThanStored()) {
					BombFront.addSaveItem();
				}
				BombFront.showScreen(BombFront.menuList);
			} else {
				paused = true;
				BombFront.menuList.addCommand(BombFront.backToGameCommand);
				// The back-to-game entry is inserted at the top only if it is not already there,
				// so pausing repeatedly does not stack copies.
				if (!BombFront.menuList.getString(0).equals("返回游戏")) {
					BombFront.menuList.insert(0, "返回游戏", null);
				}
				if (SaveData.isBetterThanStored()) {
					BombFront.addSaveItem();
				}
				BombFront.showScreen(BombFront.menuList);
			}
		} else if (keyCode == BombFront.leftSoftKey) {
			// firedRocketImage doubles as the in-flight flag, so only one rocket travels at a
			// time; it starts at the bomber's top-left corner.
			if (rocketCount > 0 && firedRocketImage == null) {
				firedRocketImage = rocketImage;
				rocketX = bomberX;
				rocketY = bomberY;
				rocketCount--;
			}
		}
		switch (gameAction) {
		case FullCanvas.UP:
			keyState = 1;
			break;
		case FullCanvas.LEFT:
			keyState = 3;
			break;
		case FullCanvas.RIGHT:
			keyState = 4;
			break;
		case FullCanvas.DOWN:
			keyState = 2;
			break;
		// FIRE both launches a rocket and, once health is used up, ends the game and opens the
		// menu.
		case FullCanvas.FIRE:
			if (rocketCount > 0 && firedRocketImage == null) {
				firedRocketImage = rocketImage;
				rocketX = bomberX;
				rocketY = bomberY;
				rocketCount--;
			}
			if (health <= 0) {
				running = false;
				BombFront.removeResumeItems();
				if (SaveData.isBetterThanStored()) {
					BombFront.addSaveItem();
				}
				BombFront.showScreen(BombFront.menuList);
			}
			break;
		}
		return;
	}

	/**
	 * Same menu hand-off as the right soft key, used by BombFront.pauseApp when the platform
	 * pauses the MIDlet.
	 */
	public void pauseOrEnd() {// 暂停或结束
		if (health <= 0) {
			GameCanvas.running = false;
			BombFront.removeResumeItems();
			if (SaveData.isBetterThanStored()) {
				BombFront.addSaveItem();
			}
			BombFront.showScreen(BombFront.menuList);
		} else {
			GameCanvas.paused = true;
			BombFront.menuList.addCommand(BombFront.backToGameCommand);
			if (!BombFront.menuList.getString(0).equals("返回游戏")) {
				BombFront.menuList.insert(0, "返回游戏", null);
			}
			if (SaveData.isBetterThanStored()) {
				BombFront.addSaveItem();
			}
			BombFront.showScreen(BombFront.menuList);
		}
	}

	/**
	 * Movement stops only when the released key matches the current direction, so releasing an
	 * older key after pressing a new one keeps the newer direction.
	 */
	public void keyReleased(int keyCode) {
		int gameAction = this.getGameAction(keyCode);
		if ((keyState == 1 && gameAction == FullCanvas.UP)
				|| (keyState == 2 && gameAction == FullCanvas.DOWN)
				|| (keyState == 3 && gameAction == FullCanvas.LEFT)
				|| (keyState == 4 && gameAction == FullCanvas.RIGHT)) {
			keyState = 0;
		}
	}

	/**
	 * Maps nextInt into 0 to range-1; Java's % keeps the sign of the dividend, so a negative
	 * remainder is shifted up, e.g. -7 % 10 = -7 becomes 3. Callers here pass 10, 50 or 100, which
	 * fit the byte cast.
	 */
	public byte randomByte(int range) {
		int ran = randomsize.nextInt() % range;
		if (ran < 0)
			ran += range;
		return (byte) ran;
	}

	/**
	 * Returns 0 to range inclusive, e.g. screenHeight - 30 = 178 gives a y from 0 to 178.
	 */
	public int randomInt(int range) {
		return Math.abs(randomxy.nextInt()) % (range + 1);
	}

	/**
	 * Each image loads only while its static field is null, so images carry over across resets and
	 * new canvases; an IOException stops the remaining loads and leaves those fields null.
	 */
	public static void loadImages() {
		try {
			if (bomberImage == null) {
				bomberImage = Image.createImage("/bomber.png");
			}
			if (damagedBomberImage == null) {
				damagedBomberImage = Image.createImage("/damagebomber.png");
			}
			if (smallMedicImage == null) {
				smallMedicImage = Image.createImage("/smallMedic.png");
			}
			if (bigMedicImage == null) {
				bigMedicImage = Image.createImage("/bigMedic.png");
			}
			if (coverCaseImage == null) {
				coverCaseImage = Image.createImage("/coverCase.png");
			}
			if (coverImage == null) {
				coverImage = Image.createImage("/cover.png");
			}
			if (rocketCaseImage == null) {
				rocketCaseImage = Image.createImage("/rocketCase.png");
			}
			if (rocketImage == null) {
				rocketImage = Image.createImage("/rocket.png");
			}
			if (noPowerAreaImage == null) {
				noPowerAreaImage = Image.createImage("/nopowerArea.png");
			}
			if (stoneImage == null) {
				stoneImage = Image.createImage("/stone.png");
			}
			if (cloudImage == null) {
				cloudImage = Image.createImage("/cloud.png");
			}
			if (gameOverImage == null) {
				gameOverImage = Image.createImage("/gameover.png");
			}
			if (explodeImage == null) {
				explodeImage = Image.createImage("/explode.png");
			}
			if (currentBomber == null) {
				currentBomber = bomberImage;
			}
			if (backgroundImage == null) {
				backgroundImage = Image.createImage("/background.png");
			}
		} catch (java.io.IOException ioe) {
			System.err.println("ft");
		}
	}

	/**
	 * Clears to black, then draws the play screen while health is above 0, otherwise the game-over
	 * image with the final score centred below mid-screen.
	 */
	public void paint(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (health > 0) {
			g.drawImage(backgroundImage, backgroundX, 0, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(backgroundImage, background2X, 0, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(currentBomber, bomberX, bomberY, Graphics.TOP
					| Graphics.LEFT);
			if (firedRocketImage != null) {
				g.drawImage(firedRocketImage, rocketX, rocketY, Graphics.TOP
						| Graphics.LEFT);
			}

			for (index = 0; index < stoneCount; index++) {
				if (stones[index] != null) {
					g.drawImage(stoneImage, stones[index].x, stones[index].y,
							Graphics.TOP | Graphics.LEFT);
				} else if(explodeFlags[index]){
					g.drawImage(explodeImage, explodeXs[index], explodeYs[index],
							Graphics.TOP | Graphics.LEFT);
					explodeFlags[index] = false;
				}
			}
			for (index = 0; index < 5; index++) {
				if (clouds[index] != null) {
					g.drawImage(cloudImage, clouds[index].x,
							clouds[index].y, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (powerupImage != null) {
				g.drawImage(powerupImage, powerup.x, powerup.y, Graphics.TOP
						| Graphics.LEFT);
			}

			g.setColor(255, 255, 255);
			// A white 80-pixel bar with a red fill health pixels wide on top, e.g. health 50 shows
			// 50 red and 30 white.
			g.fillRect(0, 0, 80, 5);
			g.setColor(255, 0, 0);
			g.fillRect(0, 0, health, 5);
			g.setColor(255, 255, 255);
			g.drawString(String.valueOf(score), 90, 0, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("导弹×" + String.valueOf(rocketCount), 0,
					screenHeight - 20, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawString("最终得分:" + String.valueOf(score), screenWidth / 2,
					screenHeight / 2 + 30, Graphics.TOP | Graphics.HCENTER);
		}
		System.gc();
	}

	/**
	 * Each pass holds this object's monitor, because wait requires it and releases it while
	 * waiting; updates run only when not paused, and repaint and the 50 ms wait happen on every
	 * pass.
	 */
	public void run() {
		try {
			while (running) {
				try {
					synchronized (this) {
						if (!paused) {
							if (health > 0) {
								backgroundX = backgroundX - 1 > -320 ? backgroundX - 1
										: 320;
								background2X = background2X - 1 > -320 ? background2X - 1
										: 320;
								++tickCount;
								// Spawn checks come every 20 / speed ticks, e.g. every 20 at speed
								// 1 and every 6 at speed 3; each check has a one-in-two chance of
								// a stone and another of a cloud, placed at the right edge in the
								// first free slot.
								if (tickCount % (20 / Obstacle.speed) == 0) {
									index = randomByte(10);
									if (index < 5) {
										for (index = 0; index < stoneCount; index++) {
											if (stones[index] == null) {
												stones[index] = new Obstacle(
														screenWidth,
														randomInt(screenHeight - 30));
												break;
											}
										}
									}
									index = randomByte(10);
									if (index < 5) {
										for (index = 0; index < 5; index++) {
											if (clouds[index] == null) {
												clouds[index] = new Turret(
														screenWidth,
														randomInt(screenHeight
																- 30));
												break;
											}
										}
									}
								}// 随机定义障碍物的起始属性，注意要添加在有null指针的数组里面。

								for (index = 0; index < stoneCount; index++) {
									if (stones[index] != null) {
										if (stones[index].y < 0) {
											stoneDown[index] = false;
										} else if (stones[index].y > screenHeight
												- stoneImage.getHeight()) {
											stoneDown[index] = true;
										}
										if (stoneDown[index] == false) {
											stones[index].y += 3;
										} else {
											stones[index].y -= 3;
										}
									}
								}
								// At 100 the counter restarts and, if no powerup is out, one roll
								// of 0 to 99 picks: below 10 small medic, 10 to 14 big medic, 15
								// to 19 shield case, 20 to 24 rocket case, 25 to 69 no-power area,
								// 70 and above nothing.
								if (tickCount == 100) {
									tickCount = 0;
									if (powerup == null) {
										index = randomByte(100);
										if (index < 10) {
											powerup = new Powerup(
													"smallMedic", screenWidth,
													randomInt(screenHeight - 30));
											powerupImage = smallMedicImage;
										} else if (index < 15) {
											powerup = new Powerup("bigMedic",
													screenWidth,
													randomInt(screenHeight - 30));
											powerupImage = bigMedicImage;
										} else if (index < 20) {
											powerup = new Powerup("coverCase",
													screenWidth,
													randomInt(screenHeight - 30));
											powerupImage = coverCaseImage;
										} else if (index < 25) {
											powerup = new Powerup(
													"rocketCase", screenWidth,
													randomInt(screenHeight - 30));
											powerupImage = rocketCaseImage;
										} else if (index < 70) {
											powerup = new Powerup(
													"nopowerArea", screenWidth,
													randomInt(screenHeight - 30));
											powerupImage = noPowerAreaImage;
										}
									}
								}
								// Stones and clouds move left by their class speed; only the first
								// five cloud slots are used.
								for (index = 0; index < stoneCount; index++) {
									if (stones[index] != null) {
										stones[index].x -= Obstacle.speed;
									}
									if (index < 5) {
										if (clouds[index] != null) {
											clouds[index].x -= Turret.speed;
										}
									}
								}
								// Stones are dropped once x falls below -16 and clouds below -28,
								// freeing their slots for new spawns.
								for (index = 0; index < stoneCount; index++) {// 超出屏幕的清除
									if (stones[index] != null) {
										if (stones[index].x < -16) {
											stones[index] = null;
										}
									}
									if (index < 5) {
										if (clouds[index] != null) {
											if (clouds[index].x < -28) {
												clouds[index] = null;
											}
										}
									}
								}
								// The powerup drifts left 1 pixel per tick and is removed past
								// -18, along with its image, which the other code uses as the
								// is-present check.
								if (powerup != null) {
									if (powerup.x > -18) {
										powerup.x--;
									} else {
										powerup = null;
										powerupImage = null;
									}
								}
								// While powerOn the bomber moves 5 pixels per tick in the held
								// direction; after a no-power pickup it stays still for 50 ticks.
								if (powerOn) {
									switch (keyState) {
									case 1:
										if (bomberY > 0) {
											bomberY -= 5;
										}
										break;
									case 2:
										if (bomberY < screenHeight
												- currentBomber.getHeight()) {
											bomberY += 5;
										}
										break;
									case 3:
										if (bomberX > 5) {
											bomberX -= 5;
										} else {
											bomberX = 0;
										}
										break;
									case 4:
										if (bomberX < screenWidth
												- currentBomber.getWidth()) {
											bomberX += 5;
										}
										break;
									}
								} else {
									noPowerTimer++;
									if (noPowerTimer == 50) {
										powerOn = true;
										noPowerTimer = 0;
									}
								}
								if (currentBomber == coverImage) {
									coverTimer++;
									if (coverTimer == 120) {
										currentBomber = bomberImage;
										coverTimer = 0;
									}
								}
								if (powerupImage != null) {// 获取补给品
									// True when the bomber's rectangle and the powerup's rectangle
									// intersect, using top-left coordinates and both images'
									// sizes.
									if (powerup.x - (currentBomber.getWidth()) < bomberX
											&& bomberX < (powerup.x + powerupImage
													.getWidth())
											&& powerup.y
													- (currentBomber
															.getHeight()) < bomberY
											&& bomberY < (powerup.y + powerupImage
													.getHeight())) {
										if (powerupImage == smallMedicImage) {
											health += 10;
											if (health > 80) {
												health = 80;
											}
										} else if (powerupImage == bigMedicImage) {
											// Adds 30 when health is below 30 and otherwise fills
											// to 80, e.g. 20 becomes 50 and 40 becomes 80.
											if (health + 50 < 80) {
												health += 30;
											} else {
												health = 80;
											}
										} else if (powerupImage == noPowerAreaImage) {
											powerOn = false;
										} else if (powerupImage == coverCaseImage) {
											currentBomber = coverImage;
											coverTimer = 0;
										} else {
											rocketCount += 1;
										}
										powerup = null;
										powerupImage = null;
									}
								}
								// Difficulty grows with score: every 1000 points both speeds go up
								// by one and every 600 points one more stone slot is used; speed
								// wraps from 10 back to 1 and the slot count from 11 back to 5.
								score++;
								if (score % 1000 == 0 && score != 0) {
									Obstacle.speed++;
									Turret.speed++;
								}
								if ((score % 600) == 0 && score != 0) {
									stoneCount++;
								}
								if (Obstacle.speed == 10) {
									Obstacle.speed = 1;
									Turret.speed = 1;
								}
								if (stoneCount == 11) {
									stoneCount = 5;
								}
								// The break handles at most one stone hit per tick: without the
								// shield the bomber turns damaged and loses 10 health, with it the
								// stone is destroyed for 50 points; empty slots met in the loop
								// restore the plain image unless the shield is on.
								for (index = 0; index < stoneCount; index++) {
									if (stones[index] != null) {// 撞上飞机时
										if ((stones[index].x - (currentBomber
												.getWidth())) < bomberX
												&& bomberX < (stones[index].x + stoneImage
														.getWidth())
												&& (stones[index].y - (currentBomber
														.getHeight())) < bomberY
												&& bomberY < (stones[index].y + stoneImage
														.getHeight())) {
											explodeFlags[index] = true;
											explodeXs[index] = stones[index].x;
											explodeYs[index] = stones[index].y;
											stones[index] = null;
											if (currentBomber != coverImage) {
												currentBomber = damagedBomberImage;
												health -= 10;
												break;
											} else {
												score += 50;
												break;
											}
										}
									} else {
										if (currentBomber != coverImage) {
											currentBomber = bomberImage;
										}
									}
								}// 循环里决定是否撞陨石、撞到陨石后爆炸等
								// A rocket touching any stone clears every stone with an explosion
								// and scores 200; the inner loop reuses index, so the outer loop
								// ends after it.
								if (firedRocketImage != null) {
									for (index = 0; index < stoneCount; index++) {
										if (stones[index] != null
												&& (stones[index].x - firedRocketImage
														.getWidth()) < rocketX
												&& rocketX < stones[index].x
														+ stoneImage.getWidth()
												&& (stones[index].y - firedRocketImage
														.getHeight()) < rocketY
												&& rocketY < stones[index].y
														+ firedRocketImage
																.getHeight()) {
											for (index = 0; index < stoneCount; index++) {
												if (stones[index] != null) {
													explodeFlags[index] = true;
													explodeXs[index] = stones[index].x;
													explodeYs[index] = stones[index].y;
													stones[index] = null;
												}
											}
											firedRocketImage = null;
											score += 200;
											break;
										}
									}
									// The rocket moves 6 pixels right per tick and is removed once
									// it leaves the screen.
									rocketX += 6;
									if (rocketX > screenWidth
											|| rocketX < -24) {
										firedRocketImage = null;
									}
								}// 循环里决定导弹是否撞陨石、撞到陨石后爆炸、向前移动等
							}// 结束if(health>0)
							else {
								// Pausing with tickCount cleared hands control to the branch
								// below, which counts the end delay.
								tickCount = 0;
								paused = true;
							}// 结束(health>0)的else
						}// 结束if(!paused)
						else if (health == 0) {
							tickCount++;
							if (tickCount == 100) {
								running = false;
								BombFront.removeResumeItems();
								if (SaveData.isBetterThanStored()) {
									BombFront.addSaveItem();
								}
								BombFront.showScreen(BombFront.menuList);
							}
						}// end else if(health==0)
						this.repaint();
						this.wait(50);
					}// end synchronized
				}// try和catch对应
				catch (InterruptedException ie) {
					System.err.println("ft1");
				}
			}// while(running)循环结束
		} catch (IllegalMonitorStateException ime) {
			System.err.println("ft2");
		}
	}// end present method    
}
