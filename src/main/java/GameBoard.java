/*
 * Runs a turn-based board game for four Combatants on an 11 by 11 integer grid indexed
 * grid[row][column], with a parallel durability array that matters for cells holding 8. A host
 * calls update() repeatedly: phase 0 queues an opening renderer action, phase 1 lets each worker
 * handle command 5 and then hands out starting stats and actions, phase 2 steps runDayStep through
 * its subPhases, and phase 3 has finishRound report the end code and record scores. Public methods
 * such as placeWorkerAt, clearCell, extinguishAt and moveWorker change the grid for a given worker
 * index and emit renderer events. Most stat changes go through queueUpdate and are applied about a
 * second later in update(), so getEffectiveCount reads a stat including pending changes. Once per
 * day the highest weighted row of actionTable is applied to the board by applyAction.
 */
import java.util.Calendar;
import java.util.Date;

public class GameBoard {
	/**
	 * Always returns false here, so startSupplies is 1 and startEnergy is 3.
	 */
	public static final boolean isTestMode() {
		return false;
	}
	private	static final int			startSupplies = isTestMode() ? 10 : 1;
	private	static final int			startEnergy = isTestMode() ? 30 : 3;
	/**
	 * Static, so every GameBoard shares these limits and the most recent setupLevel call decides
	 * them for all instances.
	 */
	public static		 int			maxDays;
	private static int workerThreshold;
	private static int requiredActions;
	/**
	 * Rows are y and columns are x. Column 0 is -1 in every row, columns 1 and 2 start with 1, 2
	 * or -1, one cell at row 5, column 5 starts as 8, and all others start as 0; placeWorkerAt
	 * later writes worker kinds into it.
	 */
	private int[][]grid = { 
			{-1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{-1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0},
			{-1, -1, 1, 0, 0, 0, 0, 0, 0, 0, 0},
			{-1, -1, 1, 0, 0, 0, 0, 0, 0, 0, 0},
			{-1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{-1, 2, 0, 0, 0, 8, 0, 0, 0, 0, 0},
			{-1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{-1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0},
			{-1, -1, 1, 0, 0, 0, 0, 0, 0, 0, 0},
			{-1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{-1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
	private int[] stepTable = new int[] {3, 0, 4, 0, 5, 0, 6, 0};
		
	private int spareCounter = 0;
	public int dayCount = 0;
	private int workerIndex = 0;
	public int specialWorkerIndex;
	/**
	 * Stays at Integer.MAX_VALUE until runDayStep first reaches subPhase 0 and copies workerIndex
	 * into it.
	 */
	private int selectedIndex = Integer.MAX_VALUE;
	/**
	 * Shared counter for renderer message ids, advanced both by nextMessageId and by the
	 * queueInput calls in resolveAction.
	 */
	private int messageCounter = 0;
	private int totalScore = 0;
	private int scoreCount = 0;
	private int phase = 0;
	public int subPhase = 0;
	private int placementCount = 0;
	public boolean thirdAbilityUnlocked = false;
	public boolean firstAbilityUnlocked = false;
	public boolean secondAbilityUnlocked = false;
	public boolean upgraded = false;
	public boolean shelterBuilt = false;
	public boolean washhouseBuilt = false;
	private Combatant[]workers = null;
	/**
	 * Rows of {action id, weight, value}; applyAction and chooseAction index rows by id, so column
	 * 0 must equal the row index.
	 */
	private int[][]actionTable = null;
	private Cell[] slots = null;
	private int[] pendingActions = null;
	private RandomSource random = null;
	private int lastActionStrength = 0;
	private int lastTarget = 0;
	private GameScreen renderer;
	/**
	 * Same shape as grid; only entries under cells holding 8 are read or changed.
	 */
	private int durability[][];
	
	/**
	 * Does not call setupLevel, so workers, slots, actionTable and durability stay null until
	 * setupLevel runs on this board.
	 */
	public GameBoard(GameScreen renderer) {
		this.renderer = renderer;
		this.random = new RandomSource();
	}
	public GameBoard(int level, GameScreen renderer) {
		this.renderer = renderer;
		setupLevel(level);
	}
	/**
	 * Levels 0 to 2 set the static limits; any other level leaves maxDays, workerThreshold and
	 * requiredActions at their previous values. The grid itself is not reset here, only
	 * durability, slots, actions and workers.
	 */
	void setupLevel(int level) {
		// advanceCursor starts its search for an empty top cell from column 3, row 2.
		cursor = new int[]{3, 2};
		switch (level) {
		case 0:
			maxDays = 7; workerThreshold = 6; requiredActions = 0;
			break;
		case 1:
			maxDays = 10; workerThreshold = 8; requiredActions = 1;
			break;
		case 2:
			maxDays = 15; workerThreshold = 10; requiredActions = 3;
			break;
		}
		durability = new int[grid.length][grid[0].length];
		for (int i = 0; i < grid.length; i++) 
			for (int k = 0; k < grid[i].length; k++)
				if (grid[i][k] == 8) durability[i][k] = 4;
		phase = 0;
		random = new RandomSource();
		slots = new Cell[11];
		createSlot(0, false);
		createSlot(1, false);
		createSlot(2, false);
		createSlot(3, false);
		createSlot(4, false);
		createSlot(5, false);
		createSlot(6, false);
		createSlot(7, false);
		createSlot(8, false);
		createSlot(9, false);
		createSlot(10, false);
		
		// Handed to every worker by assignInitialActions once all four have handled command 5,
		// then dropped.
		pendingActions = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 102};
		actionTable = new int[][] {{0, 0,  -50}, {1, 0, -100}, {2, 0, 0}, 
				{3, 0, -100}, {4, 0, -50}, {5, 0, 50}, {6, 0, 100}, 
				{7, 0, 100}, {8, 0, 100}};
		workers = new Combatant[4];
		// The TurnController seat is random, from 0 to 3; the other seats become EnemyControllers.
		specialWorkerIndex = nextInt(4);
		// Counts enemies in seat order, so the three EnemyControllers receive offsets 0, 1 and 2.
		int nextOffset = 0;
		for (int i = 0; i < workers.length; i++) {
			if (i == specialWorkerIndex)
				workers[i] = new TurnController(i, this, renderer);
			else {
				// on the hardest level only the first enemy gets a random bonus
				int bonus = level != 2 ? 0 : (nextOffset == 0 ? nextInt(4) : 0);
				// On level 2 the enemy with offset 0 gets a bonus from 0 to 3; every other enemy,
				// and every enemy on easier levels, gets 0.
				workers[i] = new EnemyController(i, nextOffset++, this, bonus);
			}
		}
	}
	
	public int getWorkerThreshold() {
		return workerThreshold;
	}
	
	public int[][] getActionTable() {
		return actionTable;
	}
	/**
	 * Up to ten pending stat changes as {worker index, stat, delta}. queueUpdate fills the first
	 * free slot and update() empties them all at once from the front, so entries stay contiguous
	 * and the loop can stop at the first null; a change queued while all ten are in use is
	 * dropped.
	 */
	int[][] updates = new int[10][];
	/**
	 * 0 means nothing is pending; otherwise the time after which the queued batch is applied. Each
	 * queueUpdate moves it to one second after the latest change.
	 */
	long updateTime = 0L;
	public void update() {
		// Applies every queued change in one pass, clearing each slot, before the phase step runs.
		if (updateTime != 0 && System.currentTimeMillis() >= updateTime) {
			System.out.println("upd inv time");
			for (int i = 0; i < updates.length && updates[i] != null; i++) {
				System.out.println("upd inv");
				workers[updates[i][0]].adjustStat(updates[i][1], updates[i][2]);
				updates[i] = null;
			}
			updateTime = 0;
		}
		if (phase == 0) {
			renderer.queueAction(144);
			phase = 1;
		} else if (phase == 1) {
			assignInitialActions();
		} else if (phase == 2) {
			runDayStep();
		} else if (phase == 3) {
			finishRound();
		}
	}
	
	boolean scanningAll = false;
	public boolean turnActive = false;
	
	public int	lastVictimIndex = 0;
	/**
	 * Called on every update() tick while phase is 3, so its renderer actions are queued again
	 * each tick; only the score recording is guarded to run once.
	 */
	void finishRound() {
		// 164 is queued only when the day limit is exactly used up.
		if (getDaysRemaining() == 0) renderer.queueAction(164);
		renderer.queueAction(subPhase & 255);
		renderer.queueAction(165);
		renderer.queueAction(167);
		// Bit 30 marks scores as recorded, and the low byte of subPhase holds the end code.
		if ((((subPhase & 255) == 168)
				|| ((subPhase & 255) == 169)) && !GameScreen.hasFlag(subPhase, 1073741824)) {
			// Each worker that still has a positive stat 2 gets its own recordScore call, which
			// reloads and rewrites the stored table.
			for (int i = 0; i < workers.length; i++) {
				if (workers[i].getStat(2) > 0) {
					recordScore(workers[i].getKind(), workers[i].getScore(), System.currentTimeMillis());
				}
			}
			subPhase |= (1 << 30);
		}
	}
	
	/**
	 * One worker handles command 5 per call; with four workers, calls one to four serve workers 0
	 * to 3 and the fifth call moves to phase 2 with subPhase 2.
	 */
	void assignInitialActions() {
		if (workerIndex < workers.length) {
			workers[workerIndex++].handleCommand(5);
		} else if (workerIndex > workers.length - 1) {
			workerIndex = 0;
			phase = 2;
			subPhase = 2;
			for (int i = 0; i < workers.length; i++) {
				// These use adjustStat directly, so the starting stats apply at once rather than
				// through the delayed queue.
				workers[i].adjustStat(0, startSupplies);
				workers[i].adjustStat(1, startEnergy);
				for (int k = 0; k < pendingActions.length; k++)
					workers[i].addAction(pendingActions[k]);
			}
			pendingActions = null;
			renderer.queueAction(160);
		}
	}
	/**
	 * Per-day flags; recreated at subPhase 2 and set either by markWorkerDone or by the checks in
	 * subPhase 5.
	 */
	private boolean [] workerDone;
	
	/**
	 * Each call performs one step of the day: subPhase 2 starts the day, 4 rewinds to the first
	 * worker, 0 serves one worker per call, 5 decides whether another sweep is needed (back to 4)
	 * or the day's board action comes next (1), 1 applies that action, and 3 checks end conditions
	 * and returns to 2. For example, one sweep with every worker done gives 2, 4, 0, 0, 0, 0, 5,
	 * 1, 3.
	 */
	void runDayStep() {
		if (subPhase == 2) {
			// scanningAll marks the first sweep of the day; later sweeps send command 6 only to
			// workers not yet done.
			scanningAll = true;
			turnActive = true;
			workerDone = new boolean[workers.length];
			// resolveAction adds to these for the rest of the day.
			totalScore = scoreCount = 0;
			subPhase = 4;
			// Incremented at the start of each day, which is why getDayNumber reports dayCount +
			// 1.
			dayCount++;
			return;
		}
		
		if (subPhase == 4) {
			subPhase = 0;
			workerIndex = 0;
			return;
		}
		if (subPhase == 0) {
			turnActive = false;
			selectedIndex = workerIndex;
			if (scanningAll) {
				// In the first sweep each worker gets one unit of stat 0 at once, then commands 0
				// and 1.
				workers[workerIndex].adjustStat(0, 1);
				workers[workerIndex].handleCommand(0);
				workers[workerIndex].handleCommand(1);
			}
			else if (!workerDone[workerIndex]) {
				workers[workerIndex].handleCommand(6);
			}
			// an action that ended the game keeps its end code in subPhase
			if (phase == 3) return;
			workerIndex++;
			// After the last worker the sweep ends in subPhase 5.
			if (workerIndex > workers.length - 1) subPhase = 5;
			// skip a worker that has no cells left
			if (subPhase != 5 && workers[workerIndex].getStat(2) <= 0) {
				workerIndex++;
				if (workerIndex > workers.length - 1) {
					subPhase = 5;
					return;
				}
			}
			return;
		} else
		if (subPhase == 5) {
			System.out.println("skip");
			boolean allDone = true;
			// A worker is done once it has at least three actions, or stat 0 or stat 2 is no
			// longer positive; a done flag stays set for the rest of the day.
			for (int i = 0; i < workerDone.length; i++) {
				if (!workerDone[i]) 
					workerDone[i] = workers[i].getActionCount() >= 3 
						|| workers[i].getStat(0) <= 0 || workers[i].getStat(2) <= 0;
				allDone = allDone && workerDone[i];
			}
			scanningAll = false;
			// Not all done sends the board back to subPhase 4 for another sweep from worker 0,
			// without a new day.
			subPhase = allDone ? 1 : 4;
			return;
		} else
		if (subPhase == 1) {
			// getTargetsFor marks cells holding 1 or 8 next to the special worker's cells; 149 is
			// queued when none is marked.
			if (countValue(getTargetsFor(specialWorkerIndex), 1) <= 0) {
				renderer.queueAction(149);
			}
			int[] tmp = pickActionToApply();
			if (tmp != null) applyAction(tmp);
			// clearCell can end the game during applyAction by setting phase 3 and an end code in
			// subPhase, which must not be overwritten.
			if (phase != 3) subPhase = 3;
			return;
		} else
		if (subPhase == 3) { 
			int res;
			// A nonzero end code becomes subPhase and phase 3, and finishRound reads it from the
			// low byte.
			if ((res = checkEndConditions()) != 0) {
				subPhase = res;
				phase = 3;
				return;
			}
			for (int i = 0; i < grid.length; i++) {
				for (int k = 0; k < grid[i].length; k++) {
					// At the end of each day that did not end the game, every cell holding 8 gains
					// 2 durability.
					if (grid[i][k] == 8) {
						durability[i][k] += 2;
					}
				}
			}
			subPhase = 2;
			renderer.queueAction(162);
			return;
		}
	}
	int countUnlockedAbilities() {
		int cnt = 0;
		if (thirdAbilityUnlocked) cnt++;
		if (firstAbilityUnlocked) cnt++;
		if (secondAbilityUnlocked) cnt++;
		return cnt;
	}
	/**
	 * Later checks overwrite earlier ones, so the priority from highest is 172, 171, 170, then
	 * 169, 168 or 175, then 173 for the day limit, else 0. For example, reaching the day limit
	 * while the special worker has no stat 2 left returns 171.
	 */
	int checkEndConditions() {
		final int lose = 170;
		final int win =	 169;
		final int winSelf = 168;
		final int badEnd = 171;
		final int noActions = 172;
		final int workersDied = 175;
		int val = 0;
		if (dayCount >= maxDays) val = 173;
		int pick = pickWorker(workerThreshold);
		if (workers[pick].getStat(2) >= workerThreshold 
				&& countUnlockedAbilities() >= requiredActions) {
			if (pick == specialWorkerIndex) {
				// A leading special worker gives 168 only when the scores of all workers sum above
				// zero, otherwise 175.
				val = getTotalScore() > 0 ? winSelf : workersDied;
			} else val = win;
		}
		// A whole-grid search with radius -1; 170 when no cell holding 1 remains anywhere.
		if (markCells(grid, null, new int[] {1}, -1, 0, 0) <= 0) {
			val = lose;
		} 
		if (workers[specialWorkerIndex].getStat(2) == 0) {
			val = badEnd;
		}
		boolean other = true;
		for (int i = 0; i < workers.length; i++)
			if (i != specialWorkerIndex && workers[i].getStat(2) > 0) {
				other = false;
				break;
			}
		if (other) val = noActions;
		
		return val;
	}
	
	/**
	 * Among workers with stat 2 at least thresh, returns the one with the highest score, the first
	 * one on ties. If none qualifies it retries with thresh - 1. Example: threshold 6 and stats 3,
	 * 5, 2, 4 give no match at 6, then worker 1 at 5.
	 */
	private int pickWorker(int thresh) {
		int[]all = new int[workers.length];
		int best = Integer.MIN_VALUE;
		int who = 0;
		int k = 0;
		for (int i = 0; i < workers.length; i++) {
			if (workers[i].getStat(2) >= thresh) all[k++] = i;
		}
		if (k > 0) {
			for (int i = 0; i < k; i++) {
				if (workers[all[i]].getScore() > best) {
					best = workers[all[i]].getScore();
					who = all[i];
				}
			}
		} else {
			who = pickWorker(thresh - 1);
		}
		return who;
	}
	/**
	 * Finds the first cell, in row order, holding this worker's kind and emits a mask 1 event on
	 * an empty neighbour, tried left, right, up, down, upper-right, upper-left, or on the cell
	 * itself when none is empty. Then queues +2 to stat 1, or +3 when upgraded.
	 */
	public void performWorkPrimary(int who) {
		boolean used = false;
		System.out.println("work: " + who + " " + workers[who].getKind());
		int workerX = 0;
		int workerY = 0;
		for (int k = 0; k < grid.length; k++) {
			for (int i = 0; i < grid[0].length; i++) {
				if (grid[k][i] == workers[who].getKind()) {
					workerX = i; workerY = k;
					int offX = 0; int offY = 0;
					if (i > 0 && grid[k][i - 1] == 0) offX = -1;
					else if (i < grid[0].length - 1 && grid[k][i + 1] == 0) offX = 1;
					else if (k > 0 && grid[k - 1][i] == 0) offY = -1;
					else if (k < grid.length - 1 && grid[k + 1][i] == 0) offY = 1;
					else if (i < grid[0].length - 1 && k > 0 
					&& grid[k - 1][i + 1] == 0) {offY = -1; offX = 1;} 
					else if (i > 0 && k > 0 && grid[k - 1][i - 1] == 0) {offY = -1; offX = -1;}
					renderer.addEventWithMask(nextMessageId(who), i + offX, k + offY, false, 
							grid[k][i], 0, 1);
					used = true;
					break;
				}
			}
			if (used) break;
		}
		// Reached only when no cell holds the worker's kind; workerX and workerY are still 0, so
		// the event targets the cell at column 0, row 0.
		if (!used && grid[workerY][workerX] < 65536) {
			renderer.addEventWithMask(nextMessageId(who), workerX, workerY, false, 
					grid[workerY][workerX], 0, 1);
		}
		// Read by resolveAction for the feedback value and then reset there.
		lastActionStrength = upgraded ? 3 : 2;
		queueUpdate(who, 1, upgraded ? 3 : 2);
	}
	
	/**
	 * Same cell search as performWorkPrimary, but the event uses mask 2 and stat 1 always gains 4.
	 */
	public void performWorkSecondary(int who) {
		boolean used = false;
		System.out.println("work: " + who + " " + workers[who].getKind());
		int workerX = 0;
		int workerY = 0;
		for (int k = 0; k < grid.length; k++) {
			for (int i = 0; i < grid[0].length; i++) {
				if (grid[k][i] == workers[who].getKind()) {
					workerX = i; workerY = k;
					int offX = 0; int offY = 0;
					if (i > 0 && grid[k][i - 1] == 0) offX = -1;
					else if (i < grid[0].length - 1 && grid[k][i + 1] == 0) offX = 1;
					else if (k > 0 && grid[k - 1][i] == 0) offY = -1;
					else if (k < grid.length - 1 && grid[k + 1][i] == 0) offY = 1;
					else if (i < grid[0].length - 1 && k > 0 
					&& grid[k - 1][i + 1] == 0) {offY = -1; offX = 1;} 
					else if (i > 0 && k > 0 && grid[k - 1][i - 1] == 0) {offY = -1; offX = -1;}
					renderer.addEventWithMask(nextMessageId(who), i + offX, k + offY, false, 
							grid[k][i], 0, 2);
					used = true;
					break;
				}
			}
			if (used) break;
		}
		if (!used && grid[workerY][workerX] < 65536) {
			renderer.addEventWithMask(nextMessageId(who), workerX, workerY, false, 
					grid[workerY][workerX], 0, 2);
		}
		queueUpdate(who, 1, 4);
		lastActionStrength = 4;
	}
	
	/**
	 * act is an actionTable row; its weight act[1] above 2 selects the stronger variant e, which
	 * changes both the renderer code and the effect. The weight is reset to 0 afterwards so the
	 * action must collect weight again.
	 */
	void applyAction(int[]act) {
		boolean e = act[1] > 2;
		switch(act[0]) {
		case 0: {
			renderer.queueAction(e ? 8 : 3);
			attackWithWorkers(e);
		} break;
		case 1: {
			renderer.queueAction(e ? 6 : 1);
			startArson(e);
		} break;
		case 2: {
			renderer.queueAction(e ? 9 : 4);
			consumeResources(e);
		} break;
		case 3: {
			renderer.queueAction(e ? 7 : 2);
			dampenFire(e);
		} break;
		case 4: {
			renderer.queueAction(e ? 5 : 0);
			applySpecialEvent(e);
		} break;
		case 5: {
				// Weight up to 2 reinforces every cell holding 8; weight exactly 3 turns one cell
				// from 2 to 1; a higher weight does that three times.
				if (!e) {
					renderer.queueAction(11);
					reinforceCells(true);
				}
				else if (act[1] == 3) {
				renderer.queueAction(10);
				toggleSideCell(false);
			}
			else {
				renderer.queueAction(13);
				for (int i = 0; i < 3; i++)
					toggleSideCell(false);
			}
		} break;
		case 6: {
			renderer.queueAction(17);
			placeTile13();
			firstAbilityUnlocked = true;			
		} break;
		case 7: {
			renderer.queueAction(18);
			secondAbilityUnlocked = true;
			placeTile12();
			
		} break;
		case 8: {
			renderer.queueAction(16);
			thirdAbilityUnlocked = true;
			placeTile11();			
		} break;
		}
		actionTable[act[0]][1] = 0;
	}
	
	/**
	 * With maj every cell holding 8 gains 2 durability; otherwise one of them, chosen at random,
	 * does. The marks buffer has room for 64 such cells.
	 */
	void reinforceCells(boolean maj) {
		int[][] marks = null;
		int cnt = 0;
		if (!maj) marks = new int[64][2];
		for (int i = 0; i < grid.length; i++) {
			for (int k = 0; k < grid[i].length; k++) {
				if (grid[i][k] == 8) {
					if (maj) durability[i][k] += 2;
					else marks[cnt++] = new int[] {k, i};
				}
			}
		}
		if (!maj && cnt > 0) {
			int cell[] = marks[random.nextInt(cnt)];
			durability[cell[1]][cell[0]] += 2;
		}
	}
	
	/**
	 * For every cell holding 3, 4, 5 or 6, counts cells holding 8 within radius 1, also counting 1
	 * when e is false; a cell with no such neighbour adds one to its owner's tally. Each worker
	 * then loses its tally from stat 0, one less when the third ability is unlocked. Example: stat
	 * 0 of 2, tally 3, third ability unlocked gives v = 2 and a queued -2.
	 */
	void consumeResources(boolean e) {
		int[]consumed = new int[4];
		for (int i = 0; i < grid.length; i++) {
			for (int k = 0; k < grid[i].length; k++) {
				if (grid[i][k] == 4 
						|| grid[i][k] == 6
						|| grid[i][k] == 5
						|| grid[i][k] == 3) {
					int cnt = markCells(grid, null, 
							e ? new int [] {8} : new int [] {8, 1}, 
							1, k, i);
					// Indexes consumed by the owner's index, so every cell holding one of these
					// values must belong to some worker.
					int team = findWorkerByType(grid[i][k]).getIndex();
					if (cnt == 0) consumed[team]++;
				}
			}
		}
		for (int i = 0; i < consumed.length; i++) {
			Combatant w = workers[i];
			int v = thirdAbilityUnlocked ? (consumed[i] - 1 < 0 ? 0 : consumed[i] - 1) : consumed[i];
			// A loss larger than the stock only drains it to zero; the stronger variant also sends
			// command 3 and action 101 to that worker.
			if (w.getStat(0) - v < 0) {
				if (e) {
					w.handleCommand(3);
					if (!w.isComputer()) renderer.queueAction(35);
					w.handleAction(101);
				}
				else { if (!w.isComputer()) renderer.queueAction(33); }
				queueUpdate(w.getIndex(), 0, -w.getStat(0));
			} else {
				queueUpdate(w.getIndex(), 0, -v);
			}
		}
	}

	/**
	 * For each worker, sums its cells within radius 1 of every cell holding 8, so a cell next to
	 * two such cells counts twice; the first ability takes one off a positive total. The total is
	 * taken from stat 1, drained to zero when it is larger, with command 3 and action 101 in the
	 * stronger variant.
	 */
	void attackWithWorkers(boolean e) {
		int[] attack = new int[4];
		for (int w = 0; w < workers.length; w++) {
			for (int k = 0; k < grid.length; k++) {
				for (int i = 0; i < grid[k].length; i++) {
					if (grid[k][i] == 8) {
						attack[w] += markCells(grid, null, 
							new int[] {workers[w].getKind()},
							1, i, k);
					}
				}
			}
			if (firstAbilityUnlocked) {
				if (attack[w] > 0) attack[w]--;
			}
		}
		for (int w = 0; w < attack.length; w++) {
			Combatant u = workers[w];
			int x = attack[w];
			if (u.getStat(1) - x < 0) {
				if (e) { 
					if (!u.isComputer()) renderer.queueAction(34);
					u.handleCommand(3);
					u.handleAction(101);
				}
				else { if (!u.isComputer()) renderer.queueAction(32); }
				queueUpdate(w, 1, -u.getStat(1));
			} else {
				queueUpdate(w, 1, -x);
			}
		}
	}
	
	/**
	 * The stronger variant lowers the durability of every cell holding 8 by one; the weaker
	 * variant lowers only the cell chosen by findBestFireCell. A cell whose durability reaches 0
	 * becomes 9.
	 */
	void dampenFire(boolean e) {
		if (e) {
			for (int i = 0; i < grid.length; i++) 
				for (int k = 0; k < grid[i].length; k++) {
					if (grid[i][k] == 8) {
						durability[i][k]--;
						if (durability[i][k] <= 0) {
							grid[i][k] = 9;
							renderer.addEvent(-1, k, i, false, 9, 0);
						}
					}
				}
		} else {
			int[] coord = findBestFireCell();
			// findBestFireCell returns column 0, row 0 when no cell holds 8, so the value is
			// checked before touching durability.
			if (grid[coord[1]][coord[0]] == 8) { 
				durability[coord[1]][coord[0]]--;
				if (durability[coord[1]][coord[0]] <= 0) {
					grid[coord[1]][coord[0]] = 9;
					renderer.addEvent(-1, coord[0], coord[1], false, 9, 0);
				}
			}
		}
	}
	
	/**
	 * Marks, in near, cells holding 3, 4, 5 or 6 within radius 1 of any cell holding 8. pl can
	 * count one cell several times, so pl * 2 slots per team always hold the pairs.
	 */
	void startArson(boolean e) {
		int pl = 0;
		int [][] near = new int[grid.length][grid[0].length];

		for (int i = 0; i < grid.length; i++) {
			for (int k = 0; k < grid[i].length; k++) {
				if (grid[i][k] == 8) 
					pl += markCells(grid, near, 
							new int[] {3, 4, 6, 5}, 
							1, k, i);
			}
		}
		// per team: row, column pairs of its cells next to a fire
		int[][] closest = new int[4][pl << 1];
		int[] incr = new int[4]; 
		for (int i = 0; i < near.length; i++) {
			for (int k = 0; k < near[i].length; k++) {
				if (near[i][k] == 1) {
					Combatant u = findWorkerByType(grid[i][k]);
					int ind = u.getIndex();
					closest[ind][incr[ind]++] = i;
					closest[ind][incr[ind]++] = k;
				}
			}
		}
		// Pairs of {worker index, total points}, sorted descending on points by sortRows.
		int[][] workersPri = new int[workers.length][2];
		for (int i = 0; i < workers.length; i++) {
			workersPri[i] = new int[] {i, workers[i].getTotalPoints()};
		}
		sortRows(workersPri, 1, 1, workersPri.length);
		int[] pick = new int[e ? 2 : 1];
		int pcnt = 0;
		// Walking from the end of the descending list visits the workers with the fewest points
		// first; those with at least one marked cell are picked, one or, for the stronger variant,
		// two.
		for (int i = workersPri.length - 1; i >= 0; i--) {
			if (pick.length <= pcnt) break;
			if (incr[workersPri[i][0]] > 0) pick[pcnt++] = workersPri[i][0];
		}
		if (pcnt == pick.length) {
			// With the second ability one randomly chosen pick is spared; -1 spares none. In the
			// weaker variant nextInt(1) is always 0, so the single target is spared.
			int ex = secondAbilityUnlocked ? nextInt(pick.length) : -1;
			for (int i = 0; i < pick.length; i++) {
				int who = pick[i];
				// closest stores the row first, then the column. clearCell
				// receives them as x = column, y = row.
				int targetRow = closest[who][0];
				// Each picked team loses its first marked cell in row order.
				int targetCol = closest[who][1];
				if (ex == i) continue;
				{
					System.out.println(targetCol + ", " + targetRow + "(" + pick[i] + ")");
					clearCell(pick[i], targetCol, targetRow, true);
				}
			}
		} else {
			System.out.println("no arson targets");
		}
	}

	/**
	 * Turns one cell from 1 to 2; the stronger variant does it three times.
	 */
	void applySpecialEvent(boolean e) {
		toggleSideCell(true);
		if (e) {
			for (int i = 0; i < 2; i++) {
				toggleSideCell(true);
			}
		}
	}
	
	/**
	 * Looks only at columns 1 and 2. Rows 0 to 4 count toward l and rows 5 to 10 toward r; the
	 * walk starts at row 5, goes up when l is greater than r and down otherwise, and changes the
	 * first match it meets. Example with the starting grid and side true: l = 6, r = 5, so it
	 * walks up and turns row 4, column 1 from 1 to 2.
	 */
	private  void toggleSideCell(boolean side) {
		int l = 0, r = 0;
		int srch = side ? 1 : 2;
		for (int i = 0; i < grid.length; i++) {
			for (int k = 1; k < 3; k++) {
				if (grid[i][k] == srch) {
					if (i < grid.length / 2) l++;
					else r++;
				}
			}
		}
		boolean stop = false;
		// walk from the middle row towards the half with fewer matches
		for (int i = grid.length / 2; (i < grid.length && i >= 0) && !stop; i += l > r ? -1 : 1) {
			for (int k = 1; k < 3 && !stop; k++) {
				if (grid[i][k] == srch) {
					grid[i][k] = side ? 2 : 1;
					renderer.setTile(k, i, grid[i][k]);
					stop = true;
				}
			}
		}
	}
	
	/**
	 * Indices 0 to 10 add the slot value to totalScore and report feedback; 11 reports nothing;
	 * any other value is passed to queueInput unchanged. For the human worker the code packs 0x30,
	 * index << 8 and lastTarget, or else lastActionStrength, << 16: index 4 with lastTarget 2
	 * gives 0x20430.
	 */
	public void resolveAction(int who, int index) {
		Combatant u = workers[who];
		if ((index < 11) && (index >= 0)) {
			Cell cl = getSlot(index);
			totalScore += cl.getValue();
			scoreCount++;
			if (u.isComputer()) renderer.queueInput(messageCounter++,
					(index) | (lastTarget << 8), who);
			else {
				renderer.queueAction(0x30 | (index << 8) 
						| (lastTarget > 0 ? (lastTarget << 16) : (lastActionStrength << 16)));
				System.out.println("ACTION_FEEDBACK: " + index + ", " + lastTarget +
						 ", " + lastActionStrength);
			}
		} else if (index < 0 || index > 11) 
			renderer.queueInput(messageCounter++, index, who);
		// Cleared so the next resolved action does not report this action's target or strength.
		lastActionStrength = 0;
		lastTarget = 0;
	}
	
	/**
	 * Returns a mask of reachable cells. In phase 1 a worker without stat 2 may reach cells
	 * holding 0 or 7 next to each cell holding 8, or within radius 2 when none is adjacent.
	 * Otherwise it reaches cells holding 0, 7 or 9 next to its own cells, only 7 when wtype is its
	 * own kind and stat 1 is exactly 2. Columns are bounded by grid.length, which covers the grid
	 * because it is 11 by 11.
	 */
	public int[][] getReachable(int who, int wtype) {
		int reachX[][] = new int[grid.length][grid[0].length];
		Combatant u = workers[who];
		int acts[] = new int[] {0, 7, 9};
		if (wtype == u.getKind() && u.getStat(1) == 2 && phase != 1) {
			acts = new int[] {7};
		}
		for (int i = 0; i < grid.length; i++) {
			for (int k = 0; k < grid.length; k++) {
				if (phase == 1 && u.getStat(2) == 0) {
					if (grid[i][k] == 8) {
						if (markCells(grid, reachX, new int[] {0, 7}, 1, k, i) <= 0) 
							markCells(grid, reachX, new int[] {0, 7}, 2, k, i);
					}
				} else {
					if (u.getStat(2) > 0 && grid[i][k] == u.getKind())
						markCells(grid, reachX, acts, 1, k, i);
				}
			}
		}
		return reachX;
	}
	/**
	 * Marks cells holding 1 or 8 within radius 1 of the worker's cells.
	 */
	public int[][] getTargetsFor(int who) {
		Combatant u = workers[who];
		int atk[][] = new int[grid.length][grid[0].length];
		for (int i = 0; i < grid.length; i++) {
			for (int k = 0; k < grid.length; k++) {
				if (grid[i][k] == u.getKind()) {
					markCells(grid, atk, new int [] {1, 8}, 1, k, i);
				}
			}
		}
		return atk;
	}
	/**
	 * Sum of durability over cells holding 8; 0 when there are none, which pickActionToApply
	 * treats as having no such cell.
	 */
	public int getTotalDurability() {
		int cnt = 0;
		for (int i = 0; i < grid.length; i++) {
			for (int k = 0; k < grid.length; k++) {
				if (grid[i][k] == 8)
					cnt += durability[i][k];
			}
		}
		return cnt;
	}
	/**
	 * For each cell holding 8, records how many workers have a cell next to it and how many such
	 * cells they have in total. Returns {x, y} of the cell with the fewest workers, the lower
	 * total on ties, the earliest in row order after that. With no such cell it returns {0, 0}.
	 */
	int[] findBestFireCell() {
		int[][] cells = new int[64][4]; //numOfWorkers, power, x, y
		int cnt = 0;
		for (int i = 0; i < grid.length; i++) {
			for (int k = 0; k < grid.length; k++) {
				if (grid[i][k] == 8) {
					int numCool = 0;
					int pw = 0;
					for (int q = 0; q < workers.length; q++) {
						int cur = markCells(grid, null, 
									new int[] {workers[q].getKind()}, 1, k, i);
						if (cur > 0) {
							numCool++; 
							pw += cur;
						}
					}
					cells[cnt][0] = numCool; cells[cnt][1] = pw; 
					cells[cnt][2] = k; cells[cnt++][3] = i;
				}
			}
		}
		int lowDist = 100;
		int lowInd = 0;
		for (int i = 0; i < cnt; i++) {
			if (cells[i][0] < lowDist 
					|| (cells[i][0] == lowDist 
							&& cells[lowInd][1] > cells[i][1])) {
				lowDist = cells[i][0];
				lowInd = i;
			}
		}
		return new int[] {cells[lowInd][2], cells[lowInd][3]};
	}
	// Marks in dest the cells of src whose value is one of marks, around (x, y) within radius,
	// or over the whole grid for a negative radius; returns the number of matches.
	public static int markCells(int[][]src, int[][]dest, int[] marks, int radius, int x, int y) {
		if (dest == null || (dest.length != src.length 
				&& dest[0].length != src[0].length)) {
			dest = new int[src.length][src[0].length];
		}
		int cnt = 0;
		if (radius < 0) {
			for (int i = 0; i < src.length; i++) {
				for (int k = 0; k < src[i].length; k++) {
					for (int q = 0; q < marks.length; q++) {
						if (src[i][k] == marks[q]) {
							dest[i][k] = 1;
							cnt++;
						}
					}
				}
			}
		} else {
			int sY = y - radius;
			sY = (sY < 0 ? 0 : sY);
			// For radius 1 the window depends on the parity of x. Odd x = 3, y = 5 covers columns
			// 2 to 4 in rows 4 and 5 and only column 3 in row 6; even x = 4 covers only column 4
			// in row 4 and columns 3 to 5 in rows 5 and 6. The centre cell is included, so it
			// counts when it matches.
			for (int i = sY; i < y + radius + 1 && i < src.length; i++) {
				int ofs = 0;
				if (i < y + radius && i > y - radius) ofs = radius;
				int linOfs = 0;
				if (i < y - radius / 2 && x % 2 != 0) linOfs++;
				ofs += linOfs; 
				int endOfs = 0;
				if (i >= y + radius && (x % 2 == 0)) endOfs++;
				if (x - ofs <= 0) ofs =  x % 2 == 0 ? 2 : 1;
				ofs += endOfs;
				int sX = x - ofs;
				for (int k = sX; k < x + ofs + 1  && k < src[i].length; k++) {
					for (int q = 0; q < marks.length; q++) {
						if (src[i][k] == marks[q]) {
							dest[i][k] = 1;
							cnt++;
						}
					}
				}
			}
		}
		return cnt;
	}
	
	/**
	 * Counts entries equal to what; the column bound is src.length, so this expects a square array
	 * such as the grid masks.
	 */
	public static int countValue(int[][] src, int what) {
		int cnt = 0;
		for (int i = 0; i < src.length; i++) 
			for (int k = 0; k < src.length; k++) {
				if (src[i][k] == what) cnt++;
			}
		return cnt;
	}
	
	// Insertion sort, descending by field, then by subfield, over the first toIndex rows.
	public static void sortRows(int[][] rows, int field, int subfield, int toIndex) {
		int [] tmp = null;
		for (int k = 0; k < toIndex; k++) {
		for (int i = k; i > 0; i--) {
			if (rows[i][field] > rows[i - 1][field] 
			    || (rows[i][field] == rows[i - 1][field] 
			        && rows[i][subfield] > rows[i - 1][subfield])) {
				tmp = rows[i];
				rows[i] = rows[i - 1];
				rows[i - 1] = tmp;
			} else break;
		}
		}
		
	}
	
	public static boolean contains(int[] arr, int what) {
		if (indexOf(arr, what) >= 0) return true;
		return false;
	}

	/**
	 * Returns the first index of what, or -1 when absent.
	 */
	public static int indexOf(int[] arr, int what) {
		int index = -1;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == what) {
				index = i;
				break;
			}
		}
		return index;
	}
		
	public Cell getSlot(int index) {
		if (index > slots.length) return null;
		return slots[index];
	}
	public Cell[] getSlots() {
		return slots;
	}
	
	/**
	 * stat 2 goes up at once through adjustStat, not through the delayed queue. The human worker
	 * triggers renderer action 148 when its effective stat 2 reaches exactly 4.
	 */
	public void placeWorkerAt(int who, int x, int y) {
		Combatant u = workers[who];
		grid[y][x] = u.getKind();
		renderer.addEvent(nextMessageId(who), x, y, false, grid[y][x], 0);
		placementCount++;
		u.adjustStat(2, 1);
		if (!u.isComputer() && getEffectiveCount(u.getIndex(), 2) == 4) {
			renderer.queueAction(148);
			return;
		}
		if (u.isComputer() || u.getStat(2) <= 5) {
			u.getStat(2);
		}
	}                             
	/**
	 * New cells holding 8 get durability 3 with four workers.
	 */
	public void placeFireAt(int id, int x, int y) {
		grid[y][x] = 8;
		durability[y][x] = workers.length - 1;
		renderer.addEvent(nextMessageId(id), x, y, false, grid[y][x], 0);
	}
	
	public void removeCellAt(int id, int x, int y) {
		clearCell(id, x, y, false);
	}
	/**
	 * The victim is the worker whose kind equals the cell value; with no such worker nothing
	 * changes. The cell becomes 7 and one stat 2 is queued off the victim, so the following checks
	 * use getEffectiveCount. A computer victim left without cells triggers 0xa6 | index << 8, for
	 * index 2 that is 0x2a6, while any worker still has cells, else end code 172; a human victim
	 * left without cells ends with 171.
	 */
	public void clearCell(int who, int x, int y, boolean force) {
		Combatant victim = findWorkerByType(grid[y][x]);
		if (victim == null) return;
		lastVictimIndex = victim.getIndex();
		grid[y][x] = 7;
		renderer.addEvent(nextMessageId(who), x, y, force, grid[y][x], 0);
		queueUpdate(victim.getIndex(), 2, -1);
		// Command 4 goes to a victim that still has cells, except during the day's board action in
		// subPhase 1.
		if (subPhase != 1 && getEffectiveCount(victim.getIndex(), 2) > 0) victim.handleCommand(4);
		if (victim.isComputer() && getEffectiveCount(victim.getIndex(), 2) <= 0) {
			if (countWorkersWithPositive() > 0) 
				renderer.queueAction(0xa6 | (victim.getIndex() << 8));
			else {
				subPhase = 172;
				phase = 3;
			}
		}
		else if (getEffectiveCount(victim.getIndex(), 2) <= 0) {
			subPhase = 171;
			phase = 3;
		}
		// lastTarget stores team + 1, so 0 means no team.
		if (victim.getIndex() != who) lastTarget = victim.getIndex() + 1;
	}
	/**
	 * A cell holding 1 gives one unit of stat 0. A cell holding 8 with durability left gives 1 to
	 * 3 units at random, loses one durability and becomes 9 at zero. lastActionStrength records
	 * the amount for resolveAction.
	 */
	public void extinguishAt(int who, int x, int y) {
		Combatant u = getWorker(who);
		if (grid[y][x] == 1) {
			queueUpdate(who, 0, 1);
			lastActionStrength = 1;
			if (grid[y][x] < 65536) {
				renderer.addEventWithMask(nextMessageId(who), x, y, false, u.getKind(), 0, 3);
				return;
			}
		} else
		if (grid[y][x] == 8 && 
				durability[y][x] > 0) {
			lastActionStrength = nextInt(3) + 1;
			queueUpdate(who, 0, lastActionStrength);
			if (grid[y][x] < 65536)
				renderer.addEventWithMask(nextMessageId(who), x, y, false, u.getKind(), 0, 3);
			--durability[y][x];
			if (durability[y][x] <= 0) {
				grid[y][x] = 9;
				if (grid[y][x] < 65536)
					renderer.addEvent(nextMessageId(who), x, y, false, 9, 0);
			}
		}
	}
	/**
	 * type is a worker index here: the event is shown on the first cell holding that worker's
	 * kind, one unit of stat 0 moves from type to who, and lastTarget records type + 1.
	 */
	public void moveWorker(int who, int type) {
		Combatant u = getWorker(who);
		boolean done = false;
		for (int i = 0; i < grid.length; i++) {
			for (int k = 0; k < grid[0].length; k++) {
				if (grid[i][k] == workers[type].getKind()) {
					if (grid[i][k] < 65536)
					renderer.addEventWithMask(nextMessageId(who), k, i, false, u.getKind(), 0, 3);
					done = true;
					break;
				}
			}
			if (done) break;
		}
		queueUpdate(type, 0, -1);
		queueUpdate(who, 0, 1);
		lastTarget = type + 1;
	}
	
	public int nextInt(int bound) {
		return random.nextInt(bound);
	}
	
	public int[]pickRandomCell(int[][]src, int marker) {
		int[][]tmp = new int[src.length * src[0].length][2];
		int cnt = 0;
		for (int i = 0; i < src.length; i++) {
			for (int k = 0; k < src[i].length; k++)
				if (src[i][k] == marker) tmp[cnt++] = new int[] {k, i};
		}
		return tmp[nextInt(cnt)];
	}
	
	public Combatant getWorker(int index) {
		return workers[index];
	}
	
	/**
	 * Collects the indices of non-null workers and shortens the array to that count.
	 */
	public int[] getWorkerIndices() {
		int res[] = new int[workers.length];
		int cnt = 0;
		for (int i = 0; i < workers.length; i++) {
			if 	(workers[i] != null)
				res[cnt++] = workers[i].getIndex();
		}
		if (res.length > cnt) {
			int tmp[] = new int[cnt];
			System.arraycopy(res, 0, tmp, 0, cnt);
			res = tmp;
		}
		return res;
	}
	
	public TurnController getSpecialWorker() {
		return (TurnController)workers[specialWorkerIndex];
	}
	
	/**
	 * Returns the first worker of that kind, or null when none matches, which clearCell relies on
	 * for empty cells.
	 */
	public Combatant findWorkerByType(int type) {
		Combatant u = null;
		for (int i = 0; i < workers.length && u == null; i++)
			if (workers[i].getKind() == type) u = workers[i];
		return u;
	}
	public int getSelectedIndex() {
		return selectedIndex;
	}
	public int getDayNumber() {
		return dayCount + 1;
	}
	public int[][]getGrid() {
		return grid;
	}
	
	public void setCell(int x, int y, int marker) {
		// The first argument indexes the row here, unlike getDurability, which takes x as the
		// column.
		grid[x][y] = marker;
	}
	public int getDurability(int x, int y){
		return durability[y][x];
	}
	
	/**
	 * The stored record 16 holds triples of score, time in units of 100000 ms, and type. Without a
	 * record, ten triples are built: entry n scores 96 - 8n plus 0 to 7, so entry 0 falls in 96 to
	 * 103 and entry 9 in 24 to 31; its type is 1, 2 or 3 at random; its time is today with the day
	 * of month set from a letter, 'c' giving day 3. The new table is saved before it is returned.
	 */
	public int[] loadScores() {
		byte[]data = renderer.loadRecord(16);
		int[] ints;
		if (data != null) {
			ints = new int[data.length / 4];
			for (int i = 0; i < ints.length; i++) {
				ints[i] = readInt(data, (i * 4));
			}
		} else {
			// no stored table yet: build a default one of score, time, type triples
			Calendar cal = Calendar.getInstance();
			char[]let = new char[] {'l', 'e', 'm', 'o', 'n', 'p', 'a', 'r', 't', 'y'};
			int[]type = new int[] {1, 2, 3};
			int offset = 8 * 12;
			int startM = cal.get(Calendar.MONTH);
			int startD = cal.get(Calendar.DAY_OF_MONTH);
			int startY = cal.get(Calendar.YEAR);
			ints = new int[let.length * 3];
			for (int i = 0; i < ints.length; i += 3) {
				// The calendar is reset to now on every entry, so each entry's date is derived
				// from the current month alone.
				cal.setTime(new Date());
				int val = offset - (i / 3) * 8;
				val += nextInt(8);
				int wt = type[nextInt(type.length)];
				int day = let[i / 3] - 'a' + 1;
				cal.set(Calendar.DAY_OF_MONTH, day);
				// A day later than today's moves the entry into the previous month, or December of
				// the previous year in January.
				if ((day > startD) && startM != 0)
					cal.set(Calendar.MONTH, startM - 1);
				else if ((day > startD) && startM == 0) {
					cal.set(Calendar.MONTH, 11);
					cal.set(Calendar.YEAR, startY - 1);
				}
				ints[i] = val;
				ints[i + 1] = (int)(cal.getTime().getTime() / 100000);
				ints[i + 2] = wt;
			}
			data = new byte[ints.length * 4];
			for (int i = 0, incr = 0; i < ints.length; i++, incr += 4) {
				writeInt(ints[i], data, incr);
			}
			renderer.saveRecord(16, data);
		}
		return ints;
	}
	
	@SuppressWarnings("cast")
	public void recordScore(int team, int score, long time) {
		int[] data = loadScores();
		int at = -1;
		for (int i = 0; i < data.length && at < 0; i += 3) {
			if (score > data[i]) at = i;
		}
		if (at == -1 && 10 > data.length / 3)
			at = data.length - 3;
		if (at >= 0) {
			if (at < data.length - 3 - 1) {
				System.arraycopy(data, at, data, at + 3, data.length - at - 3);
			}
			data[at] = score;
			data[at + 1] = (int)(time / 100000);
			data[at + 2] = team - 3;
			byte bytes[] = new byte[data.length * 4];
			for (int i = 0, incr = 0; i < data.length; i++, incr += 4) {
				writeInt(data[i], bytes, incr);
			}
			renderer.saveRecord(16, bytes);
		}
		return;
	}
	
	void createSlot(int index, boolean heavy) {
		slots[index] = new ActiveSlot(index, heavy);
	}
	/**
	 * Adds weight to an action; pickActionToApply later applies the action with the highest
	 * weight.
	 */
	public void addToActionWeight(int action, int value) {
		actionTable[action][1] += value;
	}
	/**
	 * With allowEmergency the pool is extended by 6, 7 and 8 for each ability not yet unlocked:
	 * pool {0, 3} with only the first ability unlocked becomes {0, 3, 7, 8}. An empty selection
	 * retries with a fixed pool. The returned row is the actionTable entry itself, so changing it
	 * changes the stored weight.
	 */
	public int [] chooseAction(int[] pool, boolean allowEmergency) { 
		int [] select = pool;
		if (allowEmergency) {
			select = new int[pool.length + 3 - countUnlockedAbilities()];
			int cnt = 0;
			for (; cnt < pool.length; cnt++) select[cnt] = pool[cnt];
			if (!firstAbilityUnlocked) select[cnt++] = 6;
			if (!secondAbilityUnlocked) select[cnt++] = 7;
			if (!thirdAbilityUnlocked) select[cnt++] = 8;
		}
		if (select.length == 0) return chooseAction(
				new int[] {1, 0, 2, 4, 5, 3}, true);
		return actionTable[select[nextInt(select.length)]];
	}
	/**
	 * Unlocked abilities decay the weights of actions 0, 1 and 2 by one each day, and without any
	 * durability actions 0, 2 and 3 drop to 0. The highest weight of at least 0 wins, chosen at
	 * random among ties: with all weights 0 every action ties and the winner is applied in its
	 * weaker variant. null when every weight is negative.
	 */
	int [] pickActionToApply() {
		if (firstAbilityUnlocked && actionTable[0][1] > 0) --actionTable[0][1];
		if (secondAbilityUnlocked && actionTable[1][1] > 0) --actionTable[1][1];
		if (thirdAbilityUnlocked && actionTable[2][1] > 0) --actionTable[2][1];
		int bestCounter = 0;
		// without any fire, fire related actions are not eligible
		if (getTotalDurability() == 0) {
			actionTable[3][1] = 0;
			actionTable[2][1] = 0;
			actionTable[0][1] = 0;
		}
		int votes = 0;
		for (int i = 0; i < actionTable.length; i++) {
			if (actionTable[i][1] > votes) {
				votes = actionTable[i][1];
				bestCounter = 1;
			} else
			if (actionTable[i][1] == votes) bestCounter++;
		}
		int[] elections = new int[bestCounter];
		bestCounter = 0;
		for (int i = 0; i < actionTable.length; i++) {
			if (actionTable[i][1] == votes) elections[bestCounter++] = actionTable[i][0];
		}
		if (elections.length == 0) return null;
		return actionTable[elections[nextInt(elections.length)]];
	}
	private static int readInt(byte [] data, int offset) {
		// Decoding goes through static fields of BaseGameCanvas, so the buffer and offset are set
		// before each decodeInt or encodeInt call.
		BaseGameCanvas.readBuffer = data;
		BaseGameCanvas.readOffset = offset;
		return BaseGameCanvas.decodeInt();
	}
	private static void writeInt(int val, byte [] data, int offset) {
		BaseGameCanvas.writeBuffer = data;
		BaseGameCanvas.writeOffset = offset;
		BaseGameCanvas.encodeInt(val);
		return;
	}
	/**
	 * Uses effective counts, so a worker whose last cell loss is still queued already counts as
	 * empty.
	 */
	public int countWorkersWithPositive() {
		int res = 0;
		for (int i = 0; i < workers.length; i++) {
			if (getEffectiveCount(workers[i].getIndex(), 2) > 0) res++;
		}
		return res;
	}
	public int getTotalScore() {
		int res = 0;
		for (int i = 0; i < workers.length; i++) res += workers[i].getScore();
		return res;
	}
	public boolean isFinishing() {
		if (phase == 3) return true;
		return false;
	}
	public void markWorkerDone(int who) {
		workerDone[who] = true;
	}
	
	/**
	 * Events for the special worker, for the day's board action and during phase 1 get -1; all
	 * others get the next shared id.
	 */
	private int nextMessageId(int id) {
		if ((id != specialWorkerIndex) && subPhase != 1 && phase != 1) return ++messageCounter;
		return -1;
	}
	public int getDaysRemaining() {
		return maxDays - dayCount;
	}
	private int[] cursor = new int[] {3, 2};
	// Moves the cursor to the next empty cell of the top rows.
	int advanceCursor() {
		System.out.println("commField= " + grid[cursor[1]][cursor[0]]);
		while (grid[cursor[1]][cursor[0]] != 0) {
			cursor[0]++;
			if (cursor[0] >= grid[cursor[1]].length) {
				cursor[0] = 3;
				cursor[1]--;
			}
			if (cursor[1] < 0) cursor[1] = 2;
		}
		return 0;
	}
	public void placeTile16() {
		advanceCursor();
		renderer.addEvent(-1, 
				cursor[0], cursor[1], false, 16, 0);		
	}
	public void placeTile14() {
		advanceCursor();
		renderer.addEvent(-1, 
				cursor[0], cursor[1], false, 14, 0);		
	}
	public void placeTile15() {
		int res = advanceCursor();
		renderer.addEvent(-1, 
				cursor[0], cursor[1], false, 15, 0);
		System.out.println("toilet: " + res);
	}
	public void placeTile13() {
		advanceCursor();
		renderer.addEvent(-1, 
				cursor[0], cursor[1], false, 13, 0);
	}
	public void placeTile12() {
		advanceCursor();
		renderer.addEvent(-1, 
				cursor[0], cursor[1], false, 12, 0);		
	}
	public void placeTile11() {
		advanceCursor();
		renderer.addEvent(-1, 
				cursor[0], cursor[1], false, 11, 0);		
	}
	// Stat changes are queued and applied to the workers a second later in update().
	public void queueUpdate(int who, int stat, int delta) {
		// Each call resets the one-second timer, so a burst of changes is applied together after
		// the last one.
		for (int q = 0; q < updates.length; q++) {
			if (updates[q] == null) {
				updates[q] = new int[3];
				updates[q][0] = who;
				updates[q][1] = stat;
				updates[q][2] = delta;
				updateTime = System.currentTimeMillis() + 1000;
				System.out.println("invent set");
				return;
			}
		}
	}
	/**
	 * Stat i of worker k plus every pending delta for it; stat 2 of 1 with a queued -1 gives 0.
	 */
	public int getEffectiveCount(int k, int i) {
		int res = getWorker(k).getStat(i);
		for (int q = 0; q < updates.length; q++) {
			if (updates[q] != null && updates[q][0] == k 
					&& updates[q][1] == i) res += updates[q][2];
		}
		return res;
	}
	
}
