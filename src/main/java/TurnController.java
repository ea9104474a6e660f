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
	private GameScreen screen;

	public TurnController(int index, GameBoard board, GameScreen screen) {
		super(index, board);
		this.unitType = 3;
		this.screen = screen;
	}

	public void refresh() {
		handleAction(actionId);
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
			handleAction(100);
		else if (cmd == 4 && !GameBoard.contains(getQueue(), 102))
			return;
		moveReady = true;
	}

	/**
	 * Only a change of action resets the step to 0. A repeat call with the same id, as refresh()
	 * makes, keeps the step, so a handler that reached 6 and calls refresh() gets its commit here.
	 */
	public void handleAction(int action) {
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
			super.handleAction(action);
			break;
		default:
			super.handleAction(action);
		}
		// finished moving?
		if (state == 6 && (command != 1 && command != 2)) {
			resetSelection();
			return;
		}
		// commit move to model
		else if (state == 6) {
			actionsUsed++;
			actionId++;
			screen.setOverlay(null);
			super.commit(action);
			moveReady = false;
			state = 0;
			actionId = -1;
			screen.clearPending();
		}
	}

	/**
	 * True only while counters[0] is above zero and fewer than 3 actions have been used.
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
		if (counters[0] <= 0)
			return true;
		return false;
	}

	public int[] getTargets() {
		return collectTargets(command == 1);
	}

	protected void selectMove() {
		// make available all moves possible to this turn
		if (state == 0) {
			grid = game.getReachable(playerId, unitType);
			screen.setOverlay(grid);
			state = 1;
		}
		// pick and move to a reachable cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			// Only commands 1 and 2 pay: 2 on a cell of type 7, 3 elsewhere.
			if (command == 2 || command == 1)
				adjustStat(1, 
						-(game.getGrid()[cellY][cellX] == 7 ? 2 : 3));
			game.placeWorkerAt(playerId, cellX, cellY);
			// Action 100 loops back to step 0 while stat 2 is below 2, so the next move is marked.
			// Otherwise the action finishes.
			state = (actionId == 100 && getStat(2) < 2) ? 0
					: 6;
			refresh();
		}
		// or go back to original moves
		else if (state == 1)
			game.resolveAction(playerId, -actionId - 1);
	}

	protected void attackCell() {
		// make available all moves possible to this turn
		if (state == 0) {
			grid = game.getReachable(playerId, 8);
			screen.setOverlay(grid);
			state = 1;
		}
		// act on the selected marked cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			game.placeFireAt(playerId, cellX, cellY);
			adjustStat(1, -4);
			state = 6;
			refresh();
		}
		// or go back to original moves
		else if (state == 1)
			game.resolveAction(playerId, -actionId - 1);
	}

	protected void placeTile() {
		// mark cells of the allowed types
		if (state == 0) {
			int[][] grid = game.getGrid();
			this.grid = new int[grid.length][grid[0].length];
			// The overlay holds this same array, so marks written by markCells() after this call
			// still show on the board.
			screen.setOverlay(this.grid);
			GameBoard.markCells(grid, this.grid, new int[] { unitType }, -1, 0,
					0);
			state = 1;
		}
		// act on the selected marked cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			game.removeCellAt(playerId, cellX, cellY);
			state = 6;
			refresh();
		}
		// or go back to original moves
		else if (state == 1)
			game.resolveAction(playerId, -actionId - 1);
	}

	protected void clearCell() {
		// mark cells of the allowed types
		if (state == 0) {
			int[][] grid = game.getGrid();
			this.grid = new int[grid.length][grid[0].length];
			screen.setOverlay(this.grid);
			GameBoard.markCells(grid, this.grid, new int[] { 8 },
					-1, 0, 0);
			state = 1;
		}
		// act on the selected marked cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			game.extinguishAt(playerId, cellX, cellY);
			state = 6;
			refresh();
		}
		// or go back to original moves
		else if (state == 1)
			game.resolveAction(playerId, -actionId - 1);
	}

	protected void pickItem() {
		// mark cells of the types whose worker still has a stock
		if (state == 0) {
			int[][] grid = game.getGrid();
			this.grid = new int[grid.length][grid[0].length];
			screen.setOverlay(this.grid);
			// Only item types whose worker has stat 0 above zero are kept. The array is trimmed to
			// the count, and is empty when none qualify.
			int[] items = { 6, 4, 5 };
			int[] values = new int[3];
			int p = 0;
			for (int i = 0; i < items.length; i++) {
				Combatant c = game.findWorkerByType(items[i]);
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
			// The index of the worker on the picked cell becomes the argument to moveWorker().
			int value = game.findWorkerByType(game.getGrid()[cellY][cellX])
					.getIndex();
			game.moveWorker(playerId, value);
			state = 6;
			refresh();
		}
		// or go back to original moves
		else if (state == 1)
			game.resolveAction(playerId, -actionId - 1);
	}

	protected void markCell() {
		// mark cells of the allowed types
		if (state == 0) {
			int[][] grid = game.getGrid();
			this.grid = new int[grid.length][grid[0].length];
			screen.setOverlay(this.grid);
			GameBoard.markCells(grid, this.grid, new int[] { 6,
					4, 5 }, -1, 0, 0);
			state = 1;
		}
		// act on the selected marked cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			game.removeCellAt(playerId, cellX, cellY);
			state = 6;
			refresh();
		}
		// or go back to original moves
		else if (state == 1)
			game.resolveAction(playerId, -actionId - 1);
	}

	protected void selectCell() {
		// mark cells of the selected worker's kind
		if (state == 0) {
			int[][] grid = game.getGrid();
			this.grid = new int[grid.length][grid[0].length];
			screen.setOverlay(this.grid);
			Combatant entity = game.getWorker(game.getSelectedIndex());
			GameBoard.markCells(grid, this.grid,
					new int[] { entity.getKind() }, -1, 0, 0);
			state = 1;
		}
		// act on the selected marked cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			game.removeCellAt(playerId, cellX, cellY);
			// No refresh() follows this step, so the commit waits for the next handleAction() call
			// with this action.
			state = 6;
		}
		// or go back to original moves
		else if (state == 1)
			game.resolveAction(playerId, -actionId - 1);
	}

	protected void selectRow() {
		// mark the cells this player may target
		if (state == 0) {
			grid = game.getTargetsFor(playerId);
			screen.setOverlay(grid);
			state = 1;
		}
		// act on the selected marked cell
		else if (state == 1 && grid[cellY][cellX] == 1) {
			game.extinguishAt(playerId, cellX, cellY);
			state = 6;
			refresh();
		}
		// or go back to original moves
		else if (state == 1)
			game.resolveAction(playerId, -actionId - 1);
	}

	public boolean isComputer() {
		return false;
	}

	/**
	 * Clears the overlay only. The step and the action id are kept.
	 */
	public void resetSelection() {
		moveReady = false;
		screen.setOverlay(null);
	}

	public boolean isMoveReady() {
		return moveReady;
	}

	public int getCommand() {
		return command;
	}

	public void setCell(int x, int y) {
		this.cellX = x;
		this.cellY = y;
	}
}
