/*
 * Runs a falling-tile puzzle on a 6-column by 8-row grid, using MIDP graphics and the Nokia UI
 * extensions. A pair of tiles falls and settles, any group of three or more tiles of one kind is
 * marked and animated away, and the columns then collapse, repeating while new groups form. The
 * integer state field sequences this: update() steps the drop and clear phases, the move methods
 * steer the falling pair, and paint() both draws each frame and finishes explosions, so removed
 * tiles are counted during painting. High scores and a saved board are kept in RecordStores, and a
 * battle mode ties the board to a shared SelectionState.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Tiles are Scoreboard objects, and each grid position is stored twice: as pixel x,y on the tile
 * (x = column * 18, y = row * 26) and as the occupied flag. Any code that moves a tile must update
 * both.
 */
public final class BombGame {
	/**
	 * Every full-screen view painted here sets this to true, and nothing in this class clears it.
	 */
	public boolean dirty = true;
	/**
	 * Slots 0-37 hold tile faces cut from four colour sheets, 38 holds color.png, 39-40 the two
	 * explosion frames, 41-46 bomb frames, 47-48 the score stars and 49 the combo banner.
	 */
	private Image[] sprites = new Image[50];
	private Image[] timerImages = new Image[6];
	private Image pointerBoxImage;
	private Image bombBoxImage;
	private Image pointerImage;
	/**
	 * Y of the two bottom buttons; state -2 slides them down until they pass 208.
	 */
	private int buttonY = 184;
	/**
	 * Indexed [column][row]. Each slot always holds a Scoreboard, and the parallel occupied flag
	 * decides whether that tile is part of the board.
	 */
	private Scoreboard[][] cells = new Scoreboard[6][8];
	private boolean[][] occupied = new boolean[6][8];
	/**
	 * pieceA is the left and pieceB the right tile of the falling pair. After resetGame they start
	 * at x 36 and 54, which are columns 2 and 3 of row 0.
	 */
	private Scoreboard pieceA = new Scoreboard();
	private Scoreboard pieceB = new Scoreboard();
	/**
	 * The next pair, drawn in the side panel and copied into the falling pair by advance().
	 */
	private Scoreboard previewA = new Scoreboard();
	private Scoreboard previewB = new Scoreboard();
	/**
	 * Toggles between 1 and 0 on board frames, and explosion stages advance only on the 0 frames.
	 */
	private int blinkTick = 0;
	/**
	 * Stack tops; -1 means empty.
	 */
	private int pendingTop = -1;
	private int visitedTop = -1;
	private int clearTop = -1;
	/**
	 * Cell indexes are row * 6 + column, so 48 entries can hold every cell of the grid.
	 */
	private int[] pendingStack = new int[48];
	private int[] visitedStack = new int[48];
	private int[] clearList = new int[48];
	/**
	 * Second last drawn by drawTimer, so the clock box is redrawn only when the second changes.
	 */
	int lastSeconds;
	/**
	 * Battle-mode tile tally: it rises with each placed or spawned tile and falls with each
	 * removed one, and it sets the current player's bar to 40 - comboCount / 6 * 5.
	 */
	private int comboCount = 0;
	/**
	 * Tiles removed since the last advance(); paint() increments it when an explosion finishes.
	 */
	private int dropCount = 0;
	/**
	 * Milliseconds left in time mode; 300000 is five minutes.
	 */
	public long timeLeft = 300000L;
	public boolean battleMode = false;
	public boolean paused = false;
	public boolean timeMode = false;
	public int level = 1;
	/**
	 * Negative values are the intro and start phases, 0 is the falling pair, 2-6 are the drop and
	 * clear phases, 7 is game over and higher values are menu screens.
	 */
	public int state;
	public int prevState;
	public Sound sound;
	public boolean soundOn = true;
	public SelectionState scoreBoard = new SelectionState();
	public String message;
	public boolean active = true;
	/**
	 * Number of matching steps counted since the last new pair; it feeds comboLength.
	 */
	private int chainCount = 0;
	private int pendingDrops = 0;
	public int score = 0;
	/**
	 * Score at the last check in advance(), used to raise scoreChanged once per change.
	 */
	private int lastScore = 0;
	public boolean scoreChanged = false;
	public int comboLength = 0;
	public boolean comboShown = false;
	/**
	 * Set when removeMatched marks a group, and consumed when userMove allows the chain count to
	 * grow.
	 */
	private boolean matchedThisTurn = false;
	public int comboDisplayCount = 0;
	public int introCounter = 0;
	/**
	 * While false, matches (such as expiring timer tiles) do not add to the chain count.
	 */
	private boolean userMove = false;
	public int round = 0;
	Vector records = null;
	Vector savedRecords = null;
	public String bestScoreText = null;
	public boolean saved = false;
	public String recordName = null;
	public Image logoImage = null;
	public int rank;
	public String extraText = null;
	public String extraLabel = null;
	public boolean enabled = true;

	/**
	 * Starts in intro state -3, deals the pair and previews, fills the grid with empty tiles and
	 * loads all images.
	 */
	public BombGame() {
		this.state = -3;
		this.prevState = this.state;
		this.pieceA.deal(32, 0);
		this.pieceB.deal(48, 0);
		this.previewA.deal(134, 11);
		this.previewB.deal(152, 11);

		for(int i = 0; i < 6; ++i) {
			for(int j = 0; j < 8; ++j) {
				this.occupied[i][j] = false;
				this.cells[i][j] = new Scoreboard();
			}
		}

		this.loadImages();
	}

	/**
	 * Only the tile sprite table is dropped; the timer, pointer and box images stay referenced.
	 */
	public final void releaseImages() {
		this.sprites = null;
	}

	/**
	 * Returns to a fresh level-1 game: it clears the score, clock and combo flags, deals a new
	 * pair and previews, and replaces every grid tile with an empty one.
	 */
	public final void resetGame() {
		this.saved = false;
		this.pendingDrops = 0;
		this.score = 0;
		this.round = 0;
		this.lastScore = 0;
		this.chainCount = 0;
		this.comboLength = 0;
		this.comboShown = false;
		this.matchedThisTurn = false;
		this.active = true;
		this.buttonY = 180;
		this.level = 1;
		this.blinkTick = 0;
		this.timeLeft = 300000L;
		this.paused = false;
		this.pieceA.deal(36, 0);
		this.pieceB.deal(54, 0);
		this.previewA.deal(134, 11);
		this.previewB.deal(152, 11);

		for(int i = 0; i < 6; ++i) {
			for(int j = 0; j < 8; ++j) {
				this.occupied[i][j] = false;
				this.cells[i][j] = new Scoreboard();
			}
		}

	}

