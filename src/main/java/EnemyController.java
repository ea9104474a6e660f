/**
 * Computer-driven actor that picks its actions at random, weighted by
 * its type.
 */
public class EnemyController extends ActorBase implements Combatant {
	private int[] weights = new int[11];
	private int totalCost;
	private int pickCount;

	/**
	 * Integer division gives 100, 50, 34 and 25 for 0 to 3 actions used.
	 */
	private static int actionLevel(int i) {
		return 100 - 100 / (i + 1) * i;
	}

	public EnemyController(int playerId, int slot, GameBoard board, int type) {
		super(playerId, slot, board);
		switch (type) {
		default:
			weights[0] = 65;
			weights[1] = 60;
			weights[2] = 80;
			weights[3] = 40;
			weights[4] = 50;
			weights[5] = 60;
			weights[6] = 50;
			weights[7] = 45;
			weights[8] = 60;
			weights[9] = 60;
			weights[10] = 60;
			break;
		case 1:
		case 2:
		case 3:
			weights[0] = 20;
			weights[1] = 40;
			weights[2] = 70;
			weights[3] = 100;
			weights[4] = 80;
			weights[5] = 85;
			weights[6] = 90;
			weights[7] = 20;
			weights[8] = 0;
			weights[9] = 0;
			weights[10] = 0;
		}
		System.out.println(playerId + ":" + type);
	}

	/**
	 * Each option fills as many slots as its weight, so a uniform index picks in proportion. For
	 * example, weights 60 and 40 give a 100-slot array. The result is -1 when every weight is
	 * zero.
	 */
	private int chooseWeighted(int[] options, int[] targets) {
		// weight possible targets with values
		int[] results = new int[options.length];
		int total = 0;
		for (int i = 0; i < options.length; i++) {
			if (targets[options[i]] > 0) {
				results[i] = weights[options[i]];
				total += results[i];
			}
		}
		// spread weights occurrences in support array
		int[] weighted = new int[total];
		int k = 0;
		for (int i = 0; i < results.length; i++)
			for (int j = 0; j < results[i]; j++)
				weighted[k++] = options[i];
		// pick a value at random
		if (weighted.length > 0)
			return weighted[game.nextInt(weighted.length)];
		return -1;
	}

	public void handleCommand(int cmd) {
		super.handleCommand(cmd);
		// evaluate random decision for moving
		if (cmd == 6) {
			int r = game.nextInt(100);
			if (r < actionLevel(actionsUsed)) {
				actionsUsed++;
				// Each accepted roll counts an action and then chooses one, with the chance
				// falling as actionsUsed grows.
				handleCommand(2);
			} else
				game.markWorkerDone(playerId);
		} else if ((cmd == 1 || cmd == 2)
				&& actionsUsed < 3) {
			// collect possible targets
			int[] targets = collectTargets(cmd == 1);
			int mv = -1;
			if (stats[0] == 0)
				mv = chooseWeighted(new int[] { 7, 1,
						5, 6 }, targets);
			else {
				// options[0] stays 0, so action 0 is a candidate too.
				int[] options = new int[11];
				options[1] = 1;
				options[2] = 2;
				options[3] = 3;
				options[4] = 4;
				options[5] = 5;
				options[6] = 6;
				options[7] = 7;
				options[8] = 8;
				options[9] = 9;
				options[10] = 10;
				mv = chooseWeighted(options, targets);
			}
			// register chosen action
			if (mv >= 0) {
				Cell cell = game.getSlot(mv);
				handleAction(mv);
				totalCost += cell.getValue();
				score += cell.getValue();
				pickCount++;
			}
		}
	}

	protected void selectMove() {
		int index = 0;
		int[][] moves = game.getReachable(playerId, unitType);
		int[][] grid = game.getGrid();
		// Holds at most 64 candidates as {x, y, value, type}. With none found, nothing is placed.
		int[][] map = new int[64][4];
		int value = 0;
		for (int i = 0; i < moves.length; i++)
			for (int j = 0; j < moves[i].length; j++) {
				value = moves[i][j] == 1 ? GameBoard.markCells(grid, null,
						new int[] { 8, 1 }, 1, j, i) : 0;
				// collect reachable cells of type 7 or empty ones
				if (moves[i][j] == 1
						&& grid[i][j] == 7) {
					map[index++] = new int[] { j, i, value, 7 };
				} else if (moves[i][j] == 1 && grid[i][j] == 0)
					map[index++] = new int[] { j, i, value, 0 };
			}
		if (index == 0)
			return;
		GameBoard.sortRows(map, 2, 3, index);
		// apply strategy: the cost is read before the worker covers the cell
		if (command == 2 || command == 1)
			adjustStat(1, -(grid[map[0][1]][map[0][0]] == 7 ? 2
					: 3));
		game.placeWorkerAt(playerId, map[0][0], map[0][1]);
	}

	protected void markCell() {
		// pick an opponent by its stats
		int value = 0;
		int maxCount = 10;
		// Scans workers 0 to 3 and skips this worker itself.
		for (int i = 0; i < 4; i++) {
			Combatant entity = game.getWorker(i);
			if (entity.getIndex() == getIndex())
				continue;
			if (entity.getStat(2) < maxCount && entity.getStat(2) > 0)
				value = i;
			else if (entity.getStat(2) == maxCount
					&& entity.getStat(0) < game.getWorker(value).getStat(0))
				value = i;
		}
		int[][] grid = game.getGrid();
		int tx = -1;
		int ty = -1;
		for (int i = 0; i < grid.length && ty == -1; i++)
			for (int j = 0; j < grid[i].length && tx == -1; j++) {
				Combatant c = game.findWorkerByType(grid[i][j]);
				if (c != null && c.getIndex() == value) {
					ty = i;
					tx = j;
				}
			}
		// apply strategy (when no cell of that worker is left on the grid, there is nothing to clear)
		if (tx >= 0)
			game.removeCellAt(playerId, tx, ty);
	}

	protected void selectCell() {
	}
}
