/**
 * Controller that runs each action in steps: first it marks the candidate
 * cells, then it acts on the cell that was selected.
 */
public final class TurnController extends BaseController implements Combatant {
	/**
	 * Step of the current action: 0 means nothing is marked yet, 1 means cells are marked and the
	 * code waits for a pick, and 6 means the action is finished and ready to commit.
	 */
	private int state = 0;
	private int actionId = 0;
	private int[][] grid = null;
	private int cellX;
	private int cellY;
	private boolean moveReady = false;
	private GameScreen board;

	public TurnController(int cellId, GameBoard board, GameScreen screen) {
		super(cellId, board);
		this.unitType = 3;
		this.board = screen;
	}

	public void refresh() {
		setAction(actionId);
	}

	protected int getState() {
		return state;
	}

	/**
	 * Commands 0 and 3 clear the step and the action. Command 4 returns early, leaving moveReady
	 * unchanged, unless command 102 is currently available.
	 */
	public void handleCommand(int cmd) {
		super.handleCommand(cmd);
		if (cmd == 0 || cmd == 3) {
			state = 0;
			actionId = -1;
		} else if (cmd == 5)
			setAction(100);
		else if (cmd == 4 && !GameBoard.contains(getCommands(), 102))
			return;
		moveReady = true;
	}

	/**
	 * Only a change of action resets the step to 0. A repeat call with the same id, as refresh()
	 * makes, keeps the step, so a handler that reached 6 and calls refresh() gets its commit here.
	 */
	public void setAction(int action) {
		if (actionId != action)
			state = 0;
		actionId = action;
		switch (action) {
		case 0:
		case 4:
		case 8:
		case 9:
		case 10:
			// These actions need no cell pick, so they are marked finished at once.
			state = 6;
			super.setAction(action);
			break;
		default:
			super.setAction(action);
		}
		// finished moving?
		if (state == 6 && (moveKind != 1 && moveKind != 2)) {
			resetSelection();
			return;
		}
		// commit move to model
		else if (state == 6) {
			actionsUsed++;
			actionId++;
			board.setOverlay((int[][]) null);
			super.commit(action);
			moveReady = false;
			state = 0;
			actionId = -1;
			board.clearPending();
		}
	}

	/**
	 * True only while resources[0] is above zero and fewer than 3 actions have been used.
	 */
	public boolean isIdle() {
		if (!isEmpty() && !isFull())
			return true;
		return false;
	}

	public boolean isFull() {
		if (actionsUsed >= 3)
			return true;
		return false;
	}

	public boolean isEmpty() {
		if (resources[0] <= 0)
			return true;
		return false;
	}

	public int[] getTargets() {
		return collectTargets(moveKind == 1);
	}