	/**
	 * Called once per tick. The two end checks come first and jump straight to state 7, which has
	 * no case here, so no further board work runs after the game ends.
	 */
	public final void update() {
		boolean allSettled = true;
		if (this.timeMode && this.timeLeft <= 0L) {
			this.state = 7;
		}

		if (this.battleMode && this.scoreBoard.finished) {
			this.state = 7;
		}

		switch(this.state) {
			// State -1 brings in the next pair or incoming tiles. When advance() reports the spawn
			// cells blocked, the game ends, and in battle mode this player is appended to the
			// finish ranking with a full bar.
			case -1:
				if (!this.advance()) {
					this.state = 7;
					if (Feedback.enabled) {
						Feedback.setVisible(false);
					}

					if (this.battleMode) {
						// finishedCount is pre-incremented, so it holds the index of the last
						// filled rank.
						this.scoreBoard.rankNames[++this.scoreBoard.finishedCount] = this.scoreBoard.names[this.scoreBoard.currentIndex];
						this.scoreBoard.finishedIndexes[this.scoreBoard.finishedCount] = this.scoreBoard.currentIndex;
						this.scoreBoard.scores[this.scoreBoard.currentIndex] = 100;
					}
				}
				break;
			// State 2 drops tiles spawned by spawnBombs. dropColumns records no landed cells in
			// this state, so only timer tiles are checked once everything rests.
			case 2:
				this.dropColumns();

				for(int i = 0; i < 6; ++i) {
					for(int j = 0; j < 8; ++j) {
						if (this.occupied[i][j] && this.cells[i][j].state == 0) {
							allSettled = false;
						}
					}
				}

				// markMatches ticks the timer tiles and sets the next state itself: 4 if something
				// exploded, otherwise -1.
				if (allSettled) {
					this.markMatches();
					this.clearTop = -1;
				}
				break;
			// State 3 drops the single tile from spawnBomb; dropColumns records each cell that
			// lands so it can be checked for groups.
			case 3:
				this.dropColumns();

				for(int i = 0; i < 6; ++i) {
					for(int j = 0; j < 8; ++j) {
						if (this.occupied[i][j] && this.cells[i][j].state == 0) {
							allSettled = false;
						}
					}
				}

				if (allSettled) {
					try {
						// markMatches() resets the clear list, so keep the landed cells aside
						int last = this.clearTop;
						int[] tmp = new int[last + 1];

						for(int i = 0; i <= last; ++i) {
							tmp[i] = this.clearList[i];
						}

						// Returns true only when an expiring timer tile caused a removal;
						// removeMatched below checks the landed cells for normal groups.
						boolean hasBombs = this.markMatches();
						this.clearTop = last;

						for(int i = 0; i <= last; ++i) {
							this.clearList[i] = tmp[i];
						}

						if (this.clearTop > -1) {
							this.removeMatched(this.clearList, this.clearTop + 1);
						}

						if (hasBombs) {
							this.state = 4;
						}
					} catch (Exception e) {
					}
				}
				break;
			// State 4 waits for paint() to carry every marked tile through states 2 and 3 before
			// the board collapses.
			case 4:
				for(int i = 0; i < 6; ++i) {
					for(int j = 0; j < 8; ++j) {
						if (this.cells[i][j].state == 2 || this.cells[i][j].state == 3) {
							allSettled = false;
						}
					}
				}

				if (allSettled) {
					this.state = 5;
					this.resetClearList();
				}
				break;
			// State 5 collapses the columns; cells that come to rest are collected into clearList
			// for state 6.
			case 5:
				this.dropColumns();

				for(int i = 0; i < 6; ++i) {
					for(int j = 0; j < 8; ++j) {
						if (this.occupied[i][j] && this.cells[i][j].state == 0) {
							allSettled = false;
						}
					}
				}

				if (allSettled) {
					this.state = 6;
				}
				break;
			// State 6 checks the landed cells, and removeMatched moves to 4 for another cascade
			// step or to -1 when none match.
			case 6:
				this.clearMatches();
		}

	}

	/**
	 * Scores the tiles cleared since the last call, then chooses what enters the board next. It
	 * returns false only when column 2 or 3 of row 0 is occupied, which update() treats as game
	 * over.
	 */
	public final boolean advance() {
		int newDrops = 0;
		boolean canContinue = false;
		this.pendingDrops = this.dropCount;
		if (!this.occupied[2][0] && !this.occupied[3][0]) {
			// Only tiles beyond the third count: clearing 5 tiles adds 5 - 3 = 2 points.
			if (this.pendingDrops > 3) {
				this.score += this.pendingDrops - 3;
				this.pendingDrops = 0;
			}

			if (this.lastScore != this.score) {
				this.scoreChanged = true;
				this.lastScore = this.score;
			}

			if (!this.battleMode) {
				// A non-zero roll drops that many extra tiles into row 0 before the player gets
				// the next pair.
				newDrops = this.rollNewDrops();
				if (newDrops > 0) {
					// the cleared tiles are scored above; the next advance must not score them again
					this.dropCount = 0;
					this.spawnBombs(newDrops);
					canContinue = true;
					this.state = 2;
				} else {
					++this.round;
					this.dropCount = 0;
					this.chainCount = 0;
					this.pieceA.setFrom(this.previewA, 36, 0);
					this.pieceB.setFrom(this.previewB, 54, 0);
					this.pieceB.state = this.pieceA.state = 0;
					this.previewA.deal(134, 11);
					this.previewB.deal(152, 11);
					canContinue = true;
					this.state = 0;
				}
			} else {
				// Queued incoming attacks are consumed from the highest index down, and the sender
				// is highlighted while the tiles drop.
				if (this.scoreBoard.pendingIndex > -1) {
					this.spawnBombs(this.scoreBoard.pendingEntries[this.scoreBoard.pendingIndex].count);
					this.scoreBoard.highlightIndex = this.scoreBoard.pendingEntries[this.scoreBoard.pendingIndex].owner;
					canContinue = true;
					this.state = 2;
					--this.scoreBoard.pendingIndex;
				} else if (this.dropCount > 3) {
					if (this.dropCount > 9) {
						this.dropCount = 9;
					}

					this.spawnBomb(this.dropCount);
					this.state = 3;
					this.resetClearList();
					canContinue = true;
					this.dropCount = 0;
				} else {
					++this.round;
					this.chainCount = 0;
					this.dropCount = 0;
					this.scoreBoard.highlightIndex = -1;
					this.pieceA.setFrom(this.previewA, 36, 0);
					this.pieceB.setFrom(this.previewB, 54, 0);
					this.pieceB.state = this.pieceA.state = 0;
					this.previewA.deal(134, 11);
					this.previewB.deal(152, 11);
					canContinue = true;
					this.state = 0;
				}

				return canContinue;
			}
		}

		return canContinue;
	}

	/**
	 * Only works while both tiles are still falling. temp keeps pieceA's values before pieceA is
	 * overwritten, so the two exchange what copyFaceFrom copies.
	 */
	public final void swapPieces() {
		if (this.pieceA.state == 0 && this.pieceB.state == 0) {
			Scoreboard temp = new Scoreboard();
			temp.copyFrom(this.pieceA);
			this.pieceA.copyFaceFrom(this.pieceB);
			this.pieceB.copyFaceFrom(temp);
		}
	}

	/**
	 * Advances the falling pair by half a cell per call. Once both tiles rest, it checks the grid
	 * for groups.
	 */
	public final void movePieces() {
		int xA = this.pieceA.x / 18;
		int yA = this.pieceA.y / 26;
		int xB = this.pieceB.x / 18;
		int yB = this.pieceB.y / 26;
		boolean settleA = false;
		boolean settleB = false;
		boolean hasMatch = false;
		// Both halves have landed: the timer tiles are ticked first, then the two landing cells
		// are flood-filled with userMove on, so only the player's groups extend the chain.
		if (this.pieceA.state == 1 && this.pieceB.state == 1) {
			if (this.battleMode) {
				this.comboCount += 2;
				// Example: comboCount 12 gives 40 - 12 / 6 * 5 = 30, and integer division makes
				// the bar drop in steps of 5 for every 6 tiles.
				this.scoreBoard.scores[this.scoreBoard.currentIndex] = 40 - this.comboCount / 6 * 5;
			}

			this.userMove = false;
			boolean found = this.markMatches();
			// cells are addressed as row * 6 + column
			int[] tmp = new int[]{yA * 6 + xA, yB * 6 + xB};
			this.userMove = true;
			this.removeMatched(tmp, tmp.length);
			if (found) {
				this.state = 4;
			}
		} else {
			if (this.pieceA.state == 0) {
				// Collision is tested only at whole-cell positions (y a multiple of 26); halfway
				// positions always keep falling.
				if (this.pieceA.y % 26 == 0) {
					if (yA == 7) {
						settleA = true;
					} else if (this.occupied[xA][yA + 1]) {
						settleA = true;
					} else {
						// 13 is half of the 26-pixel cell height, so a tile reaches the next cell
						// boundary every two calls.
						this.pieceA.y += 13;
					}
				} else {
					this.pieceA.y += 13;
				}
			}

			if (this.pieceB.state == 0) {
				if (this.pieceB.y % 26 == 0) {
					if (yB == 7) {
						settleB = true;
					} else if (this.occupied[xB][yB + 1]) {
						settleB = true;
					} else {
						this.pieceB.y += 13;
					}
				} else {
					this.pieceB.y += 13;
				}
			}

			// When either half lands, the other half is not left hanging: settlePieces drops it
			// straight to the lowest free cell in its column.
			if (settleA || settleB) {
				if (settleA) {
					this.pieceA.state = 1;
					this.occupied[xA][yA] = true;
					this.cells[xA][yA].copyFrom(this.pieceA);
				}

				if (settleB) {
					this.pieceB.state = 1;
					this.occupied[xB][yB] = true;
					this.cells[xB][yB].copyFrom(this.pieceB);
				}

				this.settlePieces();
			}

		}
	}

