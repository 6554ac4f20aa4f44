import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{
	private final static int FLAG_FIRE_BIT = (1 << 12);
	private final static int 炸弹宽 = 22;
	private final static int[][] 颜色表 = {
		{255, 255, 255},
		{0, 0, 0},
		{255, 0, 0},
		{0, 255, 0},
		{164, 146, 193},
		{124, 103, 164},
		{108, 236, 255},
		{255, 255, 0}
	};
	private final static int[][] 选图偏移 = {
		{104, 30},
		{71, 18},
		{89, 15},
		{203, 5},
		{203, 5}
	};
	/**
	 * Each entry is {rows, columns} for a mode; index 0 bounds pixelY and index 1 bounds pixelX.
	 */
	private final static int[][] mapSizes = { // 地图范围	
		{30, 40},
		{20, 20},
		{40, 60},
		{13, 11},
		{13, 11}
	}; 	
	private int[][] 地图;
	private int[][] 地形;
	private boolean 数据加载成功 = true;
	private int screenState;
	private int mode;
	private int width;
	private int height;
	private int wcount;
	private int hcount;
	private long now;
	private long startTime;
	private int keypressed;
	private int keyPressed;
	private int battleState;
	private int reset = -1;
	private Graphics g = null;
	private Image[] images = new Image[220];
	// 速度
	private int v = 4;
	private Monster[] players = new Monster[2];
	private Slot[] enemies;
	private Rect[] items;
	private Segment[] enemies2 = new Segment[7];
	private boolean 删除元素2 = false ;
	private int[] heroY = new int[2];
	private int 选可 = -1;
	private final static int[][] 画图偏移 = {
		{7, 10},
		{32, 14},
		{145, 26}
	};
	private int currentAttackSlowly = 0;
	
	private final static String[] 对话 = {
		"\u6674\u660e:",
		"\u535a\u96c5:",
		"\u6cf0\u660e:",
		"\u7d2b\u85e4:",
		"\u8776\u5996:", ""
	};
	
	private int level;	
	private int itemIndex = 0;
	private int cameraX;
	private int cameraY;
	private int enemyCount3 = 0; //实时怪物数量
	private int itemCount = 0;
	private boolean isPressed = false;
	private int currentExplodingSlowly = 0;
	private int currentExplodingUI = -1;
	private int currentExplodingDID = -1;
	private int r1 = 2;	//半径
	private final static int[][] 开关表 = { //开关位置表
		{29, 3},
		{33, 3},
		{44, 9},
		{43, 7},
		{7, 4},
		{19, 5},
		{49, 5}
	};
	private int[] 开关激活 = {1, 1, 1};
	private boolean 转图开门 = true;
	private int lastX = 0;
	private int lastY = 0;
	private int animFrame3 = 0;
	private boolean pause = false;
	private int 选怪 = -1;
	
	private int[] len = new int[4];
	public void moveEnemies() //敌人运动
	{
		for (int enemy = 0; enemy < enemyCount3; enemy++) 
		{
			if (enemies[enemy].alive) 
			{
				enemies[enemy].lastTileX = enemies[enemy].pixelX / 16;
				enemies[enemy].lastTileY = enemies[enemy].pixelY / 16;
				switch (enemies[enemy].dir) 
				{
				case 0:
					enemies[enemy].pixelY++;
					break;
				case 1:
					enemies[enemy].pixelX++;
					break;
				case 2:
					enemies[enemy].pixelX--;
					break;
				case 3:
					enemies[enemy].pixelY--;
					break;
				default:
					break;
				}
				// On a block, the enemy snaps back to the tile it started this step from and picks
				// a new random direction, which may be the same one.
				if (!canEnemyMove(enemy)) 
				{
					enemies[enemy].pixelX = enemies[enemy].lastTileX * 16;
					enemies[enemy].pixelY = enemies[enemy].lastTileY * 16;
					enemies[enemy].dir = randomInt(4);
				}
				// pixelY + 16 compares against the player's footprint row; any overlap under 16 px
				// on both axes kills the player.
				if (Math.abs(enemies[enemy].pixelX - players[0].pixelX) < 16 && Math.abs(enemies[enemy].pixelY - (players[0].pixelY + 16)) < 16) 
				{
					players[0].hp = 0;
				}
			}
		}
	}
	 
	public boolean canEnemyMove(int myID) 
	{
		if (enemies[myID].pixelX >= 16 * (mapSizes[mode][1] - 1) && enemies[myID].dir == 1) {
			return false;	//边界
		}
		if (enemies[myID].pixelY >= 16 * (mapSizes[mode][0] - 1) && enemies[myID].dir == 0) {
			return false;
		}
		if (enemies[myID].pixelX <= 0 && enemies[myID].dir == 2) {
			return false;
		}
		if (enemies[myID].pixelY <= 0 && enemies[myID].dir == 3) {
			return false;
		}
		// Tile indices round up so a sprite that has crept into the next tile tests that tile;
		// moving left or up uses the floor instead. For example, pixelX 17 checks column 2 when
		// moving right but column 1 when moving left.
		int col = enemies[myID].pixelX / 16 + (enemies[myID].pixelX % 16 > 0 ? 1	: 0);
		int row = enemies[myID].pixelY / 16 	+ (enemies[myID].pixelY % 16 > 0 ? 1 : 0);
		if (enemies[myID].dir == 2) {
			col = enemies[myID].pixelX / 16;
		}
		if (enemies[myID].dir == 3) {
			row = enemies[myID].pixelY / 16;
		}
		if (地形[row][col] > 0) {
			return false;
		}
		return true;
	}

	public void drawEnemies() 
	{
		for (int 遍怪 = 0; 遍怪 < enemyCount3; 遍怪++) 
		{
			int x = enemies[遍怪].pixelX - cameraX * 16;
			int y = enemies[遍怪].pixelY - cameraY * 16;
			// Enemies are culled outside the screen, with a 16 px margin so partly visible sprites
			// still draw.
			if (enemies[遍怪].alive && x <= width && x >= -16&& y <= height && y >= -16) 
			{
				// The two enemy frames alternate every 500 ms of now.
				if (now % 1000 > 500)//怪物动画间隔
				{
					enemies[遍怪].frame = 
							(选图偏移[mode][0] + 14);
				} 
				else 
				{
					enemies[遍怪].frame = 
							(选图偏移[mode][0] + 15);
				}
				g.drawImage(images[enemies[遍怪].frame], x, y, 0);
			}
		}
	}

	/**
	 * The blast goes through phases 1 to 4 timed from startTime: the fuse at 1500 ms, ray lengths
	 * fixed at 3000 ms, hits checked until 3500 ms, then the map is changed and the phase returns
	 * to 0.
	 */
	public void updateBlast() 
	{
		if (currentExplodingSlowly == 1 && now > startTime + 1500)
		{
			currentExplodingSlowly = 2;
		}
		if (currentExplodingSlowly == 2 && now > startTime + 3000)
		 //爆炸时长
		{	
			setMusic(5); //爆炸音效
			currentExplodingSlowly = 3;
			for (int i = 0; i < len.length; i++)
			{	
				len[i] = 0;
			}
			// Each ray grows until it meets its first non-zero 地形 tile. That tile is counted, and
			// its flag then stops the ray. With r1 2, an empty tile then a wall downward gives
			// len[0] 2. len holds down, right, left and up at indices 0 to 3.
			boolean b2 = true, b3 = true, b1 = true, b0 = true;
			for (int j = 0; j < r1; j++) 
			{
				if (currentExplodingDID - (j + 1) >= 0) 
				{	
				
					if (地形[currentExplodingDID - (j + 1)][currentExplodingUI] == 0) 
					{
						if (b2) 
						{
							len[3] = j + 1;
						}
					} 
					else 
					{
						if (b2) 
						{
							len[3] = j + 1;
							b2 = false;
						}
						
					}
				}
				if (currentExplodingDID + (j + 1) < mapSizes[mode][0])
				{
					if (地形[currentExplodingDID + (j + 1)][currentExplodingUI] == 0) 
					{
						if (b3) 
						{
							len[0] = j + 1;
						}
					} 
					else 
					{
						if (b3) 
						{
							len[0] = j + 1;
							b3 = false;
						}
					}
				}
				if (currentExplodingUI - (j + 1)>= 0) 
				{
					if (地形[currentExplodingDID][currentExplodingUI - (j + 1)] == 0) {
						if (b1) 
						{
							len[2] = j + 1;
						}
					} 
					else 
					{
						if (b1) 
						{
							len[2] = j + 1;
							b1 = false;
						}
					}
				}
				if (currentExplodingUI + (j + 1) < mapSizes[mode][1]) 
				{
					if (地形[currentExplodingDID][currentExplodingUI + (j + 1)] == 0) {
						if (b0) 
						{
							len[1] = j + 1;
						}
					} 
					else 
					{
						if (b0) 
						{
							len[1] = j + 1;
							b0 = false;
						}
					}
				}
			}
		}
		//判断爆炸与主角、怪坐标是否相交
		if (currentExplodingSlowly == 3) 
		{
			if (now > startTime + 3500) 
			{
				currentExplodingSlowly = 4;
			}
			int tileX = players[0].pixelX / 16 	+ (players[0].pixelX % 16 > 0 ? 1 : 0);
			int tileY = players[0].pixelY / 16 	+ (players[0].pixelY % 16 > 0 ? 1 : 0) + 1;
			// && binds tighter than ||, so this is two tests: the horizontal band on the blast
			// row, or the vertical band on the blast column.
			if (players[0].pixelX + 16 > (currentExplodingUI - len[2]) * 16 
					&& players[0].pixelX < (currentExplodingUI + len[1] + 1) * 16 
					&& tileY == currentExplodingDID 
					|| players[0].pixelY + 32 > (currentExplodingDID - len[3]) * 16 
					&& players[0].pixelY + 16 < (currentExplodingDID + len[0] + 1) * 16 
					&& tileX == currentExplodingUI) 
			{
				players[0].hp = 0;			
			}
			for (int i = 0; i < enemyCount3; i++) 
			{
				int x = enemies[i].lastTileX;
				int y = enemies[i].lastTileY;
				if (enemies[i].alive) 
				{
					// Enemies round to the nearer tile (more than 8 px), while the player check
					// above rounds up.
					x = (enemies[i].pixelX / 16 + (enemies[i].pixelX % 16 > 8 ? 1 : 0));
					y = (enemies[i].pixelY / 16 + (enemies[i].pixelY % 16 > 8 ? 1 : 0));
				}
				if (enemies[i].alive
						&& enemies[i].pixelX + 16 > (currentExplodingUI - len[2]) * 16 
						&& enemies[i].pixelX < (currentExplodingUI + len[1] + 1) * 16 
						&& y == currentExplodingDID 
						||enemies[i].pixelY + 16 > (currentExplodingDID - len[3]) * 16 
						&& enemies[i].pixelY < (currentExplodingDID + len[0] + 1) * 16 
						&& x == currentExplodingUI) 
				{
					enemies[i].alive = false;
				}
			}
		}
		//爆炸动画结束后，修改地图
		if (currentExplodingSlowly == 4) 
		{
			// Only the ray tiles are cleared, including the blocking tile that ended each ray. The
			// blast centre tile is left as it is.
			for (int i = 0; i < r1; i++) 
			{
				if (len[1] > i)
				{
					if (currentExplodingUI + (i + 1) < mapSizes[mode][1]) 
					{
						地图[currentExplodingDID][currentExplodingUI + (i + 1)] = 0;
						地形[currentExplodingDID][currentExplodingUI + (i + 1)] = 0;
					}
				}
				if (len[0] > i) 
				{
					if (currentExplodingDID + (i + 1) < mapSizes[mode][0]) 
					{
						地图[currentExplodingDID + (i + 1)][currentExplodingUI] = 0;
						地形[currentExplodingDID + (i + 1)][currentExplodingUI] = 0;
					}
				}
				if (len[2] > i) 
				{
					if (currentExplodingUI - (i + 1) >= 0) 
					{	
						地图[currentExplodingDID][currentExplodingUI - (i + 1)] = 0;
						地形[currentExplodingDID][currentExplodingUI - (i + 1)] = 0;
					}
				}
				if (len[3] > i) 
				{
					if (currentExplodingDID - (i + 1) >= 0) 
					{
						地图[currentExplodingDID - (i + 1)][currentExplodingUI] = 0;    
						地形[currentExplodingDID - (i + 1)][currentExplodingUI] = 0;
					}
				}
				
			}
			//被炸开的格子中的道具显现
			for (int i = 0; i < itemCount; i++) 
			{
				if (地图[items[i].row][items[i].col] == 0 && items[i].state == 0) 
				{
					items[i].state = 1;
				}
			}
			转图开门 = true;
			currentExplodingSlowly = 0;
		}	
	}

	public void drawBlast() 
	{
		int dstX = (currentExplodingUI - cameraX) * 16;
		int dstY = (currentExplodingDID - cameraY) * 16;
		switch (currentExplodingSlowly) 
		{
		case 0:
			break;
		case 1:
			g.drawImage(images[(选图偏移[mode][0] + 5)], dstX, dstY, 0);
			break;
		case 2:
			g.drawImage(images[(选图偏移[mode][0] + 6)], dstX, dstY, 0);
			break;
		case 3:
			g.drawImage(images[(选图偏移[mode][0] + 7)], dstX, dstY, 0);
			// Each ray draws a body tile per step and then overdraws the last step with its end
			// cap: +10 up, +12 down, +13 left, +11 right.
			for (int i = 0; i < len[3]; i++) 
			{
				g.drawImage(images[(选图偏移[mode][0] + 9)], dstX,	dstY - (i + 1) * 16, 0);
				if (i == len[3] - 1) 
				{
					g.drawImage(images[(选图偏移[mode][0] + 10)],
							dstX, dstY - (i + 1) * 16, 0);
				}
			}
			for (int i = 0; i < len[0]; i++) 
			{
				g.drawImage(images[(选图偏移[mode][0] + 9)], dstX,	dstY + (i + 1) * 16, 0);
				if (i == len[0] - 1) 
				{
					g.drawImage(images[(选图偏移[mode][0] + 12)],
							dstX, dstY + (i + 1) * 16, 0);
				}
			}
			for (int i = 0; i < len[2]; i++) 
			{
				g.drawImage(images[(选图偏移[mode][0] + 8)],
						dstX - (i + 1) * 16, dstY, 0);
				if (i == len[2] - 1) 
				{
					g.drawImage(images[(选图偏移[mode][0] + 13)],
							dstX - (i + 1) * 16, dstY, 0);
				}
			}
			for (int i = 0; i < len[1]; i++) 
			{
				g.drawImage(images[(选图偏移[mode][0] + 8)],
						dstX + (i + 1) * 16, dstY, 0);
				if (i == len[1] - 1) 
				{
					g.drawImage(images[(选图偏移[mode][0] + 11)], dstX
							+ (i + 1) * 16, dstY, 0);
				}
			}
			break;
		}
	}

	public void drawItems() //画道具
	{
		for (int i = 0; i < itemCount; i++) {
			if (地图[items[i].row][items[i].col] == 0 && items[i].state == 1) {
				g.drawImage(
						images[选图偏移[mode][0] + 16 + items[i].kind],
						(items[i].col - cameraX) * 16 + (16 - getTileWidth(88)) / 2,
						(items[i].row - cameraY) * 16 + (16 - getTileHeight(88)) / 2,
						0);
			}
		}
	}

	/**
	 * 主角移动相关处理
	 * 
	 * @return 主角死亡或放下炸弹时为false
	 */
	public boolean updatePlayer() 
	{
		//死了
		if (players[0].hp == 0) 
		{
			screenState = 11;
			stopMusic();
			loadImages(137, 1);
			return false;
		}
		//放炸弹
		if (mode == 1 && currentExplodingSlowly == 0 && !isPressed) 
		{	
			if (0 != (keypressed & 16384)) 
			{
				currentExplodingUI = players[0].tileX;
				currentExplodingDID = players[0].tileY + 1;
				
				currentExplodingSlowly = 1;
				startTime = now;
				return false;
			}
		}	
		if ((0x1002 & keyPressed) != 0) //向上
		{			
			// Direction is latched only between steps, so a step always finishes before the player
			// can turn.
			if (!isPressed)
			{
				players[0].dir = 3; 
				isPressed = true;
			}
		} 
		else if ((0x2080 & keyPressed) != 0) //向下
		{
			if (!isPressed) 
			{
				players[0].dir = 0;
				isPressed = true;
				
			}
		} 
		else if ((0x408 & keyPressed) != 0) //向左
		{
			if (!isPressed) 
			{
				players[0].dir = 2;
				isPressed = true;
			}
		} 
		else if ((0x820 & keyPressed) != 0) //向右
		{
			if (!isPressed) {
				players[0].dir = 1;
				isPressed = true;
			}
		}		
		movePlayer();
		if (!canPlayerMove()) 
		{
			players[0].pixelX = players[0].tileX * 16;
			players[0].pixelY = players[0].tileY * 16;
		} 
		else 
		{
			scrollView(); //移动镜头
		}
		return true;
	}

	public void movePlayer() 
	{
		if (isPressed) 
		{
			if (mode == 2) 
			{
				//碰撞开关
				for (int i = 0; i < 开关激活.length; i++) 
				{
					//判断主角是否面朝开关且紧邻
					if (开关激活[i] == 1
							&& ((players[0].tileX == 开关表[4 + i][0]
							&& players[0].tileY == 开关表[4 + i][1] 
							&& players[0].dir == 3)
								||(players[0].tileX == 开关表[4 + i][0] - 1
								&& players[0].tileY == 开关表[4 + i][1] - 1 
								&& players[0].dir == 1)
									
									||(players[0].tileX == 开关表[4 + i][0] + 1
									&& players[0].tileY == 开关表[4 + i][1] - 1 
									&& players[0].dir == 2)
										
										||(players[0].tileX == 开关表[4 + i][0]
										&& players[0].tileY == 开关表[4 + i][1] - 2
										&& players[0].dir == 0))) 
					{
						loadScene(10);
						开关激活[i] = 0;
						isPressed = false;
						return;
					}
				}
			}
			if (players[0].dir == 3) //向上
			{
				players[0].pixelY -= v;
			}
			if (players[0].dir == 0) 
			{
				players[0].pixelY += v;
			}
			if (players[0].dir == 2) 
			{	 //向左
				players[0].pixelX -= v;
			}
			if (players[0].dir == 1) {
				players[0].pixelX += v;
			}

			// The tile position updates only when both axes are aligned, so v must divide 16 (4 or
			// 8 here) or the step never finishes and isPressed stays set.
			if (players[0].pixelY % 16 == 0 && players[0].pixelX % 16 == 0) {
				//当移动到格子上，重合
				players[0].tileX = players[0].pixelX / 16;
				players[0].tileY = players[0].pixelY / 16;
				//判断拾取道具
				if (mode == 1) {
					for (int i = 0; i < itemCount; i++) 
					{	
						if (players[0].tileX == items[i].col
								&& players[0].tileY + 1 == items[i].row
								&& items[i].state == 1) {
							if (items[i].kind == 0) {
								r1++;
							}
							else 
							{
								v = 8;
							}
							items[i].state = 2;
						}
					}
				}
				checkEventZones();
				currentAttackSlowly++;
				isPressed = false;
			}
		}
	}

	public boolean canPlayerMove() 
	{
		int nx = players[0].pixelX / 16 + (players[0].pixelX % 16 > 0 ? 1 : 0) ;
		// The +1 makes this the row of the player's footprint, one tile below the sprite's top;
		// bombs, item pickup and blast hits all use that same row.
		int ny = players[0].pixelY / 16	 + (players[0].pixelY % 16 > 0 ? 1 : 0)  + 1;
		if (isPressed) 
		{
			if (nx > mapSizes[mode][1] - 1) 
			{
				isPressed = false;
				return false;
			}
			if (ny > mapSizes[mode][0] - 1) 
			{
				isPressed = false;
				return false;
			}
			// Java's / and % truncate toward zero, so pixelX -4 gives nx 0, which is in range.
			// Only these explicit negative checks stop the player at the left and top edges.
			if (players[0].pixelX < 0 && players[0].dir == 2) 
			{
				isPressed = false;
				return false;
			}
			if (players[0].pixelY < 0 && players[0].dir == 3) 
			{
				isPressed = false;
				return false;
			}
			if (players[0].dir == 2 && players[0].pixelX % 16 > 0) 
			{
				nx--;
			}
			if (players[0].dir == 3 && players[0].pixelY % 16 > 0) 
			{
				ny--;
			}
			if (地形[ny][nx] > 0)//当目前坐标无法移动时，取消
			{						
				isPressed = false;
				return false;
			}
		}
		return true;
	}

	public void scrollView()
	{
		boolean 转图 = false;
		// The camera jumps by half the screen minus one tile and is then clamped to the map; with
		// hcount 10 that is 4 rows. When a map is smaller than the screen the bound is negative,
		// so it never scrolls.
		if (players[0].dir == 3 && cameraY > 0 
				&& players[0].pixelY - cameraY * 16 + 16 < 64) 
		{
			cameraY -= hcount / 2 - 1;
			if (cameraY < 0) {
				cameraY = 0;
			}
			转图 = true;
		}
		if (players[0].dir == 0 
				&& cameraY < mapSizes[mode][0] - hcount
				&& players[0].pixelY - cameraY * 16 + 32 > (hcount - 3) * 16) 
		{
			cameraY += hcount / 2 - 1;
			if (cameraY > mapSizes[mode][0] - hcount) 
			{
				cameraY = mapSizes[mode][0] - hcount;
			}
			转图 = true;
		}
		if (players[0].dir == 2 && cameraX > 0
				&& players[0].pixelX - cameraX * 16 - 0< 48) 
		{	
			cameraX -= wcount / 2 - 1;
			if (cameraX < 0)
			{
				cameraX = 0;
			}
			转图 = true;
		}
		if (players[0].dir == 1 
				&& cameraX < mapSizes[mode][1] - wcount 
				&& players[0].pixelX - cameraX * 16 + 16 > (wcount - 3) * 16) 
		{
			cameraX += wcount / 2 - 1;
			if (cameraX > mapSizes[mode][1] - wcount) 
			{
				cameraX = mapSizes[mode][1] - wcount;
			}
			转图 = true;
		}
		// After a jump, the player snaps to its tile and the current step is cancelled.
		if (转图) 
		{
			players[0].pixelX = players[0].tileX * 16;
			players[0].pixelY = players[0].tileY * 16;
			isPressed = false;
			转图开门 = true;
			pause(30);
		}
	}
	
	public void drawPlayer() 
	{
		// The walk frame toggles only when the position changed since the last draw. Each
		// direction has two frames, at dir * 2.
		if (lastX != players[0].pixelX
				|| lastY != players[0].pixelY) 
		{
			animFrame3++;
			animFrame3 %= 2;
		}
		lastX = players[0].pixelX;
		lastY = players[0].pixelY;
		g.drawImage(images[(画图偏移[1][0] + players[0].dir * 2 + animFrame3)], players[0].pixelX - cameraX * 16,
				players[0].pixelY - cameraY * 16, 0);
	}

}