	protected void selectMove() {
		// make available all moves possible to this turn
		if (state == 0) {
			grid = Game.getReachable(playerId, unitType);
			board.setOverlay(grid);
			state = 1;
		}
		// pick and move to a reachable cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			// Only move kinds 1 and 2 pay: 2 on a cell of type 7, 3 elsewhere.
			if (moveKind == 2 || moveKind == 1)
				getBonus(1, 
						-(Game.getGrid()[cellY][cellX] == 7 ? 2 : 3));
			Game.placeWorkerAt(playerId, cellX, cellY);
			// Action 100 loops back to step 0 while stat 2 is below 2, so the next move is marked.
			// Otherwise the action finishes.
			state = (actionId == 100 && getStat(2) < 2) ? 0
					: 6;
			refresh();
		}
		// or go back to original moves
		else if (state == 1)
			Game.resolveAction(playerId, -actionId - 1);
	}

	protected void attackCell() {
		// make available all moves possible to this turn
		if (state == 0) {
			grid = Game.getReachable(playerId, 8);
			board.setOverlay(grid);
			state = 1;
		}
		// act on the selected marked cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			Game.placeFireAt(playerId, cellX, cellY);
			getBonus(1, -4);
			state = 6;
			refresh();
		}
		// or go back to original moves
		else if (state == 1)
			Game.resolveAction(playerId, -actionId - 1);
	}

	protected void placeTile() {
		// mark cells of the allowed types
		if (state == 0) {
			int[][] grid = Game.getGrid();
			this.grid = new int[grid.length][grid[0].length];
			// The overlay holds this same array, so marks written by markCells() after this call
			// still show on the board.
			board.setOverlay(this.grid);
			GameBoard.markCells(grid, this.grid, new int[] { unitType }, -1, 0,
					0);
			state = 1;
		}
		// act on the selected marked cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			Game.removeCellAt(playerId, cellX, cellY);
			state = 6;
			refresh();
		}
		// or go back to original moves
		else if (state == 1)
			Game.resolveAction(playerId, -actionId - 1);
	}

	protected void clearCell() {
		// mark cells of the allowed types
		if (state == 0) {
			int[][] grid = Game.getGrid();
			this.grid = new int[grid.length][grid[0].length];
			board.setOverlay(this.grid);
			GameBoard.markCells(grid, this.grid, new int[] { 8 },
					-1, 0, 0);
			state = 1;
		}
		// act on the selected marked cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			Game.extinguishAt(playerId, cellX, cellY);
			state = 6;
			refresh();
		}
		// or go back to original moves
		else if (state == 1)
			Game.resolveAction(playerId, -actionId - 1);
	}

	protected void pickItem() {
		// mark cells of the types whose worker still has a stock
		if (state == 0) {
			int[][] grid = Game.getGrid();
			this.grid = new int[grid.length][grid[0].length];
			board.setOverlay(this.grid);
			// Only item types whose worker has stat 0 above zero are kept. The array is trimmed to
			// the count, and is empty when none qualify.
			int[] items = { 6, 4, 5 };
			int[] values = new int[3];
			int p = 0;
			for (int i = 0; i < items.length; i++) {
				Combatant c = Game.findWorkerByType(items[i]);
				if (c.getStat(0) > 0)
					values[p++] = items[i];
			}
			int[] types = new int[p];
			System.arraycopy(values, 0, types, 0, p);
			GameBoard.markCells(grid, this.grid, types, -1, 0, 0);
			state = 1;
		}
		// act on the selected marked cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			// The team of the worker on the picked cell becomes the argument to moveWorker().
			int value = Game.findWorkerByType(Game.getGrid()[cellY][cellX])
					.getTeam();
			Game.moveWorker(playerId, value);
			state = 6;
			refresh();
		}
		// or go back to original moves
		else if (state == 1)
			Game.resolveAction(playerId, -actionId - 1);
	}

	protected void markCell() {
		// mark cells of the allowed types
		if (state == 0) {
			int[][] grid = Game.getGrid();
			this.grid = new int[grid.length][grid[0].length];
			board.setOverlay(this.grid);
			GameBoard.markCells(grid, this.grid, new int[] { 6,
					4, 5 }, -1, 0, 0);
			state = 1;
		}
		// act on the selected marked cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			Game.removeCellAt(playerId, cellX, cellY);
			state = 6;
			refresh();
		}
		// or go back to original moves
		else if (state == 1)
			Game.resolveAction(playerId, -actionId - 1);
	}

	protected void selectCell() {
		// mark cells of the selected worker's kind
		if (state == 0) {
			int[][] grid = Game.getGrid();
			this.grid = new int[grid.length][grid[0].length];
			board.setOverlay(this.grid);
			Combatant entity = Game.getWorker(Game.getSelectedIndex());
			GameBoard.markCells(grid, this.grid,
					new int[] { entity.getKind() }, -1, 0, 0);
			state = 1;
		}
		// act on the selected marked cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			Game.removeCellAt(playerId, cellX, cellY);
			// No refresh() follows this step, so the commit waits for the next setAction() call
			// with this action.
			state = 6;
		}
		// or go back to original moves
		else if (state == 1)
			Game.resolveAction(playerId, -actionId - 1);
	}

	protected void selectRow() {
		// mark the cells this player may target
		if (state == 0) {
			grid = Game.getTargetsFor(playerId);
			board.setOverlay(grid);
			state = 1;
		}
		// act on the selected marked cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			Game.extinguishAt(playerId, cellX, cellY);
			state = 6;
			refresh();
		}
		// or go back to original moves
		else if (state == 1)
			Game.resolveAction(playerId, -actionId - 1);
	}

	public boolean isLocked() {
		return false;
	}

	/**
	 * Clears the overlay only. The step and the action id are kept.
	 */
	public void resetSelection() {
		moveReady = false;
		board.setOverlay((int[][]) null);
	}

	public boolean isMoveReady() {
		return moveReady;
	}

	public int getType() {
		return moveKind;
	}

	public void setCell(int x, int y) {
		this.cellX = x;
		this.cellY = y;
	}
}