	/**
	 * For each still-falling half, it scans its column from row 7 up to just below the tile and
	 * places the tile in the first free cell found. A half already resting on a tile finds no free
	 * cell, so it stays in state 0 and the next movePieces call settles it.
	 */
	public final void settlePieces() {
		boolean freeA = false;
		boolean freeB = false;
		int yA = 0;
		int yB = 0;
		if (this.pieceA.state == 0) {
			int x = this.pieceA.x / 18;
			int y = this.pieceA.y / 26;

			// Scanning from the bottom means the first free cell found is the lowest one below the
			// tile.
			for(int j = 7; j > y; --j) {
				if (!this.occupied[x][j] && !freeA) {
					freeA = true;
					yA = j;
				}
			}

			if (freeA) {
				this.pieceA.y = yA * 26;
				this.pieceA.state = 1;
				this.occupied[x][yA] = true;
				this.cells[x][yA].copyFrom(this.pieceA);
			}
		}

		if (this.pieceB.state == 0) {
			int x = this.pieceB.x / 18;
			int y = this.pieceB.y / 26;

			for(int j = 7; j > y; --j) {
				if (!this.occupied[x][j] && !freeB) {
					freeB = true;
					yB = j;
				}
			}

			if (freeB) {
				this.pieceB.y = yB * 26;
				this.pieceB.state = 1;
				this.occupied[x][yB] = true;
				this.cells[x][yB].copyFrom(this.pieceB);
			}
		}

	}

	/**
	 * pieceA is the left half, so only its left neighbour is tested; pieceB then moves into the
	 * column pieceA just left, which is free.
	 */
	public final void moveLeft() {
		boolean allowed = false;
		if (this.pieceA.state == 0 && this.pieceB.state == 0) {
			if (this.pieceA.x > 0) {
				int xA = this.pieceA.x / 18;
				int yA = this.pieceA.y / 26;
				if (this.pieceA.y % 26 == 0) {
					if (!this.occupied[xA - 1][yA]) {
						this.pieceA.x -= 18;
						allowed = true;
					}
				} else if (!this.occupied[xA - 1][(this.pieceA.y - 13) / 26] && !this.occupied[xA - 1][(this.pieceA.y + 13) / 26]) {
					this.pieceA.x -= 18;
					allowed = true;
				}
			}

			if (allowed) {
				this.pieceB.x -= 18;
			}

		}
	}

	/**
	 * Mirror of moveLeft: pieceB leads, and x 90 is column 5, the rightmost column.
	 */
	public final void moveRight() {
		boolean allowed = false;
		if (this.pieceA.state == 0 && this.pieceB.state == 0) {
			if (this.pieceB.x < 90) {
				int xB = this.pieceB.x / 18;
				int yB = this.pieceB.y / 26;
				if (this.pieceB.y % 26 == 0) {
					if (!this.occupied[xB + 1][yB]) {
						this.pieceB.x += 18;
						allowed = true;
					}
				} else if (!this.occupied[xB + 1][(this.pieceB.y - 13) / 26] && !this.occupied[xB + 1][(this.pieceB.y + 13) / 26]) {
					this.pieceB.x += 18;
					allowed = true;
				}
			}

			if (allowed) {
				this.pieceA.x += 18;
			}

		}
	}

	/**
	 * Drops up to amount obstacle tiles into random free columns of row 0, one per column.
	 */
	public final void spawnBombs(int amount) {
		int freeColumns = 0;
		int targetX = 0;
		Scoreboard bomb = new Scoreboard();

		for(int i = 0; i < 6; ++i) {
			if (!this.occupied[i][0]) {
				++freeColumns;
			}
		}

		// Capping at the number of free columns makes sure the retry loop below can always find a
		// free column.
		if (amount > freeColumns) {
			amount = freeColumns;
		}

		for(int i = 0; i < amount; ++i) {
			do {
				targetX = Util.random(0, 6);
			} while(this.occupied[targetX][0]);

			this.occupied[targetX][0] = true;
			bomb.setObstacle(targetX * 18, 0);
			this.cells[targetX][0].copyFrom(bomb);
		}

		if (this.battleMode) {
			this.comboCount += amount;
		}

	}

	/**
	 * Places one special tile carrying extra in a random free column of row 0. advance() calls
	 * this only after finding columns 2 and 3 of row 0 free, so the retry loop finds a column.
	 */
	public final void spawnBomb(int extra) {
		int targetX = 0;
		Scoreboard bomb = new Scoreboard();

		do {
			targetX = Util.random(0, 6);
		} while(this.occupied[targetX][0]);

		this.occupied[targetX][0] = true;
		bomb.setPiece(targetX * 18, 0, extra);
		this.cells[targetX][0].copyFrom(bomb);
		++this.comboCount;
	}

