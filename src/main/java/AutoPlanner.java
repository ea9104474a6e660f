/**
 * Computer-controlled unit that picks its actions by weighted random draw. The constructor fills
 * an eleven-entry weight table by unit type. setState drives the turn: in states 1 and 2, while
 * fewer than three actions are done, it draws an action and runs it; in state 6 it rolls
 * successChance to act again or end the turn. onSecondary chooses a cell to move to, and
 * onTertiary targets the cell of another unit.
 */
public class AutoPlanner extends GridActor implements Unit {

    public AutoPlanner(int index, int startSpacing, GameController controller, int type) {
        super(index, startSpacing, controller);

        // Types 1 to 3 give actions 8 to 10 a weight of 0, so weightedPick never draws them for
        // those types; type 0 and any other value use the default table.
        switch (type) {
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
                break;
            case 0:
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
        }

        System.out.println(new StringBuffer(String.valueOf(index)).append(":").append(type).toString());
    }

    /**
     * Each action whose counter is above zero is repeated weight times in a pool, and one slot is
     * drawn uniformly. For example, with type 1 and candidates {7, 1} both available, weights 20
     * and 40 give a 60-slot pool, so action 1 wins 40 times in 60. Returns -1 when no candidate
     * has a positive weight. counters is indexed by action id, not by position in actions.
     */
    private int weightedPick(int[] actions, int[] counters) {
        int[] probabilities = new int[actions.length];
        int total = 0;
        for (int i = 0; i < actions.length; i++) {
            if (counters[actions[i]] > 0) {
                probabilities[i] = weights[actions[i]];
                total += probabilities[i];
            }
        }

        int[] pool = new int[total];
        int index = 0;
        for (int i = 0; i < probabilities.length; i++) {
            for (int j = 0; j < probabilities[i]; j++) {
                pool[index++] = actions[i];
            }
        }

        if (pool.length > 0) {
            return pool[game.nextInt(pool.length)];
        }

        return -1;
    }

    /**
     * Integer division makes the odds fall in steps: 0 actions gives 100, 1 gives 100 - 50 = 50, 2
     * gives 100 - 33*2 = 34, and 3 gives 100 - 25*3 = 25.
     */
    private static int successChance(int actionTotal) {
        return 100 - 100 / (1 + actionTotal) * actionTotal;
    }

    /**
     * super.setState runs first so the stored state is current before branching. In state 6 a
     * successful roll counts one more action and re-enters as state 2 to draw again; a failed roll
     * ends the turn through finishTurn.
     */
    public void setState(int newState) {
        super.setState(newState);
        if (newState == 6) {
            if (game.nextInt(100) < successChance(actionTotal)) {
                actionTotal++;
                setState(2);
            } else {
                game.finishTurn(index);
            }
        } else if (newState == 4) {
        } else if ((newState == 1 || newState == 2) && actionTotal < 3) {
            int[] counters = countAvailable(newState == 1);
            int chosenAction;
            if (stats[0] == 0) {
                chosenAction = weightedPick(new int[]{ 7, 1, 5, 6 }, counters);
            } else {
                chosenAction = weightedPick(new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, counters);
            }

            if (chosenAction > -1) {
                EventRule rule = game.getRule(chosenAction);
                handleAction(chosenAction);
                totalValue += rule.getValue();
                points += rule.getValue();
                pickCount++;
            }
        }
    }

    public void onSecondary() {
        int[][] reachable = game.getReachable(index, stateId);
        int[][] board = game.getBoard();
        int[][] candidates = new int[64][4];
        int candidateCount = 0;
        int type7Count = 0;
        for (int y = 0; y < reachable.length; y++) {
            for (int x = 0; x < reachable[y].length; x++) {
                int nearby = reachable[y][x] == 1 ? GameController.markMatchingCells(board, null, new int[]{ 8, 1 }, 1, x, y) : 0;
                if (reachable[y][x] == 1 && board[y][x] == 7) {
                    candidates[candidateCount++] = new int[]{ x, y, nearby, 7 };
                    type7Count++;
                } else if (reachable[y][x] == 1 && board[y][x] == 0) {
                    candidates[candidateCount++] = new int[]{ x, y, nearby, 0 };
                }
            }
        }

        // The first row after sorting on columns 2 and 3 becomes the move target. With no
        // candidates, row 0 is still all zeros, so the move goes to (0, 0).
        GameController.sortRows(candidates, 2, 3, candidateCount);
        game.moveTo(index, candidates[0][0], candidates[0][1]);

        if (state == 2 || state == 1) {
            // The cost is read from the board fetched before the move: 2 for a type 7 cell,
            // otherwise 3, charged only in states 1 and 2.
            addStat(1, -(board[candidates[0][1]][candidates[0][0]] == 7 ? 2 : 3));
        }
    }

    public void onTertiary() {
        int enemyIndex = 0;
        int baseline = 10;
        // Chooses the last other unit whose stat 2 is in 1..9, because baseline stays 10. A unit
        // whose stat 2 is exactly 10 replaces the current choice only if its stat 0 is lower. If
        // nothing matches, the index stays 0.
        for (int i = 0; i < 4; i++) {
            Unit u = game.getUnit(i);
            if (u.getIndex() != getIndex()) {
                if (u.getStat(2) < baseline && u.getStat(2) > 0) {
                    enemyIndex = i;
                } else {
                    if (u.getStat(2) == baseline
                            && u.getStat(0) < game.getUnit(enemyIndex).getStat(0)) {
                        enemyIndex = i;
                    }
                }
            }
        }

        int[][] board = game.getBoard();
        int targetX = -1;
        int targetY = -1;
        // Both loops stop at the first cell whose occupant has that index; if no cell matches, the
        // target is (-1, -1).
        for (int y = 0; y < board.length && targetY == -1; y++) {
            for (int x = 0; x < board[y].length && targetX == -1; x++) {
                Unit target = game.getUnitByCell(board[y][x]);
                if (target != null && target.getIndex() == enemyIndex) {
                    targetY = y;
                    targetX = x;
                }
            }
        }

        game.targetAt(index, targetX, targetY);
    }

    public void onEighth() {
    }

    private int[] weights = new int[11];

    private int totalValue;

    private int pickCount;
}
