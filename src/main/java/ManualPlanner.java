/**
 * Player-controlled unit that carries out each action as a two-step cursor interaction. The target
 * handlers work off planState: at 0 they build a grid of allowed cells, render it and move to 1.
 * At 1, a cursor on a cell marked 1 makes them perform the move, build, target or select call and
 * set the next phase; any other cell is reported through reportInvalid. All handlers but onEighth
 * then call continueStep, and handleAction commits a finished step only in states 1 and 2,
 * counting it in actionTotal. setCursor must be called before the second step.
 */
public final class ManualPlanner extends ActionHandler implements Unit {

    private GameScreen display;

    public ManualPlanner(int index, GameController game, GameScreen display) {
        super(index, game);
        // stateId 3 is the value passed to getReachable in onSecondary and to markMatchingCells in
        // onSeventh.
        stateId = 3;
        this.display = display;
    }

    public void continueStep() {
        handleAction(step);
    }

    /**
     * Returns the plan phase, not the unit state; getKind returns the unit state.
     */
    public int getState() {
        return planState;
    }

    /**
     * States 0 and 3 reset the plan, and state 5 starts action 100. State 4 returns early unless
     * action 102 is queued, which leaves dirty as it was; every other path marks the planner
     * dirty.
     */
    public void setState(int newState) {
        super.setState(newState);
        if (newState == 0 || newState == 3) {
            step = -1;
            planState = 0;
        } else if (newState == 5) {
            handleAction(100);
        } else if (newState == 4
                && !GameController.contains(getQueue(), 102)) {
            return;
        }
        dirty = true;
    }

    public void handleAction(int action) {
        // Switching to a different action restarts the plan at phase 0. Calling again with the
        // same action keeps the current phase, which is how continueStep resumes the step.
        if (step != action) {
            planState = 0;
        }
        step = action;
        switch (action) {
            // These action ids are marked finished (6) before the base handler runs.
            case 0:
            case 4:
            case 8:
            case 9:
            case 10:
                planState = 6;
                super.handleAction(action);
                break;

            default:
                super.handleAction(action);
                break;
        }

        // A finished step is committed only while the unit is in kind 1 or 2
        if (planState == 6 && (state == 1 || state == 2)) {
            actionTotal++;
            step++;
            display.render(null);
            super.applyEvent(action);
            dirty = false;
            planState = 0;
            step = -1;
            display.clearQueue();
        } else if (planState == 6) {
            clearDisplay();
        }
    }

    public boolean isAvailable() {
        // Available only while counters[0] is above zero and fewer than three actions are
        // committed.
        return (isEmpty() || isMaxed()) ? false : true;
    }

    public boolean isMaxed() {
        return actionTotal >= 3;
    }

    public boolean isEmpty() {
        return counters[0] <= 0;
    }

    public int[] computeRoute() {
        return super.countAvailable(state == 1);
    }

    public void onSecondary() {
        if (planState == 0) {
            reachable = game.getReachable(index, stateId);
            display.render(reachable);
            planState = 1;
        } else if (planState == 1 && reachable[cursorY][cursorX] == 1) {
            if (state == 2 || state == 1) {
                // The cost comes out of stat 1 before moving: 2 for a type 7 cell, otherwise 3,
                // and only in states 1 and 2.
                addStat(1, -(game.getBoard()[cursorY][cursorX] == 7 ? 2 : 3));
            }

            game.moveTo(index, cursorX, cursorY);
            // For action 100 with stat 2 below 2, the phase drops back to 0. continueStep then
            // does not commit, and the next call rebuilds the grid.
            planState = (step == 100 && getStat(2) < 2) ? 0 : 6;
            continueStep();
        } else if (planState == 1) {
            // The action is reported as -step - 1, so step 0 becomes -1 and step 5 becomes -6.
            game.reportInvalid(index, -step - 1);
        }
    }

    public void onSixth() {
        if (planState == 0) {
            // Build cells come from getReachable with 8 rather than stateId, and each build costs
            // 4 of stat 1.
            reachable = game.getReachable(index, 8);
            display.render(reachable);
            planState = 1;
        } else if (planState == 1 && reachable[cursorY][cursorX] == 1) {
            game.buildAt(index, cursorX, cursorY);
            addStat(1, -4);
            planState = 6;
            continueStep();
        } else if (planState == 1) {
            game.reportInvalid(index, -step - 1);
        }
    }