	/**
	 * Returns the three best scores followed by their three names, from the time-mode or normal
	 * store. An empty store is seeded with the defaults, and on any exception the array returned
	 * still holds the defaults or the entries read so far.
	 */
	public final String[] loadScores() {
		String[] scores = new String[]{"100", "30", "10", "无", "无", "无"};
		RecordStore recordStore = null;

		try {
			if (this.timeMode) {
				recordStore = RecordStore.openRecordStore("TimeRecode", true);
			} else {
				recordStore = RecordStore.openRecordStore("ScoreRecode", true);
			}

			// records 1-3 hold the top scores, records 4-6 the matching names
			if (recordStore.getNumRecords() <= 0) {
				recordStore.addRecord(Util.toBytes(scores[0]), 0, scores[0].getBytes().length);
				recordStore.addRecord(Util.toBytes(scores[1]), 0, scores[1].getBytes().length);
				recordStore.addRecord(Util.toBytes(scores[2]), 0, scores[2].getBytes().length);
				recordStore.addRecord(Util.toBytes(scores[3]), 0, Util.toBytes(scores[3]).length);
				recordStore.addRecord(Util.toBytes(scores[4]), 0, Util.toBytes(scores[4]).length);
				recordStore.addRecord(Util.toBytes(scores[5]), 0, Util.toBytes(scores[5]).length);
			} else {
				// RecordStore ids start at 1, so array entry i comes from record i + 1.
				for(int i = 0; i < 6; ++i) {
					scores[i] = Util.toText(recordStore.getRecord(i + 1), 0, recordStore.getRecord(i + 1).length);
				}
			}

			recordStore.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return scores;
	}

	/**
	 * Inserts the current score into the top three, shifting lower entries down and dropping the
	 * old third. Example: scores 100/30/10 and a score of 50 write 30 to record 3 and 50 to record
	 * 2. A tie never displaces an entry, and recordName and saved are set only for a new first
	 * place.
	 */
	public final void saveScore(String name) {
		String newScoreStr = String.valueOf(this.score);
		String[] existing = this.loadScores();

		try {
			if (this.score > Integer.parseInt(existing[0])) {
				this.writeRecord(3, Util.toBytes(existing[1]));
				this.writeRecord(2, Util.toBytes(existing[0]));
				this.writeRecord(1, newScoreStr.getBytes());
				this.writeRecord(6, Util.toBytes(existing[4]));
				this.writeRecord(5, Util.toBytes(existing[3]));
				this.writeRecord(4, Util.toBytes(name));
				this.recordName = name;
				this.saved = true;
			} else if (this.score > Integer.parseInt(existing[1])) {
				this.writeRecord(3, Util.toBytes(existing[1]));
				this.writeRecord(2, Util.toBytes(newScoreStr));
				this.writeRecord(6, Util.toBytes(existing[4]));
				this.writeRecord(5, Util.toBytes(name));
			} else if (this.score > Integer.parseInt(existing[2])) {
				this.writeRecord(3, Util.toBytes(newScoreStr));
				this.writeRecord(6, Util.toBytes(name));
			}

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens the store for the current mode, overwrites one existing record id and closes it again;
	 * any failure is swallowed.
	 */
	public final void writeRecord(int location, byte[] data) {
		RecordStore recordStore = null;

		try {
			if (this.timeMode) {
				recordStore = RecordStore.openRecordStore("TimeRecode", true);
			} else {
				recordStore = RecordStore.openRecordStore("ScoreRecode", true);
			}

			if (recordStore != null) {
				recordStore.setRecord(location, data, 0, data.length);
			}

			recordStore.closeRecordStore();
			System.gc();
		} catch (Exception e) {
		}

	}

	/**
	 * Uses the same strictly-greater comparisons as saveScore, so it is true exactly when
	 * saveScore would write something.
	 */
	public final boolean isHighScore() {
		String[] existing = this.loadScores();
		boolean inTop3 = false;
		if (this.score > Integer.parseInt(existing[0])) {
			inTop3 = true;
		} else if (this.score > Integer.parseInt(existing[1])) {
			inTop3 = true;
		} else if (this.score > Integer.parseInt(existing[2])) {
			inTop3 = true;
		}

		System.gc();
		return inTop3;
	}

	/**
	 * Builds the Sound that playSound() uses from a fixed byte array.
	 */
	public final void initSound() {
		byte[] preset = new byte[]{2, 74, 58, 105, -116, -23, 113, -103, -67, -55, -43, -75, -71, -68, 4, 0, 16, -39, 101, 19, -126, 76, 64, -116, 9, -60, 0};
		this.sound = new Sound(preset, 1);
	}

	/**
	 * The black fill covers only the board strip (x 2 to 110), so the side panel keeps whatever
	 * was drawn earlier. This is why the timer, effects and pointer are redrawn only when their
	 * values change.
	 */
	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(2, 0, 108, 208);
		switch(this.state) {
			// Intro help page, except in battle mode, where nothing extra is drawn.
			case -3:
				if (!this.battleMode) {
					this.drawHelp(g, this.introCounter);
					this.drawButton(g, 168, this.buttonY, 3);
					this.drawButton(g, 0, this.buttonY, 0);
					this.dirty = true;
				}
				break;
			// Start animation: buttonY grows by 2 every second frame, so from 184 it takes 12
			// steps (24 frames) to reach 208, and then play begins in state -1.
			case -2:
				this.drawButton(g, 168, this.buttonY, 3);
				this.drawButton(g, 0, this.buttonY, 0);
				this.dirty = true;
				if (this.buttonY >= 208) {
					this.state = -1;
					this.blinkTick = 0;
					this.buttonY = 184;
				} else if (++this.blinkTick % 2 == 0) {
					this.buttonY += 2;
					this.blinkTick = 0;
				}
				break;
			// Game over; battle mode lists the ranking from the last entry to the first, numbering
			// from 1.
			case 7:
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setColor(255, 255, 255);
				if (!this.battleMode) {
					this.drawButton(g, 0, this.buttonY, 1);
					this.drawButton(g, 168, this.buttonY, 2);
				}

				if (this.timeMode) {
					g.drawString("游戏结束", 54, 94, 17);
					this.drawTimer(g);
				} else if (this.battleMode) {
					this.drawScoreBars(g);
					g.setColor(255, 255, 255);
					int top = 10;
					int rank = 1;

			for(int j = this.scoreBoard.entryCount - 1; j >= 0; --j) {
				g.drawString(rank + ": " + this.scoreBoard.rankNames[j], 10, top, 20);
				top += 16;
				++rank;
			}

					this.drawButton(g, 168, this.buttonY, 2);
				} else {
					g.drawString("游戏结束", 54, 94, 17);
				}
				break;
			// Pause screen with continue and exit buttons.
			case 8:
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setColor(255, 255, 255);
				g.drawString("暂停", 54, 94, 17);
				this.drawButton(g, 0, this.buttonY, 1);
				this.drawButton(g, 168, this.buttonY, 2);
				break;
			case 9:
				this.drawRankScreen(g);
				break;
			case 10:
				this.drawInfoScreen(g);
				break;
			// Exit prompt: normal mode offers saving, while the time and battle modes offer
			// continue instead.
			case 11:
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setColor(255, 255, 255);
				this.drawButton(g, 168, this.buttonY, 2);
				if (!this.battleMode && !this.timeMode) {
					g.drawString("保存游戏", 54, 94, 17);
					this.drawButton(g, 0, this.buttonY, 5);
				} else {
					g.drawString("退出游戏", 54, 94, 17);
					this.drawButton(g, 0, this.buttonY, 1);
				}
				break;
			// Confirmation before sending the best score, shown over the translucent backdrop.
			case 12:
				this.dirty = true;
				this.drawBackground(g);
				this.drawButton(g, 168, this.buttonY, 3);
				this.drawButton(g, 0, this.buttonY, 7);
				this.drawGprsNotice(g);
				break;
			case 14:
				this.dirty = true;
				this.drawBackground(g);
				g.setColor(255, 255, 255);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawString("您确定要浏览信息吗？", 104, 20, 17);
				g.drawString("选择确定按钮将会关闭", 104, 50, 17);
				g.drawString("游戏进入手机浏览器。", 104, 80, 17);
				this.drawButton(g, 0, this.buttonY, 7);
				this.drawButton(g, 168, this.buttonY, 3);
				break;
			// National rank screen; the two buttons are drawn at y 112 instead of the usual bottom
			// row.
			case 20:
				try {
					this.dirty = true;
					this.drawBackground(g);
					g.setColor(255, 255, 255);
					g.drawString("您的全国排名是:", 64, 20, 17);
					g.setColor(-3373047);
					g.drawString(this.rank + " 位", 64, 42, 17);
					g.setColor(255, 255, 255);
					g.drawString("浏览全国排行榜请访问", 64, 65, 17);
					g.drawString("www.ranking.example", 64, 85, 17);
					this.drawButton(g, 0, 112, 1);
					this.drawButton(g, 98, 112, 3);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Normal board view. Besides drawing, this case advances explosion stages and counts
			// removed tiles, so painting is part of the game logic.
			default:
				// Counting up and resetting on even values makes blinkTick alternate 1, 0, 1, 0,
				// so each explosion stage lasts two frames.
				if (++this.blinkTick % 2 == 0) {
					this.blinkTick = 0;
				}

		for(int i = 0; i < 6; ++i) {
			for(int j = 0; j < 8; ++j) {
				if (this.occupied[i][j]) {
					// State 2 shows the first explosion frame and becomes state 3 on the next 0
					// frame.
					if (this.cells[i][j].state == 2) {
						if (this.blinkTick == 0) {
							this.cells[i][j].state = 3;
						}

						g.drawImage(this.sprites[39], this.cells[i][j].x + 2, this.cells[i][j].y, 20);
					} else if (this.cells[i][j].state == 3) {
						// State 3 shows the second frame; on the next 0 frame the cell is freed
						// and counted in dropCount, and in battle mode the bar is recalculated.
						if (this.blinkTick == 0) {
							this.cells[i][j].state = 4;
							this.occupied[i][j] = false;
							++this.dropCount;
							if (this.battleMode) {
								--this.comboCount;
								this.scoreBoard.scores[this.scoreBoard.currentIndex] = 40 - this.comboCount / 6 * 5;
								// A cleared scoring tile queues an effect only while effectCount
								// is below 4, so its index never goes past 4.
								if (this.cells[i][j].scoring && this.scoreBoard.effectCount < 4) {
									this.scoreBoard.effects[++this.scoreBoard.effectCount] = new Effect(this.scoreBoard.currentIndex, this.cells[i][j].image - 40, 1);
								}
							}
						}

						g.drawImage(this.sprites[40], this.cells[i][j].x + 2, this.cells[i][j].y, 20);
					} else if (this.cells[i][j].state != 3 && this.cells[i][j].state != 2 && this.cells[i][j].state != 4) {
						// Scoring tiles get a white cell with a border coloured by kind 0-3, and
						// their sprite is inset by one pixel.
						if (this.cells[i][j].scoring) {
							g.setColor(16777215);
							g.fillRect(this.cells[i][j].x + 2, this.cells[i][j].y, 18, 26);
							switch(this.cells[i][j].kind) {
								case 0:
									g.setColor(52224);
									break;
								case 1:
									g.setColor(16711680);
									break;
								case 2:
									g.setColor(26367);
									break;
								case 3:
									g.setColor(16763904);
							}

							g.drawRect(this.cells[i][j].x + 2, this.cells[i][j].y, 17, 25);
							g.drawImage(this.sprites[this.cells[i][j].image], this.cells[i][j].x + 3, this.cells[i][j].y + 2, 20);
						} else {
							if (this.cells[i][j].kind == 2 || this.cells[i][j].kind == 1 || this.cells[i][j].kind == 0 || this.cells[i][j].kind == 3 || this.cells[i][j].kind == 4) {
								g.drawImage(this.sprites[this.cells[i][j].image], this.cells[i][j].x + 2, this.cells[i][j].y, 20);
							}

							// kinds 5 to 8 are timer tiles
							if (this.cells[i][j].kind == 7 || this.cells[i][j].kind == 6 || this.cells[i][j].kind == 5 || this.cells[i][j].kind == 8) {
								switch(this.cells[i][j].kind) {
									case 5:
										g.setColor(52224);
										break;
									case 6:
										g.setColor(16711680);
										break;
									case 7:
										g.setColor(26367);
										break;
									case 8:
										g.setColor(16763904);
								}

								g.drawRect(this.cells[i][j].x + 2, this.cells[i][j].y, 17, 25);
								g.drawImage(this.timerImages[this.cells[i][j].image], this.cells[i][j].x + 3, this.cells[i][j].y + 1, 20);
							}
						}
					}
				}
			}
		}

				// Battle mode shifts the previews 12 pixels left to make room for the bars,
				// effects and pointer.
				if (!this.battleMode) {
					this.drawScore(g);
					g.drawImage(this.sprites[this.previewA.image], this.previewA.x, this.previewA.y, 20);
					g.drawImage(this.sprites[this.previewB.image], this.previewB.x, this.previewB.y, 20);
				} else {
					g.drawImage(this.sprites[this.previewA.image], this.previewA.x - 12, this.previewA.y - 1, 20);
					g.drawImage(this.sprites[this.previewB.image], this.previewB.x - 12, this.previewB.y - 1, 20);
					this.drawScoreBars(g);
					this.drawEffects(g);
					this.drawPointer(g);
					if (this.paused) {
						this.drawButton(g, 0, this.buttonY, 1);
						this.drawButton(g, 168, this.buttonY, 2);
					}
				}

		if (this.timeMode) {
			this.drawTimer(g);
		} else if (!this.battleMode) {
			this.drawBestScore(g);
		}

		this.drawLevel(g);
		// The falling pair is separate from the grid and is drawn only while it is in play.
		if (this.state == 0) {
			g.drawImage(this.sprites[this.pieceA.image], this.pieceA.x + 2, this.pieceA.y, 20);
			g.drawImage(this.sprites[this.pieceB.image], this.pieceB.x + 2, this.pieceB.y, 20);
		}

				// The banner shows comboLength - 1, so the first matching step after a new pair is
				// not shown as a combo.
				if (this.comboLength > 1) {
					this.comboShown = true;
					if (this.comboShown) {
						this.drawCombo(g, this.comboLength - 1);
						++this.comboDisplayCount;
					}
				}
		}

	}

	/**
	 * Redraws only when effectCount has changed; the box image covers the old icons and each
	 * effect is placed 16 pixels further right.
	 */
	public final void drawEffects(Graphics g) {
		if (this.scoreBoard.drawnEffects != this.scoreBoard.effectCount) {
			this.scoreBoard.drawnEffects = this.scoreBoard.effectCount;
			g.drawImage(this.bombBoxImage, 120, 47, 20);
			if (this.scoreBoard.effectCount > -1) {
				for(int i = 0; i <= this.scoreBoard.effectCount; ++i) {
					g.drawImage(this.sprites[40 + this.scoreBoard.effects[i].imageIndex], 120 + i * 16, 47, 20);
				}
			}
		}

	}

	/**
	 * Clears the score area and draws the score, with star sprite 48 while scoreChanged is set and
	 * 47 otherwise.
	 */
	private void drawScore(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0);
		g.fillRect(119, 179, 62, 20);
		g.setColor(16776960);
		g.drawString("" + this.score, 143, 180, 20);
		if (!this.scoreChanged) {
			g.drawImage(this.sprites[47], 120, 179, 20);
		} else {
			g.drawImage(this.sprites[48], 120, 179, 20);
		}
	}

	/**
	 * Anchor 24 is TOP|RIGHT, so the two-digit level (7 becomes "07") ends at the given x.
	 */
	private void drawLevel(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		if (this.battleMode) {
			g.setColor(0, 0, 0);
			g.fillRect(181, 17, 16, 18);
			g.setColor(16776960);
			if (this.level < 10) {
				g.drawString("0" + this.level, 197, 18, 24);
			} else {
				g.drawString("" + this.level, 197, 18, 24);
			}
		} else {
			g.setColor(0, 0, 0);
			g.fillRect(179, 144, 18, 20);
			g.setColor(16776960);
			if (this.level < 10) {
				g.drawString("0" + this.level, 194, 144, 24);
			} else {
				g.drawString("" + this.level, 194, 144, 24);
			}
		}

	}

	/**
	 * Formats timeLeft as mm:ss: 125000 ms gives 2 minutes and 5 seconds, shown as "02:05".
	 */
	private void drawTimer(Graphics g) {
		StringBuffer buffer = new StringBuffer();
		int min = (int)this.timeLeft / 1000 / 60;
		int totalSeconds = (int)this.timeLeft / 1000;
		int sec = totalSeconds - min * 60;
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// only redraw when the displayed second changes
		if (this.lastSeconds != sec) {
			if (min < 10) {
				buffer.append("0");
			}

			buffer.append(min + ":");
			if (sec < 10) {
				buffer.append("0");
			}

			buffer.append(sec);
			int strWidth = Font.getDefaultFont().stringWidth(buffer.toString());
			int strHeight = Font.getDefaultFont().getHeight();
			int x = 132;
			int y = 67;
			int boxWidth = strWidth + 8;
			int boxHeight = strHeight + 8;
			// Centres the box in a 52-pixel panel starting at x; the three outlines and the black
			// fill are each inset one pixel further.
			int boxX = x + (52 - boxWidth) / 2;

			g.setColor(1187840);
			g.drawRect(boxX, y, boxWidth + 2, boxHeight + 2);
			g.setColor(7781001);
			g.drawRect(boxX + 1, y + 1, boxWidth, boxHeight);
			g.setColor(10211245);
			g.drawRect(boxX + 2, y + 2, boxWidth - 2, boxHeight - 2);
			g.setColor(0);
			g.fillRect(boxX + 3, y + 3, boxWidth - 3, boxHeight - 3);
			g.setColor(16776960);
			g.drawString(buffer.toString(), boxX + 6, y + 6, 20);
		}

		this.lastSeconds = sec;
	}

	/**
	 * Draws the combo banner sprite with the count in a large bold font.
	 */
	private void drawCombo(Graphics g, int count) {
		g.drawImage(this.sprites[49], 9, 5, 20);
		g.setColor(255);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString("连     击", 38, 20, 20);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		g.drawString("" + count, 55, 21, 20);
	}

	/**
	 * Draws a 40 by 24 button with a border and a label chosen by type; types 4, 6 and unknown
	 * values get an empty button.
	 */
	private void drawButton(Graphics g, int x, int y, int type) {
		g.setColor(3894016);
		g.drawRect(x - 1, y - 1, 41, 24);
		g.setColor(1913602);
		g.fillRect(x, y, 40, 24);
		g.setColor(255, 255, 255);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		switch(type) {
			case 0:
				g.drawString("开始", x + 4, y + 2, 20);
				break;
			case 1:
				g.drawString("继续", x + 4, y + 2, 20);
				break;
			case 2:
				g.drawString("退出", x + 4, y + 2, 20);
				break;
			case 3:
				g.drawString("返回", x + 4, y + 2, 20);
				break;
			case 4:
			case 6:
			default:
				break;
			case 5:
				g.drawString("保存", x + 4, y + 2, 20);
				break;
			case 7:
				g.drawString("确定", x + 4, y + 2, 20);
				break;
			case 8:
				g.drawString("跳转", x + 4, y + 2, 20);
		}

	}

	/**
	 * Shows a bar only for players whose score has moved from its starting value, or who are
	 * highlighted (red outline) as the sender of an attack.
	 */
	private void drawScoreBars(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		for(int i = 0; i < this.scoreBoard.entryCount; ++i) {
			if (this.scoreBoard.scores[i] != this.scoreBoard.startScores[i] || this.scoreBoard.highlightIndex == i) {
				if (this.scoreBoard.highlightIndex == i) {
					g.setColor(16711680);
				} else {
					g.setColor(0, 0, 0);
				}

				g.drawRoundRect(126, 80 + i * 20, 57, 21, 5, 16);
				g.setColor(255, 255, 255);
				g.fillRoundRect(127, 81 + i * 20, 56, 20, 4, 16);
				if (this.scoreBoard.scores[i] > 25 && this.scoreBoard.scores[i] <= 40) {
					g.setColor(0, 255, 0);
					// Width is score / 5 * 7, so a full 40 fills 56 pixels, the width of the white
					// bar, and 30 fills 42.
					g.fillRoundRect(127, 81 + i * 20, this.scoreBoard.scores[i] / 5 * 7, 20, 4, 16);
				} else if (this.scoreBoard.scores[i] > 20 && this.scoreBoard.scores[i] <= 25) {
					g.setColor(255, 255, 0);
					g.fillRoundRect(127, 81 + i * 20, this.scoreBoard.scores[i] / 5 * 7, 20, 4, 16);
				} else if (this.scoreBoard.scores[i] > 0 && this.scoreBoard.scores[i] <= 20) {
					g.setColor(255, 0, 0);
					g.fillRoundRect(127, 81 + i * 20, this.scoreBoard.scores[i] / 5 * 7, 20, 4, 16);
				}

				g.setColor(0, 0, 0);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				// Anchor 65 is BASELINE|HCENTER, centring the name on the bar.
				g.drawString(this.scoreBoard.names[i], 150, 95 + i * 20, 65);
			}
		}

	}

	/**
	 * Moves the pointer only when the cursor changes; its 20-pixel step matches the bar spacing.
	 */
	private void drawPointer(Graphics g) {
		if (this.scoreBoard.prevCursor != this.scoreBoard.cursor) {
			this.scoreBoard.prevCursor = this.scoreBoard.cursor;
			g.drawImage(this.pointerBoxImage, 114, 75, 20);
			g.drawImage(this.pointerImage, 114, 84 + this.scoreBoard.cursor * 20, 20);
		}

	}

	/**
	 * Ticks every timer tile and explodes those whose face index passes 5. It resets clearList, so
	 * callers that still need its contents must copy them first.
	 */
	private boolean markMatches() {
		boolean matched = false;

		for(int i = 0; i < 48; ++i) {
			this.clearList[i] = -1;
		}

		this.clearTop = -1;

		// advance the countdown of timer tiles; expired ones are checked for matches
		for(int i = 0; i < 6; ++i) {
			for(int j = 0; j < 8; ++j) {
				if (this.occupied[i][j] && this.cells[i][j].kind > 4 && this.cells[i][j].kind < 9) {
					++this.cells[i][j].image;
					if (this.cells[i][j].image > 5) {
						this.cells[i][j].explode();
						this.clearList[++this.clearTop] = j * 6 + i;
					}
				}
			}
		}

		// With no expired timer tile the turn simply continues, so the state becomes -1.
		if (this.clearTop > -1) {
			matched = this.removeMatched(this.clearList, this.clearTop + 1);
		} else {
			this.state = -1;
		}

		return matched;
	}

	private void clearMatches() {
		if (this.clearTop > -1) {
			this.removeMatched(this.clearList, this.clearTop + 1);
		} else {
			this.state = -1;
		}

	}

	/**
	 * For each start cell it collects the connected same-kind tiles with an explicit stack and
	 * marks the group if it has three or more tiles. Bombs then clear a whole kind. It returns
	 * true if anything was marked, and while comboShown is false it also sets state to 4 or -1.
	 */
	private boolean removeMatched(int[] group, int len) {
		boolean found = false;
		boolean bombFlag = false;

		// flood fill from each start cell over neighbours of the same kind
		for(int i = 0; i < len; ++i) {
			this.pendingTop = -1;
			this.visitedTop = -1;

			for(int j = 0; j < 48; ++j) {
				this.pendingStack[j] = -1;
				this.visitedStack[j] = -1;
			}

			// Each start cell gets a fresh search, so a group reached from two start cells is
			// simply marked twice.
			this.pendingStack[++this.pendingTop] = group[i];

			while(this.pendingTop > -1) {
				// A cell is moved from pending to visited before its four neighbours are examined.
				this.visitedStack[++this.visitedTop] = this.pendingStack[this.pendingTop--];
				int y = this.visitedStack[this.visitedTop] / 6;
				int x = this.visitedStack[this.visitedTop] % 6;
				int kind = this.cells[x][y].kind;
				if (kind == 4) {
					bombFlag = true;
				}

				boolean targetVisited = false;
				boolean targetPending = false;
				// A neighbour is pushed only if it is the same kind and is neither already visited
				// nor already pending; both checks are linear scans over at most 48 entries.
				if (y > 0 && this.occupied[x][y - 1] && this.cells[x][y - 1].kind == kind) {
					int target = (y - 1) * 6 + x;
					int k;
					if (this.visitedTop > -1) {
						for(k = 0; k <= this.visitedTop; ++k) {
							if (this.visitedStack[k] == target) {
								targetVisited = true;
							}
						}
					}

					if (!targetVisited && this.pendingTop > -1) {
						for(k = 0; k <= this.pendingTop; ++k) {
							if (this.pendingStack[k] == target) {
								targetPending = true;
							}
						}
					}

					if (!targetVisited && !targetPending) {
						this.pendingStack[++this.pendingTop] = target;
					}
				}

				targetVisited = false;
				targetPending = false;
				if (y < 7 && this.occupied[x][y + 1] && this.cells[x][y + 1].kind == kind) {
					int target = (y + 1) * 6 + x;
					int k;
					if (this.visitedTop > -1) {
						for(k = 0; k <= this.visitedTop; ++k) {
							if (this.visitedStack[k] == target) {
								targetVisited = true;
							}
						}
					}

					if (!targetVisited && this.pendingTop > -1) {
						for(k = 0; k <= this.pendingTop; ++k) {
							if (this.pendingStack[k] == target) {
								targetPending = true;
							}
						}
					}

					if (!targetVisited && !targetPending) {
						this.pendingStack[++this.pendingTop] = target;
					}
				}

				targetVisited = false;
				targetPending = false;
				if (x < 5 && this.occupied[x + 1][y] && this.cells[x + 1][y].kind == kind) {
					int target = y * 6 + x + 1;
					int k;
					if (this.visitedTop > -1) {
						for(k = 0; k <= this.visitedTop; ++k) {
							if (this.visitedStack[k] == target) {
								targetVisited = true;
							}
						}
					}

					if (!targetVisited && this.pendingTop > -1) {
						for(k = 0; k <= this.pendingTop; ++k) {
							if (this.pendingStack[k] == target) {
								targetPending = true;
							}
						}
					}

					if (!targetVisited && !targetPending) {
						this.pendingStack[++this.pendingTop] = target;
					}
				}

				targetVisited = false;
				targetPending = false;
				if (x > 0 && this.occupied[x - 1][y] && this.cells[x - 1][y].kind == kind) {
					int target = y * 6 + x - 1;
					int k;
					if (this.visitedTop > -1) {
						for(k = 0; k <= this.visitedTop; ++k) {
							if (this.visitedStack[k] == target) {
								targetVisited = true;
							}
						}
					}

					if (!targetVisited && this.pendingTop > -1) {
						for(k = 0; k <= this.pendingTop; ++k) {
							if (this.pendingStack[k] == target) {
								targetPending = true;
							}
						}
					}

					if (!targetVisited && !targetPending) {
						this.pendingStack[++this.pendingTop] = target;
					}
				}
			}

			// a group of three or more is marked for removal
			if (this.visitedTop > 1) {
				// visitedTop is an index, so a value above 1 means at least three cells: for
				// example 0, 1 and 2.
				for(int l = 0; l <= this.visitedTop; ++l) {
					this.cells[this.visitedStack[l] % 6][this.visitedStack[l] / 6].state = 2;
				}

				found = true;
				this.matchedThisTurn = true;
			}
		}

		// a bomb clears every tile of the kind it landed on
		if (bombFlag) {
			for(int i = 0; i < len; ++i) {
				int landedKind = -1;
				int y = group[i] / 6;
				int x = group[i] % 6;
				if (this.cells[x][y].kind == 4) {
					this.cells[x][y].state = 2;
					// Only the tile directly beneath the bomb decides the kind. A bomb on the
					// bottom row, or with nothing under it, removes only itself.
					if (y < 7) {
						if (this.occupied[x][y + 1]) {
							landedKind = this.cells[x][y + 1].kind;
						}

						if (landedKind != -1) {
							found = true;

							for(int col = 0; col < 6; ++col) {
								for(int row = 0; row < 8; ++row) {
									if (this.occupied[col][row] && this.cells[col][row].kind == landedKind) {
										this.cells[col][row].state = 2;
									}
								}
							}
						}
					}
				}
			}

			this.matchedThisTurn = true;
		}

		// Each call with a marked group adds one chain step, but only while userMove is on.
		if (this.matchedThisTurn && this.userMove) {
			++this.chainCount;
			this.matchedThisTurn = false;
			this.comboLength = this.chainCount;
		}

		// While comboShown is set, state is left unchanged here.
		if (!this.comboShown) {
			if (found) {
				if (this.soundOn) {
					this.sound.stop();
					this.playSound();
				}

				this.state = 4;
			} else {
				this.state = -1;
			}
		}

		return found;
	}

	/**
	 * Empties the landed-cell list before a drop phase starts collecting into it.
	 */
	private void resetClearList() {
		for(int i = 0; i < 48; ++i) {
			this.clearList[i] = -1;
		}

		this.clearTop = -1;
	}

	/**
	 * Moves each tile down at most one row per call, so drops are animated over several updates.
	 * Scanning from the bottom means a moved tile lands in a row already processed in this pass.
	 */
	private void dropColumns() {
		for(int j = 7; j >= 0; --j) {
			for(int i = 0; i < 6; ++i) {
				if (j < 7) {
					// The tile data is copied down and marked falling (state 0); the old slot
					// keeps its data but is no longer occupied.
					if (this.occupied[i][j] && !this.occupied[i][j + 1]) {
						this.occupied[i][j] = false;
						this.occupied[i][j + 1] = true;
						this.cells[i][j].y = (j + 1) * 26;
						this.cells[i][j + 1].copyFrom(this.cells[i][j]);
						this.cells[i][j + 1].state = 0;
					} else if (this.occupied[i][j] && this.occupied[i][j + 1] && this.cells[i][j].state == 0) {
						this.cells[i][j].state = 1;
						if (this.state != 2) {
							this.clearList[++this.clearTop] = j * 6 + i;
						}
					}
				} else if (this.occupied[i][j] && this.cells[i][j].state == 0) {
					this.cells[i][j].state = 1;
					if (this.state != 2) {
						this.clearList[++this.clearTop] = j * 6 + i;
					}
				}
			}
		}

	}

	/**
	 * Returns how many obstacle tiles the current level adds after a clear-free turn. The roll
	 * must beat the level's threshold, so lower thresholds fire more often. Odd levels mostly add
	 * a few tiles and even levels mostly add four to six, and any level outside 1-16 adds none.
	 */
	private int rollNewDrops() {
		int count = 0;
		switch(this.level) {
			case 1:
				if (Util.random(0, 100) > 85) {
					count = 1;
				}
				break;
			case 2:
				if (Util.random(0, 100) > 94) {
					count = 6;
				}
				break;
			case 3:
				if (Util.random(0, 100) > 75) {
					count = 1;
				}
				break;
			case 4:
				if (Util.random(0, 100) > 93) {
					count = 6;
				}
				break;
			case 5:
				if (Util.random(0, 100) > 75) {
					count = Util.random(1, 3);
				}
				break;
			case 6:
				if (Util.random(0, 100) > 93) {
					count = 5;
				}
				break;
			case 7:
				if (Util.random(0, 100) > 70) {
					count = Util.random(1, 3);
				}
				break;
			case 8:
				if (Util.random(0, 100) > 91) {
					count = 4;
				}
				break;
			case 9:
				if (Util.random(0, 100) > 70) {
					count = Util.random(1, 4);
				}
				break;
			case 10:
				if (Util.random(0, 100) > 89) {
					count = Util.random(3, 5);
				}
				break;
			case 11:
				if (Util.random(0, 100) > 70) {
					count = Util.random(1, 4);
				}
				break;
			case 12:
				if (Util.random(0, 100) > 89) {
					count = 6;
				}
				break;
			case 13:
				if (Util.random(0, 100) > 65) {
					count = Util.random(1, 6);
				}
				break;
			case 14:
				if (Util.random(0, 100) > 65) {
					count = 6;
				}
				break;
			case 15:
				if (Util.random(0, 100) > 60) {
					count = Util.random(1, 7);
				}
				break;
			case 16:
				if (Util.random(0, 100) > 50) {
					count = 6;
				}
		}

		return count;
	}

	/**
	 * Cuts each sheet into fixed-size frames by drawing it at a negative x offset into a blank
	 * image; any failure leaves the remaining slots empty.
	 */
	private void loadImages() {
		Image image = null;
		int amount = 0;

		try {
			for(int i = 0; i < 4; ++i) {
				switch(i) {
					case 0:
						image = Image.createImage("/green.png");
						amount = 9;
						break;
					case 1:
						image = Image.createImage("/red.png");
						amount = 9;
						break;
					case 2:
						image = Image.createImage("/blue.png");
						amount = 9;
						break;
					case 3:
						image = Image.createImage("/yellow.png");
						amount = 11;
				}

				for(int x = 0; x < amount; ++x) {
					// Frame x of sheet i goes to slot x + i * 9. For example, red frame 3 is slot
					// 12, and the yellow sheet's 11 frames fill slots 27 to 37.
					this.sprites[x + i * 9] = Image.createImage(18, 26);
					this.sprites[x + i * 9].getGraphics().drawImage(image, x * -18, 0, 20);
				}
			}

			this.sprites[38] = Image.createImage("/color.png");
			Image explodeImage = Image.createImage("/explode.png");
			this.sprites[39] = Image.createImage(18, 26);
			this.sprites[39].getGraphics().drawImage(explodeImage, 0, 0, 20);
			this.sprites[40] = Image.createImage(18, 26);
			this.sprites[40].getGraphics().drawImage(explodeImage, -18, 0, 20);
			image = Image.createImage("/mybombs.png");

			// DirectUtils.createImage with colour 0 gives a fully transparent 16 by 24 image, so
			// only the bomb pixels show when drawn over a tile.
			for(int i = 0; i < 6; ++i) {
				this.sprites[i + 41] = this.timerImages[0] = DirectUtils.createImage(16, 24, 0);
				this.sprites[i + 41].getGraphics().drawImage(image, i * -16, 0, 20);
			}

			// Countdown faces for timer tiles; paint() indexes them with the tile's image value.
			image = Image.createImage("/timernumbers.png");
			this.timerImages[0] = Image.createImage(16, 24);
			this.timerImages[0].getGraphics().drawImage(image, 0, 0, 20);

			for(int i = 1; i < 6; ++i) {
				this.timerImages[i] = Image.createImage(16, 24);
				this.timerImages[i].getGraphics().drawImage(image, (i - 1) * -16, 0, 20);
			}

			this.sprites[47] = Image.createImage("/star3.png");
			this.sprites[48] = Image.createImage("/star2.png");
			this.sprites[49] = Image.createImage("/combo.png");
			this.pointerImage = Image.createImage("/pointer.png");
			this.pointerBoxImage = Image.createImage("/pointerBox.png");
			this.bombBoxImage = Image.createImage("/bombBox.png");
			System.gc();
		} catch (Exception e) {
		}

	}

	/**
	 * Plays the prepared sound once at full gain.
	 */
	private void playSound() {
		this.sound.setGain(255);
		this.sound.play(1);
	}

	/**
	 * Shows the message text over the translucent backdrop with a back button.
	 */
	private void drawInfoScreen(Graphics g) {
		try {
			this.dirty = true;
			this.drawBackground(g);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(255, 255, 255);
			g.drawString(this.message, 4, 14, 20);
			this.drawButton(g, 168, 184, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the score store again on every repaint, with names at x 60 and scores at x 140.
	 */
	private void drawRankScreen(Graphics g) {
		try {
			String[] scores = this.loadScores();
			this.dirty = true;
			this.drawBackground(g);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(255, 255, 255);
			g.drawString("排 行 榜", 104, 20, 17);
			g.drawString(" 1. ", 30, 50, 20);
			g.drawString(" 2. ", 30, 80, 20);
			g.drawString(" 3. ", 30, 110, 20);
			g.drawString(scores[0], 140, 50, 20);
			g.drawString(scores[1], 140, 80, 20);
			g.drawString(scores[2], 140, 110, 20);
			g.drawString(scores[3], 60, 50, 20);
			g.drawString(scores[4], 60, 80, 20);
			g.drawString(scores[5], 60, 110, 20);
			this.drawButton(g, 0, 184, 1);
			this.drawButton(g, 168, 184, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills the full 208 by 208 screen with an ARGB colour that has black RGB and partial alpha,
	 * dimming whatever lies beneath.
	 */
	public final void drawBackground(Graphics g) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.fillPolygon(new int[]{0, 0, 208, 208}, 0, new int[]{0, 208, 208, 0}, 0, 4, -1308622848);
	}

	/**
	 * Draws help page part (0-2) over the dimmed screen; the pointer rotated by 270 or 90 degrees
	 * marks that another page follows or precedes.
	 */
	public final void drawHelp(Graphics g, int part) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		int[] xPoints = new int[]{0, 0, 208, 208};
		int[] yPoints = new int[]{0, 208, 208, 0};
		directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, -1308622848);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(255, 255, 255);
		switch(part) {
			case 0:
				g.drawString("           游戏规则", 10, 15, 20);
				g.drawString("    三个或三个以", 20, 35, 20);
				g.drawString("上同类型的麻将", 20, 55, 20);
				g.drawString("落在一起就会消", 20, 75, 20);
				g.drawString("去.", 20, 95, 20);
				directGraphics.drawImage(this.pointerImage, 62, 100, 20, 270);
				break;
			case 1:
				directGraphics.drawImage(this.pointerImage, 62, 5, 20, 90);
				g.drawString("           得分规则", 10, 15, 20);
				g.drawString("    得到一个五角", 20, 35, 20);
				g.drawString("星必须一次性消", 20, 55, 20);
				g.drawString("去三个以上的麻", 20, 75, 20);
				g.drawString("将.", 20, 95, 20);
				directGraphics.drawImage(this.pointerImage, 62, 100, 20, 270);
				break;
			case 2:
				directGraphics.drawImage(this.pointerImage, 62, 5, 20, 90);
				g.drawString("           按键设定", 10, 15, 20);
				g.drawString("/2键--快速下落.", 26, 35, 20);
				g.drawString("/4键--向左移动.", 26, 55, 20);
				g.drawString("/6键--向右移动.", 26, 75, 20);
				g.drawString("/8键--向下移动.", 26, 95, 20);
				g.drawString("  5键--交换麻将.", 25, 115, 20);
		}

	}

	public final void saveGame() {
		RecordStore recordStore = null;

		try {
			// record 1: level, record 2: score, records 3-50: occupied cells padded with "1"
			recordStore = RecordStore.openRecordStore("SaveRecode", true);
			// A new store is filled by adding records; an existing one is overwritten in place, so
			// the record ids stay 1 to 50.
			if (recordStore.getNumRecords() <= 0) {
				recordStore.addRecord(Util.toBytes(String.valueOf(this.level)), 0, Util.toBytes(String.valueOf(this.level)).length);
				recordStore.addRecord(Util.toBytes(String.valueOf(this.score)), 0, Util.toBytes(String.valueOf(this.score)).length);

				// records must have been filled by buildSaveList; if it is null, the exception is
				// swallowed and nothing more is written.
				for(int i = 0; i < this.records.size(); ++i) {
					recordStore.addRecord(Util.toBytes(this.records.elementAt(i).toString()), 0, Util.toBytes(this.records.elementAt(i).toString()).length);
				}

				for(int i = 0; i < 48 - this.records.size(); ++i) {
					recordStore.addRecord(Util.toBytes("1"), 0, Util.toBytes("1").length);
				}
			} else {
				recordStore.setRecord(1, Util.toBytes(String.valueOf(this.level)), 0, Util.toBytes(String.valueOf(this.level)).length);
				recordStore.setRecord(2, Util.toBytes(String.valueOf(this.score)), 0, Util.toBytes(String.valueOf(this.score)).length);

				for(int i = 0; i < this.records.size(); ++i) {
					recordStore.setRecord(i + 3, Util.toBytes(this.records.elementAt(i).toString()), 0, Util.toBytes(this.records.elementAt(i).toString()).length);
				}

				// Records after the last tile entry, up to id 50, are padded with "1", which
				// loadGame skips as too short.
				for(int i = this.records.size() + 3; i < 51; ++i) {
					recordStore.setRecord(i, Util.toBytes("1"), 0, Util.toBytes("1").length);
				}
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Restores level and score right away and keeps the tile entries in savedRecords for
	 * restoreBoard. On any failure it closes the store and keeps whatever was read.
	 */
	public final void loadGame() {
		RecordStore recordStore = null;
		String s = null;
		this.savedRecords = new Vector();

		try {
			recordStore = RecordStore.openRecordStore("SaveRecode", true);
			this.level = Integer.parseInt(Util.toText(recordStore.getRecord(1), 0, recordStore.getRecord(1).length));
			this.score = Integer.parseInt(Util.toText(recordStore.getRecord(2), 0, recordStore.getRecord(2).length));

			for(int i = 3; i < 51; ++i) {
				s = Util.toText(recordStore.getRecord(i), 0, recordStore.getRecord(i).length);
				// Tile entries are six characters long, so anything of two characters or fewer is
				// padding.
				if (s.length() > 2) {
					this.savedRecords.addElement(s);
				}
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				if (recordStore != null) recordStore.closeRecordStore();
			} catch (Exception closeError) {
			}
		}

	}

	/**
	 * Applies the saved entries on top of the current grid without clearing it first; a malformed
	 * entry stops the loop and leaves the earlier entries applied.
	 */
	public final void restoreBoard() {
		String s = null;

		try {
			// each entry: column, row, kind, two-digit image, state
			for(int i = 0; i < this.savedRecords.size(); ++i) {
				s = this.savedRecords.elementAt(i).toString();
				// Example: "271121" sets column 2, row 7, kind 1, image 12 and state 1.
				int col = Integer.parseInt(s.substring(0, 1));
				int row = Integer.parseInt(s.substring(1, 2));
				this.occupied[col][row] = true;
				this.cells[col][row].x = col * 18;
				this.cells[col][row].y = row * 26;
				this.cells[col][row].kind = Integer.parseInt(s.substring(2, 3));
				this.cells[col][row].image = Integer.parseInt(s.substring(3, 5));
				this.cells[col][row].state = Integer.parseInt(s.substring(5, 6));
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Encodes every occupied cell, column by column, as one entry in the six-character format that
	 * restoreBoard reads.
	 */
	public final void buildSaveList() {
		try {
			this.records = new Vector();
			StringBuffer buffer = null;

			for(int i = 0; i < 6; ++i) {
				for(int j = 0; j < 8; ++j) {
					if (this.occupied[i][j]) {
						buffer = new StringBuffer();
						buffer.append(i).append(j).append(this.cells[i][j].kind);
						// Padding to two digits keeps the fixed positions, so image 5 is written
						// as "05".
						if (this.cells[i][j].image < 10) {
							buffer.append(0).append(this.cells[i][j].image);
						} else {
							buffer.append(this.cells[i][j].image);
						}

						buffer.append(this.cells[i][j].state);
						this.records.addElement(buffer);
					}
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Always reads the normal-mode store. An empty store sets bestScoreText to "100"; otherwise
	 * the first record is only returned, and bestScoreText is left unchanged.
	 */
	public final String loadBestScore() {
		String score = "100";
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("ScoreRecode", true);
			if (recordStore.getNumRecords() <= 0) {
				this.bestScoreText = "100";
			} else {
				score = Util.toText(recordStore.getRecord(1), 0, recordStore.getRecord(1).length);
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
		}

		return score;
	}

	/**
	 * Draws bestScoreText under its label in the same framed box style as drawTimer, centred in a
	 * 52-pixel panel at x 122.
	 */
	public final void drawBestScore(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int strWidth = Font.getDefaultFont().stringWidth(this.bestScoreText);
		int strHeight = Font.getDefaultFont().getHeight();
		int x = 122;
		int y = 77;
		int boxWidth = strWidth + 8;
		int boxHeight = strHeight + 8;
		int boxX = x + (52 - boxWidth) / 2;
		g.setColor(255, 255, 255);
		g.drawString("最高分：", boxX, 55, 20);
		g.setColor(1187840);
		g.drawRect(boxX, y, boxWidth + 2, boxHeight + 2);
		g.setColor(7781001);
		g.drawRect(boxX + 1, y + 1, boxWidth, boxHeight);
		g.setColor(10211245);
		g.drawRect(boxX + 2, y + 2, boxWidth - 2, boxHeight - 2);
		g.setColor(0);
		g.fillRect(boxX + 3, y + 3, boxWidth - 3, boxHeight - 3);
		g.setColor(16776960);
		g.drawString(this.bestScoreText, boxX + 6, y + 6, 20);
	}

	/**
	 * Four lines asking whether to send the best score, noting that the phone needs GPRS service.
	 */
	private void drawGprsNotice(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(16777215);
		g.drawString("发送最高分到服务器", 10, 20, 20);
		g.drawString("需要手机开通GPRS服", 10, 40, 20);
		g.drawString("务才能使用这项功能。", 10, 60, 20);
		g.drawString("是否进行发送。", 10, 80, 20);
	}
}