    public void onSeventh() {
        if (planState == 0) {
            int[][] board = game.getBoard();
            reachable = new int[board.length][board[0].length];
            display.render(reachable);
            GameController.markMatchingCells(board, reachable, new int[]{ stateId }, -1, 0, 0);
            planState = 1;
        } else if (planState == 1 && reachable[cursorY][cursorX] == 1) {
            game.targetAt(index, cursorX, cursorY);
            planState = 6;
            continueStep();
        } else if (planState == 1) {
            game.reportInvalid(index, -step - 1);
        }
    }

    public void onFifth() {
        if (planState == 0) {
            int[][] board = game.getBoard();
            reachable = new int[board.length][board[0].length];
            display.render(reachable);
            GameController.markMatchingCells(board, reachable, new int[]{ 8 }, -1, 0, 0);
            planState = 1;
        } else if (planState == 1 && reachable[cursorY][cursorX] == 1) {
            game.applyAt(index, cursorX, cursorY);
            planState = 6;
            continueStep();
        } else if (planState == 1) {
            game.reportInvalid(index, -step - 1);
        }
    }

    public void onFourth() {
        if (planState == 0) {
            int[][] board = game.getBoard();
            reachable = new int[board.length][board[0].length];
            display.render(reachable);
            int[] candidates = new int[]{6, 4, 5};
            int[] filtered = new int[3];
            int filteredCount = 0;
            // keep only the cell types whose unit still has a positive first stat
            for (int i = 0; i < candidates.length; i++) {
                // getUnitByCell must return a unit for each of 6, 4 and 5, because its result is
                // used without a null check.
                if (game.getUnitByCell(candidates[i]).getStat(0) > 0) {
                    filtered[filteredCount++] = candidates[i];
                }
            }

            int[] validCandidates = new int[filteredCount];
            System.arraycopy(filtered, 0, validCandidates, 0, filteredCount);
            GameController.markMatchingCells(board, reachable, validCandidates, -1, 0, 0);
            planState = 1;
        } else if (planState == 1 && reachable[cursorY][cursorX] == 1) {
            game.selectUnit(index, game.getUnitByCell(game.getBoard()[cursorY][cursorX]).getIndex());
            planState = 6;
            continueStep();
        } else if (planState == 1) {
            game.reportInvalid(index, -step - 1);
        }
    }

    public void onTertiary() {
        if (planState == 0) {
            int[][] board = game.getBoard();
            reachable = new int[board.length][board[0].length];
            display.render(reachable);
            GameController.markMatchingCells(board, reachable, new int[]{ 6, 4, 5 }, -1, 0, 0);
            planState = 1;
        } else if (planState == 1 && reachable[cursorY][cursorX] == 1) {
            game.targetAt(index, cursorX, cursorY);
            planState = 6;
            continueStep();
        } else if (planState == 1) {
            game.reportInvalid(index, -step - 1);
        }
    }

    /**
     * Marks the cells of the current unit's cell type. Unlike the other handlers it does not call
     * continueStep, so the step stays finished until handleAction is next called.
     */
    public void onEighth() {
        if (planState == 0) {
            int[][] board = game.getBoard();
            reachable = new int[board.length][board[0].length];
            display.render(reachable);
            GameController.markMatchingCells(board, reachable, new int[]{ game.getUnit(game.getCurrentIndex()).getCellType() }, -1, 0, 0);
            planState = 1;
        } else if (planState == 1 && reachable[cursorY][cursorX] == 1) {
            game.targetAt(index, cursorX, cursorY);
            planState = 6;
        } else if (planState == 1) {
            game.reportInvalid(index, -step - 1);
        }
    }

    public void onPrimary() {
        if (planState == 0) {
            reachable = game.getActionTargets(index);
            display.render(reachable);
            planState = 1;
        } else if (planState == 1 && reachable[cursorY][cursorX] == 1) {
            game.applyAt(index, cursorX, cursorY);
            planState = 6;
            continueStep();
        } else if (planState == 1) {
            game.reportInvalid(index, -step - 1);
        }
    }

    public boolean isActive() {
        return false;
    }

    public void clearDisplay() {
        dirty = false;
        display.render(null);
    }

    public boolean isDirty() {
        return dirty;
    }

    public int getKind() {
        return state;
    }

    public void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /**
     * Grid of allowed cells from the latest phase 0, where 1 means selectable. It is null until a
     * handler first runs phase 0.
     */
    private int[][] reachable = null;

    private int cursorX;

    private int cursorY;

    private boolean dirty = false;

    /**
     * Plan phase: 0 is idle, 1 waits for a cursor choice, and 6 means finished and ready to
     * commit.
     */
    private int planState = 0;

    private int step = 0;
}
