/*
 * Runs a turn-based game on an 11×11 integer grid shared by four units: one ManualPlanner at a
 * random seat and three AutoPlanners. Each call to update first applies stat changes queued by
 * queueUpdate once their one-second deadline has passed. It then advances one step of the current
 * phase: a setup prompt, one setup event per unit, the round loop in runTurnStep, then end
 * reporting in finishTurn. Within a round, pendingAction is a sub-state that visits units one at a
 * time and repeats passes until all are finished, then applies one weighted world action and
 * checks end conditions. Cells hold unit markers and other codes, with cellCounts tracking what
 * remains on cells holding 8, and most scoring, damage and targeting goes through the
 * neighbourhood helper markMatchingCells.
 */
import java.util.Calendar;
import java.util.Date;

public class GameController {
  /**
   * Resolves to 1 because isDebug returns false; runSetupStep adds it to stat 0 of every unit when
   * setup completes.
   */
  private static final int initialStock = ((isDebug())?10:1);
  /**
   * Resolves to 3 because isDebug returns false; runSetupStep adds it to stat 1 of every unit.
   */
  private static final int initialReserve = ((isDebug())?30:3);
  /**
   * Static, so every instance shares the round limit, level and item threshold last set by
   * setDifficulty; an unrecognised difficulty leaves the previous values in place.
   */
  public static int maxRounds;
  private static int requiredLevel;
  private static int requiredFlags;
  /**
   * Indexed board[row][col]. Cells equal to a unit's marker belong to that unit; cells holding 8
   * carry a remaining count in cellCounts and become 9 when it runs out; clearCell writes 7;
   * flipEdgeCell swaps 1 and 2 in columns 1 and 2.
   */
  private int[][] board = {
    {-1,1,0,0,0,0,0,0,0,0,0},
    {-1,1,1,0,0,0,0,0,0,0,0},
    {-1,-1,1,0,0,0,0,0,0,0,0},
    {-1,-1,1,0,0,0,0,0,0,0,0},
    {-1,1,0,0,0,0,0,0,0,0,0},
    {-1,2,0,0,0,8,0,0,0,0,0},
    {-1,2,0,0,0,0,0,0,0,0,0}, 
    {-1,1,1,0,0,0,0,0,0,0,0},
    {-1,-1,1,0,0,0,0,0,0,0,0}, 
    {-1,1,0,0,0,0,0,0,0,0,0}, 
    {-1,1,0,0,0,0,0,0,0,0,0}};
    private int presetCodes[] = new int[]{3,0,4,0,5,0,6,0};
    /**
     * cursor is the unit index visited by the setup and turn loops; actionSeq numbers both
     * nextActionId and applyAction's showAction calls; scoreTotal and scoreCount collect slot
     * values per round.
     */
    private int eventCount = 0, cursor = 0, lastIndex = Integer.MAX_VALUE, actionSeq = 0, scoreTotal = 0, scoreCount = 0, phase = 0, placedCount = 0;
    /**
     * pendingAction doubles as the runTurnStep sub-state (2, 4, 0, 5, 1, 3) and, once phase is 3,
     * as the end code set by chooseAction or clearCell.
     */
    public int roundCount = 0, pendingAction = 0;
    /**
     * Parallel to board; only entries under cells holding 8 are read.
     */
    private int[][] cellCounts;
    public boolean hasFirstItem = false, hasSecondItem = false, hasThirdItem = false, isAlternate = false, stopRequested = false, skipRequested = false;
    private Unit[] units = null;
    private int actionTable[][] = null;
    private EventRule[] slots = null;
    private int pendingInit[] = null;
    private RandomSource random = null;
    private int lastAction = 0, lastTarget = 0;
    private GameScreen view;
    // queued stat changes {unit, stat, delta}, applied once eventDeadline has passed
    public int[][] pendingEvents = new int[10][];
    /**
     * Zero means nothing is queued; otherwise update applies pendingEvents at or after this time.
     */
    public long eventDeadline = 0;
    /**
     * finished is rebuilt at the start of each round; resetPhase is true only during the first
     * pass over the units in a round.
     */
    public boolean finished[], resetPhase, busy = false;
    public int lastRemoved;
    /**
     * Cursor that advanceCursor moves to the next 0 cell for the placeCode methods; setDifficulty
     * resets it to column 3, row 2.
     */
    public int cursorCol = 3, cursorRow = 2, playerIndex;

    public static final boolean isDebug() {
        return false;
    }

    /**
     * Only sets view and random; setDifficulty must run before update, because units, slots,
     * cellCounts and the tables stay null until then.
     */
    public GameController(GameScreen arg) {
        this.view = arg;
        this.random = new RandomSource();
    }

    public GameController(final int difficulty, GameScreen arg) {
        this.view = arg;
        this.setDifficulty(difficulty);
    }

    /**
     * Rebuilds all game state except board, which this method does not reset.
     */
    public void setDifficulty(int difficulty) {
        this.cursorCol = 3;
        this.cursorRow = 2;
        switch(difficulty){
            case 0:
                maxRounds = 7;
                requiredLevel = 6;
                requiredFlags = 0;
                break;
            case 1:
                maxRounds = 10;
                requiredLevel = 8;
                requiredFlags = 1;
                break;
            case 2:
                maxRounds = 15;
                requiredLevel = 10;
                requiredFlags = 3;
                break;
            default: break;
        }
        // Every cell holding 8 starts with a count of 4; all other entries stay 0.
        this.cellCounts = new int[this.board.length][this.board[0].length];
        for(int c0=0; c0<this.board.length; c0++) {
            for(int c1=0; c1<this.board[c0].length; c1++) {
                if (this.board[c0][c1] == 8) this.cellCounts[c0][c1] = 4;
            }
        }
        this.phase = 0;
        this.random = new RandomSource();
        this.slots = new EventRule[11];
        this.createSlot(0, false);
        this.createSlot(1, false);
        this.createSlot(2, false);
        this.createSlot(3, false);
        this.createSlot(4, false);
        this.createSlot(5, false);
        this.createSlot(6, false);
        this.createSlot(7, false);
        this.createSlot(8, false);
        this.createSlot(9, false);
        this.createSlot(10, false);
        // Action ids handed to every unit when setup completes; runSetupStep then sets this to
        // null, so it is used once.
        this.pendingInit = new int[]{0,1,2,3,4,5,6,7,8,9,10,102};
        // Rows are {id, weight, value}, and each row's index equals its id, which performAction
        // relies on when it clears the weight of entry[0]. Weights start at 0 and grow through
        // addActionWeight.
        this.actionTable = new int[][]{{0,0,-50},{1,0,-100},{2,0,0},{3,0,-100},{4,0,-50},{5,0,50},{6,0,100},{7,0,100},{8,0,100}};
        this.units = new Unit[4];
        // The human seat is random; every other seat gets an AutoPlanner numbered 0, 1, 2 in seat
        // order.
        this.playerIndex = nextInt(this.units.length);
        int npc = 0;
        for(int c0=0; c0<this.units.length; c0++) {
            if (c0 == playerIndex) {
                this.units[c0] = new ManualPlanner(c0, this, this.view);
            } else {
                final int aiKind;
                if (difficulty != 2) {
                    aiKind = 0;
                } else {
                    // On difficulty 2 only the first computer unit gets a random kind from 0 to 3;
                    // the rest use kind 0.
                    aiKind = ((npc == 0) ? nextInt(4) : 0);
                }
                this.units[c0] = new AutoPlanner(c0, npc++, this, aiKind);
            }
        }
    }

    public int getRequiredLevel() {
        return requiredLevel;
    }

    public int[][] getActionTable() {
        return actionTable;
    }

    /**
     * Each call applies due queued stat changes first, then advances exactly one step, since the
     * phase checks are exclusive.
     */
    public void update() {
        if (this.eventDeadline != 0 && System.currentTimeMillis() >= this.eventDeadline) {
            System.out.println("upd inv time");
            for(int c0=0; c0<this.pendingEvents.length; c0++) {
                // queueUpdate fills the first free slot, so queued entries are contiguous and the
                // first null ends the batch.
                if (this.pendingEvents[c0] == null) break;
                System.out.println("upd inv");
                this.units[this.pendingEvents[c0][0]].adjustStat(
                this.pendingEvents[c0][1],
                this.pendingEvents[c0][2]);
                this.pendingEvents[c0] = null;
            }
            this.eventDeadline = 0;
        }
        if (this.phase == 0) {
            this.view.queueChoice(144);
            this.phase = 1;
        } else
        if (this.phase == 1) {
            this.runSetupStep();
        } else
        if (this.phase == 2) {
            this.runTurnStep();
        } else
        if (this.phase == 3) {
            this.finishTurn();
        }
    }

    /**
     * Runs on every update while phase is 3 and queues the end screens each time. The low byte of
     * pendingAction is the end code. For 168 and 169, the scores of units whose stat 2 is still
     * positive are recorded, then bit 0x40000000 is set. That bit leaves the low byte, and so
     * these comparisons, unchanged.
     */
    public void finishTurn() {
        if (this.remainingRounds() == 0) {
            this.view.queueChoice(164);
        }
        this.view.queueChoice(this.pendingAction & 0xff);
        this.view.queueChoice(165);
        this.view.queueChoice(167);
        if (((this.pendingAction & 0xff) == 168 || (this.pendingAction & 0xff) == 169)
          && !GameScreen.drawSelectionList(this.pendingAction, 0x40000000)) {
            for(int c0=0; c0<this.units.length; c0++) {
                if(this.units[c0].getStat(2) <= 0) continue;
                final int curr = this.units[c0].getScore();
                this.recordScore(this.units[c0].getMarker(), curr, System.currentTimeMillis());
            }
            this.pendingAction |= 0x40000000;
        }
    }

    /**
     * Sends setup event 5 to one unit per call. On the call after the last unit it switches to
     * phase 2, sub-state 2, and gives every unit its starting stock, its reserve and the
     * pendingInit actions. Example: with four units, calls one to four handle units 0 to 3 and the
     * fifth starts play.
     */
    public void runSetupStep() {
        if (this.cursor < this.units.length) {
            this.units[this.cursor++].handleEvent(5);
        } else
        if (this.cursor > this.units.length - 1) {
            this.cursor = 0;
            this.phase = 2;
            this.pendingAction = 2;
            for(int c0=0; c0<this.units.length; c0++) {
                this.units[c0].adjustStat(0, initialStock);
                this.units[c0].adjustStat(1, initialReserve);
                for(int c2=0; c2<this.pendingInit.length; c2++) this.units[c0].addAction(this.pendingInit[c2]);
            }
            this.pendingInit = null;
            this.view.queueChoice(160);
        }
    }

    /**
     * Advances one sub-state per call. 2 starts a round and increments roundCount; 4 rewinds the
     * cursor; 0 visits one unit. 5 checks whether all units are finished and either starts another
     * pass (4) or moves on (1). 1 runs the world action, and 3 either starts the next round or
     * enters phase 3 with an end code.
     */
    public void runTurnStep() {
        if (this.pendingAction == 2) {
            this.resetPhase = true;
            this.busy = true;
            this.finished = new boolean[units.length];
            this.scoreTotal = 0;
            this.scoreCount = 0;
            this.pendingAction = 4;
            this.roundCount = this.roundCount + 1;
        }else
        if (this.pendingAction == 4) {
            this.pendingAction = 0;
            this.cursor = 0;
        }else
        if (this.pendingAction == 0) {
            this.busy = false;
            this.lastIndex = this.cursor;
            if (this.resetPhase) {
                // First pass of a round: each visited unit gains 1 in stat 0 before events 0 and
                // 1. Later passes send event 6 only to units not yet finished.
                this.units[this.cursor].adjustStat(0, 1);
                this.units[this.cursor].handleEvent(0);
                this.units[this.cursor].handleEvent(1);
            } else
            if (!this.finished[this.cursor]) {
                this.units[this.cursor].handleEvent(6);
            }
            this.cursor = this.cursor + 1;
            if (this.cursor > this.units.length - 1) {
                this.pendingAction = 5;
            }
            // The pendingAction test must come first: after the last unit, cursor equals
            // units.length and indexing units would throw. Only one following unit with stat 2
            // below 1 is skipped per call; a second such unit in a row is still visited on the
            // next call.
            if ((this.pendingAction != 5) && (this.units[this.cursor].getStat(2) < 1)) {
                this.cursor = this.cursor + 1;
                if (this.cursor > this.units.length - 1) {
                    this.pendingAction = 5;
                }
            }
        }else
        if (this.pendingAction == 5) {
            System.out.println("skip");
            boolean fini = true;
            for (int k = 0; k < this.finished.length; k++) {
                if (!this.finished[k]) {
                    // A unit counts as finished once it has at least 3 actions or its stat 0 or
                    // stat 2 is at or below zero; the flag stays set for the rest of the round.
                    this.finished[k] = this.units[k].getActionCount() >= 3
                    || this.units[k].getStat(0) <= 0
                    || this.units[k].getStat(2) <= 0;
                }
                fini &= this.finished[k];
            }
            this.resetPhase = false;
            this.pendingAction = fini ? 1 : 4;
        }else
        if (this.pendingAction == 1) {
            // Counts cells near the player's markers that hold 1 or 8; when there are none, choice
            // 149 is queued before the world action.
            if (countCells(computeTargetMask(this.playerIndex), 1) < 1) {
                this.view.queueChoice(149);
            }
            // The chosen row is a live actionTable entry, and performAction resets its weight to
            // 0.
            final int[] pick = selectBestAction();
            if (pick != null) {
                this.performAction(pick);
            }
            this.pendingAction = 3;
        } else
        if (this.pendingAction == 3) {
            final int action;
            // 0 means no end condition applies: every cell holding 8 regains 2 and a new round
            // starts.
            if ((action = this.chooseAction()) == 0) {
                for(int c0=0; c0<this.board.length; c0++) {
                    for(int c1=0; c1<this.board[c0].length; c1++) {
                        if(this.board[c0][c1] == 8) this.cellCounts[c0][c1] += 2;
                    }
                }
                this.pendingAction = 2;
                this.view.queueChoice(162);
            } else {
                this.pendingAction = action;
                this.phase = 3;
            }
        }
    }

    /**
     * Number of item flags set, 0 to 3; pickActionFrom and chooseAction both use it.
     */
    public int countItems() {
        int cnt = 0;
        if (this.hasFirstItem) cnt++;
        if (this.hasSecondItem) cnt++;
        if (this.hasThirdItem) cnt++;
        return cnt;
    }

    /**
     * Later checks overwrite earlier ones, so precedence from lowest to highest is: 173 (round
     * limit); 168, 175 or 169 (a unit reached requiredLevel with enough items); 170 (no cell holds
     * 1); 171 (player's stat 2 is 0); 172 (no other unit has stat 2 above 0). Example: at the
     * round limit with the player's stat 2 at 0, the result is 171.
     */
    public int chooseAction() {
        int result = 0;
        if (this.roundCount >= maxRounds) {
            result = 173;
        }
        int best = this.findBestUnit(requiredLevel);
        // findBestUnit may have lowered its threshold to find anyone, so the stat is checked again
        // against requiredLevel.
        if (this.units[best].getStat(2) >= requiredLevel && this.countItems() >= requiredFlags) {
            if (best == this.playerIndex) {
                // The player wins with 168 only when the summed score of all units is positive;
                // otherwise the code is 175.
                result = this.totalScore() > 0 ? 168 : 175;
            } else {
                result = 169;
            }
        }
        final int[][] world = this.board;
        final int[][] mask = null;
        final int[] targets = new int[]{1};
        final int value = -1;
        // A negative style scans the whole board, so this counts every cell holding 1.
        if (markMatchingCells(world, mask, targets, value, 0, 0) < 1) {
            result = 170;
        }
        if (this.units[this.playerIndex].getStat(2) == 0) {
            result = 171;
        }
        boolean flag = true;
        for (int k = 0; k < this.units.length; k++) {
            if (k != this.playerIndex && this.units[k].getStat(2) > 0) {
                flag = false;
                break;
            }
        }
        if (flag) {
            result = 172;
        }
        return result;
    }

    /**
     * Among units whose stat 2 is at least minStock, returns the index with the highest score, the
     * earliest index winning ties; when none qualify it retries with minStock one lower. Example:
     * stat 2 values {3,5,5,1} with minStock 8 recurse down to 5, then units 1 and 2 are compared
     * by score.
     */
    private int findBestUnit(int minStock) {
        final int[] candidates = new int[this.units.length];
        int bestScore = Integer.MIN_VALUE;
        int result = 0;
        int count = 0;
        for (int k = 0; k < this.units.length; k++) {
            if (this.units[k].getStat(2) >= minStock) {
                candidates[count++] = k;
            }
        }
        if (count > 0) {
            for (int k = 0; k < count; k++) {
                if (this.units[candidates[k]].getScore() > bestScore) {
                    bestScore = this.units[candidates[k]].getScore();
                    result = candidates[k];
                }
            }
            return result;
        }
        result = this.findBestUnit(minStock - 1);
        return result;
    }

    /**
     * Takes the first cell in row-major order holding the unit's marker and animates toward its
     * first empty (0) neighbour, checking left, right, up, down, up-right, then up-left. With no
     * empty neighbour the offsets stay zero and the unit's own cell is used. foundEmpty is set as
     * soon as the marker is found, so the later call runs only when no cell holds the marker, and
     * then at cell (0, 0).
     */
    public void workUnit(int unitIndex) {
        boolean foundEmpty = false;
        int fallbackY = 0, fallbackX = 0;
        System.out.println("work: " + unitIndex + " " + this.units[unitIndex].getMarker());
        arLoop:
        for(int c0=0; c0<this.board.length; c0++) {
            for(int c1=0; c1<this.board[0].length; c1++) {
                if (this.board[c0][c1] == this.units[unitIndex].getMarker()) {
                    fallbackX = c1;
                    fallbackY = c0;
                    int targetX = 0;
                    int targetY = 0;
                    if (c1 > 0 && this.board[c0][c1-1] == 0) {
                        targetX = -1;
                    } else {
                    if (c1 < this.board[0].length-1 && this.board[c0][c1+1] == 0) {
                        targetX = 1;
                    } else {
                    if (c0 > 0 && this.board[c0-1][c1] == 0) {
                        targetY = -1;
                    } else {
                    if (c0 < this.board.length-1 && this.board[c0+1][c1] == 0) {
                        targetY = 1;
                    } else {
                    if (c1 < this.board[0].length-1 && c0 > 0 && this.board[c0-1][c1+1] == 0) {
                        targetX = 1;
                        targetY = -1;
                    } else {
                    if (c1 > 0                          && c0 > 0 && this.board[c0-1][c1-1] == 0) {
                        targetX = -1;
                        targetY = -1;
                    }}}}}}
                    this.view.animateCell(this.nextActionId(unitIndex), c1+targetX, c0+targetY, false, this.board[c0][c1], 0, 1);
                    foundEmpty = true;
                    break arLoop;
                }
            }
        }
        if (!foundEmpty && this.board[fallbackY][fallbackX] < 65536) {
            this.view.animateCell(this.nextActionId(unitIndex), fallbackX, fallbackY, false, this.board[fallbackY][fallbackX], 0, 1);
        }
        // Stat 1 gains 3 when isAlternate is set, otherwise 2; lastAction records the gain for
        // applyAction.
        this.lastAction = (this.isAlternate)?3:2;
        this.queueUpdate(unitIndex, 1, (this.isAlternate)?3:2);
    }

    /**
     * Same cell search as workUnit, but with animation style 2 and a fixed gain of 4 in stat 1.
     */
    public void workUnitFallback(int unitIndex) {
        boolean foundEmpty = false;
        int fallbackY = 0, fallbackX = 0;
        System.out.println("work: " + unitIndex + " " + this.units[unitIndex].getMarker());
        arLoop:
        for(int c0=0; c0<this.board.length; c0++) {
            for(int c1=0; c1<this.board[0].length; c1++) {
                if (this.board[c0][c1] == this.units[unitIndex].getMarker()) {
                    fallbackX = c1;
                    fallbackY = c0;
                    int targetX = 0;
                    int targetY = 0;
                    if (c1 > 0 && this.board[c0][c1-1] == 0) {
                        targetX = -1;
                    } else {
                    if (c1 < this.board[0].length-1 && this.board[c0][c1+1] == 0) {
                        targetX = 1;
                    } else {
                    if (c0 > 0 && this.board[c0-1][c1] == 0) {
                        targetY = -1;
                    } else {
                    if (c0 < this.board.length-1 && this.board[c0+1][c1] == 0) {
                        targetY = 1;
                    } else {
                    if (c1 < this.board[0].length-1 && c0 > 0 && this.board[c0-1][c1+1] == 0) {
                        targetX = 1;
                        targetY = -1;
                    } else {
                    if (c1 > 0                          && c0 > 0 && this.board[c0-1][c1-1] == 0) {
                        targetX = -1;
                        targetY = -1;
                    }}}}}}
                    this.view.animateCell(this.nextActionId(unitIndex), c1+targetX, c0+targetY, false, this.board[c0][c1], 0, 2);
                    foundEmpty = true;
                    break arLoop;
                }
            }
        }
        if (!foundEmpty && this.board[fallbackY][fallbackX] < 65536) {
            this.view.animateCell(this.nextActionId(unitIndex), fallbackX, fallbackY, false, this.board[fallbackY][fallbackX], 0, 2);
        }
        this.queueUpdate(unitIndex, 1, 4);
        this.lastAction = 4;
    }

    /**
     * entry is an actionTable row, and a weight above 2 selects the stronger variant of each
     * action with its own choice code. For id 5 the weight picks among three outcomes: 2 or less
     * boosts every cell holding 8, exactly 3 flips one 2 cell back to 1, and more flips three. Ids
     * 6, 7 and 8 grant an item and place its code cell. The weight is reset last, so the row
     * starts again from 0.
     */
    public void performAction(int entry[]) {
        final boolean ret2 = entry[1] > 2;
        switch(entry[0]) {
            case 4:
                this.view.queueChoice(ret2 ? 5 : 0);
                this.repeatSweep(ret2);
                break;
            case 0:
                this.view.queueChoice(ret2 ? 8 : 3);
                this.applyUnitDamage(ret2);
                break;
            case 2:
                this.view.queueChoice(ret2 ? 9 : 4);
                this.chargeUnits(ret2);
                break;
            case 1:
                this.view.queueChoice(ret2 ? 6 : 1);
                this.igniteTargets(ret2);
                break;
            case 3:
                this.view.queueChoice(ret2 ? 7 : 2);
                this.decayCells(ret2);
                break;
            case 5:
                if (!ret2) {
                    this.view.queueChoice(11);
                    this.boostCells(true);
                    break;
                } else
                if (entry[1] == 3) {
                    this.view.queueChoice(10);
                    this.flipEdgeCell(false);
                    break;
                } else {
                    this.view.queueChoice(13);
                    for(int c1=0; c1<3; c1++) this.flipEdgeCell(false);
                    break;
                }
            case 6:
                this.view.queueChoice(17);
                this.placeCode13();
                this.hasSecondItem = true;
                break;
            case 7:
                this.view.queueChoice(18);
                this.hasThirdItem = true;
                this.placeCode12();
                break;
            case 8:
                this.view.queueChoice(16);
                this.hasFirstItem = true;
                this.placeCode11();
                break;
        }
        this.actionTable[entry[0]][1] = 0;
    }

    /**
     * With eAll, every cell holding 8 gains 2; otherwise a single randomly chosen one does. store
     * keeps up to 64 positions as {col, row}. With no cell holding 8, nothing changes.
     */
    public void boostCells(boolean eAll) {
        int[][] store = null;
        int storeIndex = 0;
        if (!eAll) store = new int[64][2];
        for(int c1 = 0; c1 < this.board.length; c1++) {
            for(int c2 = 0; c2 < this.board[c1].length; c2++) {
                if (this.board[c1][c2] == 8) {
                    if (eAll) {
                        this.cellCounts[c1][c2] += 2;
                    } else {
                        store[storeIndex++] = new int[]{c2, c1};
                    }
                }
            }
        }
        if (!eAll && storeIndex > 0) {
            final int[] v_m = store[this.nextInt(storeIndex)];
            this.cellCounts[v_m[1]][v_m[0]] += 2;
        }
    }

    /**
     * For each cell holding 3, 4, 5 or 6, its owning unit is charged 1 when no cell within radius
     * 1 holds 8 (or, when nAll is false, 8 or 1). The first item lowers each charge by 1, not
     * below 0. A unit that cannot pay has stat 0 drained to 0, and under nAll also gets event 3
     * and status 101. Example: two such isolated cells, the first item held, stat 0 of 3: a change
     * of -1 is queued.
     */
    public void chargeUnits(boolean nAll) {
        final int[] counts = new int[4];
        for(int seed1 = 0; seed1 < this.board.length; seed1++) {
            for(int seed2 = 0; seed2 < this.board[seed1].length; seed2++) {
                if (this.board[seed1][seed2] == 4 || this.board[seed1][seed2] == 6 || this.board[seed1][seed2] == 5 || this.board[seed1][seed2] == 3) {
                    final int crow_func4 = markMatchingCells(this.board, null, nAll ? new int[]{8} : new int[]{8, 1}, 1, seed2, seed1);
                    final int unitIndex = this.findUnitByValue(this.board[seed1][seed2]).getIndex();
                    if (crow_func4 == 0) {
                        counts[unitIndex] += 1;
                    }
                }
            }
        }
        for(int c1=0; c1<counts.length; c1++) {
            final Unit carr = this.units[c1];
            final int activePull = this.hasFirstItem ? ((counts[c1]-1) < 0 ? 0 : counts[c1]-1) : counts[c1];
            if (carr.getStat(0)-activePull < 0) {
                if (nAll) {
                    carr.handleEvent(3);
                    if(!carr.isComputer()) this.view.queueChoice(35);
                    carr.setStatus(101);
                } else {
                    if (!carr.isComputer()) this.view.queueChoice(33);
                }
                this.queueUpdate(carr.getIndex(), 0, -carr.getStat(0));
            } else {
                this.queueUpdate(carr.getIndex(), 0, -activePull);
            }
        }
    }

    /**
     * For every cell holding 8, counts the unit's marker cells within radius 1, so a marker cell
     * next to two such cells counts twice. The second item lowers each positive count by 1. Stat 1
     * then drops by the count, or to 0 when short, and under nAll the unit also gets event 3 and
     * status 101.
     */
    public void applyUnitDamage(boolean nAll) {
        final int[] counts = new int[4];
        for(int c1 = 0; c1 < this.units.length; c1++) {
            for(int f1 = 0; f1 < this.board.length; f1++) {
                for(int f2 = 0; f2 < this.board[f1].length; f2++) {
                    if (this.board[f1][f2] == 8) {
                        counts[c1] += markMatchingCells(this.board, null, new int[]{this.units[c1].getMarker()}, 1, f2, f1);
                    }
                }
            }
            if (this.hasSecondItem && counts[c1] > 0) {
                counts[c1] = counts[c1] - 1;
            }
        }
        for(int c1=0; c1<counts.length; c1++) {
            final Unit carr = this.units[c1];
            final int damage = counts[c1];
            if (carr.getStat(1)-damage < 0) {
                if (nAll) {
                    if (!carr.isComputer()) this.view.queueChoice(34);
                    carr.handleEvent(3);
                    carr.setStatus(101);
                } else {
                    if (!carr.isComputer()) this.view.queueChoice(32);
                }
                this.queueUpdate(c1, 1, -carr.getStat(1));
            } else {
                this.queueUpdate(c1, 1, -damage);
            }
        }
    }

    /**
     * With aAll every cell holding 8 loses 1; otherwise only the cell picked by findBestCell does.
     * A count falling below 1 turns the cell into 9. With no cell holding 8, findBestCell returns
     * (0, 0), which fails the 8 test, so nothing changes.
     */
    public void decayCells(boolean aAll) {
        if (aAll) {
            for(int b1 = 0; b1 < this.board.length; b1++) {
                for(int b2 = 0; b2 < this.board[b1].length; b2++) {
                    if (this.board[b1][b2] == 8) {
                        this.cellCounts[b1][b2] = this.cellCounts[b1][b2] - 1;
                        if (this.cellCounts[b1][b2] < 1) {
                            this.board[b1][b2] = 9;
                            this.view.showCell(-1, b2, b1, false, 9, 0);
                        }
                    }
                }
            }
        } else {
            final int[] v_m = this.findBestCell();
            if (this.board[v_m[1]][v_m[0]] == 8) {
                this.cellCounts[v_m[1]][v_m[0]] = this.cellCounts[v_m[1]][v_m[0]] - 1;
                if (this.cellCounts[v_m[1]][v_m[0]] < 1) {
                    this.board[v_m[1]][v_m[0]] = 9;
                    this.view.showCell(-1, v_m[0], v_m[1], false, 9, 0);
                }
            }
        }
    }

    /**
     * Marks into board2 the cells holding 3, 4, 5 or 6 within radius 1 of any cell holding 8. It
     * lists each marked cell under its owning unit as row, col pairs in row-major order, then
     * clears the first listed cell of the lowest-ranked qualifying unit, or two units with dAll.
     * counter can count a cell once per nearby 8 cell, so each houses row is at least as long as
     * needed.
     */
    public void igniteTargets(boolean dAll) {
        int counter = 0;
        final int[][] board2 = new int[this.board.length][this.board[0].length];
        for(int d2=0; d2<this.board.length; d2++) {
            for(int d3=0; d3<this.board[d2].length; d3++) {
                if (this.board[d2][d3] == 8) {
                    counter += markMatchingCells(this.board, board2, new int[]{3,4,6,5}, 1, d3, d2);
                }
            }
        }
        final int[][] houses = new int[4][counter<<1];
        final int[] counts = new int[4];
        for(int d2=0; d2<board2.length; d2++) {
            for(int d3=0; d3<board2[d2].length; d3++) {
                if (board2[d2][d3] == 1) {
                    final Unit units_m = this.findUnitByValue(this.board[d2][d3]);
                    final int unitIndex = units_m.getIndex();
                    final int bit1 = counts[unitIndex]++;
                    final int bit2 = counts[unitIndex]++;
                    houses[unitIndex][bit1] = d2;
                    houses[unitIndex][bit2] = d3;
                }
            }
        }
        final int[][] autos = null;
        final int[][] units = new int[this.units.length][2];
        for(int c1=0; c1<this.units.length; c1++) {
            units[c1] = new int[]{c1, this.units[c1].getRank()};
        }
        // Sorts by rank descending, ties keeping seat order, so the last row holds the lowest
        // rank.
        sortRows(units, 1, 1, units.length);
        final int[] secondUnit_m = new int[dAll ? 2 : 1];
        int count1_func5 = 0;
        // Walks from the lowest rank upward. Only units with at least one marked cell qualify.
        for( int c1 = units.length - 1; c1 >= 0; c1--) {
            if (secondUnit_m.length > count1_func5) {
                if (counts[units[c1][0]] > 0) {
                    secondUnit_m[count1_func5++] = units[c1][0];
                }
            } else {
                break;
            }
        }
        // Nothing is cleared unless enough qualifying units were found.
        if (count1_func5 == secondUnit_m.length) {
            // With the third item one chosen unit, picked at random, is spared; -1 never equals
            // c2, so otherwise every chosen unit loses a cell. Example: dAll with the item and a
            // draw of 1 clears only the first chosen unit's cell.
            final int prompt = this.hasThirdItem ? this.nextInt(secondUnit_m.length) : -1;
            for(int c2 = 0; c2 < secondUnit_m.length; c2++) {
                final int f2 = houses[secondUnit_m[c2]][0];
                final int f3 = houses[secondUnit_m[c2]][1];
                if (prompt != c2) {
                    System.out.println(String.valueOf(f3) + ", " + f2 + "(" + secondUnit_m[c2] + ")");
                    this.clearCell(secondUnit_m[c2], f3, f2, true);
                }
            }
        } else {
            System.out.println("no arson targets");
        }
    }

    /**
     * Flips one cell holding 1 to 2, or three cells when cAll is set.
     */
    public void repeatSweep(boolean cAll) {
        this.flipEdgeCell(true);
        if (cAll) {
            for (int i = 0; i < 2; i++) {
                this.flipEdgeCell(true);
            }
        }
    }

    /**
     * Counts plate cells in columns 1 and 2 in rows above board.length/2 against the rest. It then
     * starts at the middle row, walks toward the half with more (down on a tie) and flips the
     * first plate cell it meets. Example on the starting board with plate 1: 6 above and 5 below,
     * so it walks up from row 5 and flips row 4, column 1 to 2. If it reaches an edge first,
     * nothing changes.
     */
    private void flipEdgeCell(boolean cLarge) {
        int n2 = 0, n3 = 0;
        final int plate = (cLarge) ? 1 : 2;
        for(int c1=0; c1<this.board.length; c1++) {
            for(int c3=1; c3<3; c3++) {
                if (this.board[c1][c3] == plate) {
                    if (c1 < this.board.length/2) {
                        n2++;
                    } else {
                        n3++;
                    }
                }
            }
        }
        boolean dir = false;
        for(int c1=this.board.length/2; (c1>=0 && c1<this.board.length) && dir == false; c1 += (n2>n3) ? -1 : 1) {
            for(int c3=1; c3<3 && !dir; c3++) {
                if (this.board[c1][c3] == plate) {
                    this.board[c1    ][c3] = (cLarge) ? 2 : 1;
                    this.view.refreshCell(c3, c1, this.board[c1][c3]);
                    dir = true;
                    break;
                }
            }
        }
    }

    /**
     * Reports one action outcome and then resets lastAction and lastTarget, so they describe only
     * the latest hit, work or removal. Ids 0 to 10 add their slot value to the round score.
     * Computers report through showAction; the human gets a packed choice: 0x30 in the low byte,
     * the id in bits 8 to 15, and lastTarget (or lastAction if there is no target) from bit 16.
     * Example: id 2 with lastTarget 3 gives 0x30230. Id 11 only resets.
     */
    public void applyAction(int unitIDScored, int actionIndex) {
        final Unit carr = this.units[unitIDScored];
        if (actionIndex < 11 && actionIndex >= 0) {
            final EventRule fRule = this.getSlot(actionIndex);
            this.scoreTotal += fRule.getValue();
            this.scoreCount++;
            if(carr.isComputer()) {
                this.view.showAction(this.actionSeq++, (this.lastTarget<<8)|actionIndex, unitIDScored);
            } else {
                this.view.queueChoice(0x30 | (actionIndex << 8) | ((this.lastTarget > 0) ? (this.lastTarget<<16) : (this.lastAction<<16)));
                System.out.println("ACTION_FEEDBACK: " + actionIndex + ", " + this.lastTarget + ", " + this.lastAction);
            }
        }else
        if(actionIndex < 0 || actionIndex > 11) {
            this.view.showAction(this.actionSeq++, actionIndex, unitIDScored);
        }
        this.lastAction = 0;
        this.lastTarget = 0;
    }

    /**
     * Returns a 0/1 mask of cells the unit may move to. During setup (phase 1) with stat 2 at 0,
     * it marks cells holding 0 or 7 around each cell holding 8, widening to radius 2 when radius 1
     * has none. Otherwise it marks cells holding 0, 7 or 9 within radius 1 of the unit's marker
     * cells, narrowed to 7 when selectIndex equals the marker and stat 1 is exactly 2 outside
     * setup.
     */
    public int[][] computeMoveMask(int unitIDSelected, int selectIndex) {
        final int[][] output = new int[this.board.length][this.board[0].length];
        final Unit carr = this.units[unitIDSelected];
        final int[] targetAll = new int[]{0,7,9};
        int[] targetLimited = targetAll;
        if (selectIndex == carr.getMarker() && carr.getStat(1) == 2 && this.phase != 1) targetLimited = new int[]{7};
        for(int c2=0; c2<this.board.length; c2++) {
            for(int c3=0; c3<this.board.length; c3++) {
                if (this.phase == 1 && carr.getStat(2) == 0) {
                    if(this.board[c2][c3] == 8) {
                        if (markMatchingCells(this.board, output, new int[]{0,7}, 1, c3, c2) < 1) {
                            markMatchingCells(this.board, output, new int[]{0,7}, 2, c3, c2);
                        }
                    }
                } else {
                if (carr.getStat(2) > 0 && this.board[c2][c3] == carr.getMarker()) {
                    markMatchingCells(this.board, output, targetLimited, 1, c3, c2);
                }}
            }
        }
        return output;
    }

    /**
     * Marks cells holding 1 or 8 within radius 1 of any of the unit's marker cells; the column
     * loop uses board.length, matching the square board.
     */
    public int[][] computeTargetMask(int unitIDSelected) {
        final Unit sUnit = this.units[unitIDSelected];
        final int[][] first = new int[this.board.length][this.board[0].length];
        for(int c2=0; c2<this.board.length; c2++) {
            for(int c3=0; c3<this.board.length; c3++) {
                if (this.board[c2][c3] == sUnit.getMarker()) {
                    markMatchingCells(this.board, first, new int[]{1,8}, 1, c3, c2);
                }
            }
        }
        return first;
    }

    /**
     * Total remaining count over cells holding 8; a result of 0 makes selectBestAction zero the
     * weights of actions 0, 2 and 3.
     */
    public int sumCellCounts() {
        int result = 0;
        for(int y1=0; y1<this.board.length; y1++) {
            for(int y2=0; y2<this.board.length; y2++) {
                if(this.board[y1][y2] == 8) result += this.cellCounts[y1][y2];
            }
        }
        return result;
    }

    /**
     * For each cell holding 8, records how many units have a marker within radius 1 and how many
     * such marker cells there are. It returns {col, row} of the cell with the fewest units, ties
     * going to fewer marker cells and then to the earlier cell. Room for 64 candidates; with none
     * the result is (0, 0).
     */
    public int[] findBestCell() {
        final int[][] rank = new int[64][4];
        int premarker = 0;
        for(int e1=0; e1<this.board.length; e1++) {
            for(int e2=0; e2<this.board.length; e2++) {
                if (this.board[e1][e2] == 8) {
                    int f1 = 0, f2 = 0;
                    for(int e3=0; e3<this.units.length; e3++) {
                        final int crow_func4 = markMatchingCells(this.board, null, new int[]{this.units[e3].getMarker()}, 1, e2, e1);
                        if (crow_func4 > 0) {
                            f1++; //number of units
                            f2 += crow_func4; //total units in closest cells
                        }
                    }
                    rank[premarker][0] = f1;
                    rank[premarker][1] = f2;
                    rank[premarker][2] = e2;
                    rank[premarker][3] = e1;
                    premarker++;
                }
            }
        }
        int minLastUnits = 100;
        int result = 0;
        for(int e1=0; e1<premarker; e1++) {
            if (rank[e1][0] < minLastUnits || rank[e1][0] == minLastUnits && rank[result][1] > rank[e1][1]) {
                minLastUnits = rank[e1][0];
                result = e1;
            }
        }
        return new int[]{rank[result][2], rank[result][3]};
    }

    // Marks in out every cell near (col, row) holding one of values and returns how many; a negative style scans the whole board.
    public static int markMatchingCells(int[][] base, int[][] out, int[] values, int style, int col, int row) {
        // A new array replaces out when out is null or when both its dimensions differ; the count
        // is returned either way, so callers that only need the count pass null.
        if (out == null || (out.length != base.length) && (out[0].length != base[0].length)) {
            out = new int[base.length][base[0].length];
        }
        int cnt_3 = 0;
        int n3 = 0;
        if (style < 0) {
            for(int m1=0; m1<base.length; m1++) {
                for(int m2=0; m2<base[m1].length; m2++) {
                    for(int m3=0; m3<values.length; m3++) {
                        if (base[m1][m2] == values[m3]) {
                            out[m1][m2] = 1;
                            cnt_3++;
                        }
                    }
                }
            }
            return cnt_3;
        }
        // A non-negative style walks rows row-style to row+style with an offset span that depends
        // on column parity, clipped at the bottom and right. Example, style 1 at column 3, row 5:
        // row 4 spans columns 2 to 4, row 5 columns 2 to 4, row 6 only column 3. At even column 4
        // the spans are column 4 above, then 3 to 5 on the row and 3 to 5 below.
        for (int m1 = (row - style < 0) ? 0 : row - style; m1 < row + style + 1 && m1 < base.length; m1++) {
            n3 = 0;
            if (m1 < row + style && m1 > row - style) n3 += style;
            if (m1 < row - style/2 && col % 2 != 0)   n3 += 1;
            int n2 = (col - n3 < 1) ? ((col % 2 == 0) ? 2 : 1) : n3;
            if (col % 2 == 0 && m1 >= row + style) n2++;
            for (int m2 = col - n2; m2 < col + n2 + 1 && m2 < base[m1].length; m2++) {
                for(int m3=0; m3<values.length; m3++) {
                    if (base[m1][m2] == values[m3]) {
                        out[m1][m2] = 1;
                        cnt_3++;
                    }
                }
            }
        }
        return cnt_3;
    }

    /**
     * Counts cells equal to value; the inner loop uses base.length as the width, so it expects a
     * square grid.
     */
    public static int countCells(int[][] base, int value) {
        int result = 0;
        for (int a1 = 0; a1 < base.length; a1++) {
            for (int a2 = 0; a2 < base.length; a2++) {
                if (base[a1][a2] == value) result++;
            }
        }
        return result;
    }

    /**
     * Insertion sort of the first baseLength rows, descending by colX and then colY; rows move as
     * array references and equal rows keep their order.
     */
    public static void sortRows(int[][] base, int colX, int colY, int baseLength) {
        int[] v;
        for (int b1 = 0; b1 < baseLength; b1++) {
            for (int b2 = b1; b2 > 0; b2--) {
                if ((base[b2][colX] > base[b2-1][colX])
                 || (base[b2][colX] == base[b2-1][colX] && base[b2][colY] > base[b2-1][colY])) {
                    v = base[b2];
                    base[b2] = base[b2-1];
                    base[b2-1] = v;
                }
            }
        }
    }

    public static boolean contains(int[] src, int find) {
        return (indexOf(src, find) > -1);
    }

    /**
     * Returns the first index holding find, or -1; contains builds on this.
     */
    public static int indexOf(int[] src, int find) {
        for(int d=0; d<src.length; d++) {
            if (src[d] == find) return d;
        }
        return -1;
    }

    /**
     * Returns null only for ids above slots.length.
     */
    public EventRule getSlot(int slotID) {
        if(slotID > slots.length) return null;
        return slots[slotID];
    }

    public EventRule[] getSlots() {
        return this.slots;
    }

    /**
     * Writes the marker and raises stat 2 at once rather than through the queue. For the human
     * unit, choice 148 is queued when the stat including queued changes is exactly 4.
     */
    public void placeUnit(int unitIDScored, final int targetX, final int targetY) {
        final Unit worker = this.units[unitIDScored];
        this.board[targetY][targetX] = worker.getMarker();
        this.view.showCell(this.nextActionId(unitIDScored), targetX, targetY, false, this.board[targetY][targetX], 0);
        this.placedCount++;
        worker.adjustStat(2, 1);
        if (!worker.isComputer()
        && this.getPendingValue(worker.getIndex(), 2)==4) this.view.queueChoice(148);
        else if(worker.isComputer()
        || worker.getStat(2) <= 5) worker.getStat(2);
    }

    /**
     * New cells holding 8 start with a count of units.length - 1, which is 3 with four units,
     * against 4 for the starting cells.
     */
    public void plantCrop(int unitIDScored, final int targetX, final int targetY) {
        this.board[targetY][targetX] = 8;
        this.cellCounts[targetY][targetX] = this.units.length - 1;
        this.view.showCell(this.nextActionId(unitIDScored), targetX, targetY, false, 8, 0);
    }

    public void removeUnitAt(int unitIDScored, int targetX, int targetY) {
        this.clearCell(unitIDScored, targetX, targetY, false);
    }

    /**
     * Replaces a unit's marker cell with 7 and queues -1 on that unit's stat 2; cells that hold no
     * marker are ignored. The checks below use getPendingValue because the decrement is still
     * queued. A unit left at 0 ends the game as follows: for a computer, code 172 when no unit is
     * still active, otherwise choice 0xa6 with the index from bit 8; for the human, code 171.
     */
    public void clearCell(int unitIDScored, int targetX, int targetY, boolean removeAll) {
        final Unit xUnit = this.findUnitByValue(this.board[targetY][targetX]);
        if (xUnit == null) return;
        this.lastRemoved = xUnit.getIndex();
        this.board[targetY][targetX] = 7;
        this.view.showCell(this.nextActionId(unitIDScored), targetX, targetY, removeAll, 7, 0);
        this.queueUpdate(xUnit.getIndex(), 2, -1);
        // Event 4 is skipped during the world action step, sub-state 1.
        if (this.pendingAction != 1
        && this.getPendingValue(xUnit.getIndex(), 2)>0) xUnit.handleEvent(4);
        if (xUnit.isComputer()
        && this.getPendingValue(xUnit.getIndex(), 2)<1) {
            if (this.countActiveUnits() > 0) {
                this.view.queueChoice(0xa6 | (xUnit.getIndex()<<8));
            } else {
                this.pendingAction = 172;
                this.phase = 3;
            }
        } else
        if (this.getPendingValue(xUnit.getIndex(), 2)<1) {
            this.pendingAction = 171;
            this.phase = 3;
        }
        // lastTarget stores index + 1, so that 0 can mean no target.
        if (xUnit.getIndex() != unitIDScored) this.lastTarget = xUnit.getIndex()+1;
    }

    /**
     * A cell holding 1 gives 1 to stat 0. A cell holding 8 with count left gives a random 1 to 3
     * and loses 1 from its count, becoming 9 at zero. lastAction keeps the gain for applyAction;
     * other cells change nothing.
     */
    public void attemptHit(int unitIDAttempt, int targetX, int targetY) {
        final Unit carr = this.getUnit(unitIDAttempt);
        if (this.board[targetY][targetX] == 1) {
            this.queueUpdate(unitIDAttempt, 0, 1);
            this.lastAction = 1;
            if (this.board[targetY][targetX] < 65536)
            this.view.animateCell(this.nextActionId(unitIDAttempt), targetX, targetY, false, carr.getMarker(), 0, 3);
        } else
        if (this.board[targetY][targetX] == 8
        && this.cellCounts[targetY][targetX] > 0) {
            this.lastAction = this.nextInt(3) + 1;
            this.queueUpdate(unitIDAttempt, 0, this.lastAction);
            if (this.board[targetY][targetX] < 65536)
            this.view.animateCell(this.nextActionId(unitIDAttempt), targetX, targetY, false, carr.getMarker(), 0, 3);
            this.cellCounts[targetY][targetX] = this.cellCounts[targetY][targetX] - 1;
            if (this.cellCounts[targetY][targetX] < 1) {
                this.board[targetY][targetX] = 9;
                if (this.board[targetY][targetX] < 65536)
                this.view.showCell(this.nextActionId(unitIDAttempt), targetX, targetY, false, 9, 0);
            }
        }
    }

    /**
     * Animates on the first cell holding the moved unit's marker and moves 1 of stat 0 from
     * unitIDMove to unitIDAttempt; the transfer is queued even when no such cell exists.
     */
    public void relocateUnit(int unitIDAttempt, int unitIDMove) {
        final Unit attacker = this.getUnit(unitIDAttempt);
        boolean foundTarget = false;
        ARLOOP:
        for(int row=0; row<this.board.length; row++) {
            for(int col=0; col<this.board[0].length; col++) {
                if (this.board[row][col] == this.units[unitIDMove].getMarker()) {
                    if (this.board[row][col] < 65536) {
                    this.view.animateCell(this.nextActionId(unitIDAttempt), col, row, false, attacker.getMarker(), 0, 3);
                    }
                    foundTarget = true;
                    break ARLOOP;
                }
            }
        }
        this.queueUpdate(unitIDMove, 0, -1);
        this.queueUpdate(unitIDAttempt, 0, 1);
        this.lastTarget = unitIDMove+1;
    }

    public int nextInt(int arg) {
        return this.random.nextInt(arg);
    }

    /**
     * Returns {col, row} of a uniformly chosen cell equal to value.
     */
    public int[] pickRandomCellWith(int[][] base, int value) {
        int n1 = 0;
        final int[][] v_m1 = new int[base.length*base[0].length][2];
        for(int n2=0; n2<base.length; n2++) {
            for(int n3=0; n3<base[n2].length; n3++) {
                if (base[n2][n3] == value) {
                    v_m1[n1++] = new int[]{n3, n2};
                }
            }
        }
        return v_m1[this.nextInt(n1)];
    }

    public Unit getUnit(int unitIDSelected) {
        return this.units[unitIDSelected];
    }

    /**
     * Indices of the non-null units, trimmed to their count.
     */
    public int[] getUnitIds() {
        final int[] output = new int[units.length];
        int count = 0;
        for(int a2=0; a2<units.length; a2++) if(units[a2] != null) output[count++] = units[a2].getIndex();
        if (output.length > count) {
            final int[] newOutput = new int[count];
            System.arraycopy(output, 0, newOutput, 0, count);
            return newOutput;
        } else {
            return output;
        }
    }

    public ManualPlanner getPlayerUnit() {
        return (ManualPlanner) this.units[this.playerIndex];
    }

    /**
     * Returns the first unit whose marker equals value, or null; callers such as clearCell depend
     * on the null for non-unit cells.
     */
    public Unit findUnitByValue(int value) {
        Unit result = null;
        for (int k = 0; k < this.units.length && result == null; k++) {
            if (this.units[k].getMarker() == value) {
                result = this.units[k];
            }
        }
        return result;
    }

    public int getLastIndex() {
        return this.lastIndex;
    }

    public int getRoundNumber() {
        return this.roundCount + 1;
    }

    public int[][] getBoard() {
        return this.board;
    }

    /**
     * Takes the row first, unlike getCellCount, which takes the column first.
     */
    public void setCell(int row, int col, int newValue) {
        this.board[row][col] = newValue;
    }

    public int getCellCount(int col, int row) {
        return this.cellCounts[row][col];
    }

    /**
     * Returns record 16 decoded as consecutive 4-byte ints forming triples of score, time in
     * 100-second units, and kind. With no record, it builds ten default triples, saves them and
     * returns them, so later calls read the saved copy.
     */
    public int[] loadScores() {
        final byte[] val = ((BaseCanvas) this.view).loadRecord(16);
        if (val != null) {
            final int[] result = new int[val.length / 4];
            for(int i=0; i<result.length; i++) {
                result[i] = readInt(val, i*4);
            }
            return result;
        }
        final Calendar calMod = Calendar.getInstance();
        final char[] names = new char[]{'l','e','m','o','n','p','a','r','t','y'};
        final int[] units = new int[]{1,2,3};
        final int baseScore = 96;
        final int baseStep = baseScore / 12;
        int row = 0, row2 = 0;
        final int month = calMod.get(Calendar.MONTH);
        final int day = calMod.get(Calendar.DATE);
        final int year = calMod.get(Calendar.YEAR);
        final int[] result = new int[names.length*3];
        int n2;
        for(int i=0; i<result.length; i+=3) {
            // calMod is reset to now on every pass, so a month change for one entry does not carry
            // into the next.
            calMod.setTime(new Date());
            // Entry k scores 96 - 8k plus a random 0 to 7; for example entry 2 scores 80 to 87.
            n2 = baseScore - baseStep*(i/3)+this.nextInt(baseStep);
            row2 = units[this.nextInt(units.length)];
            // The day of the month is the letter's position in the alphabet ('a' is 1). A day
            // later than today moves the entry to the previous month, and in January (month 0) to
            // December of the previous year.
            row = names[i/3] - 'a' + 1;
            calMod.set(Calendar.DAY_OF_MONTH, row);
            if (row > day && month != 0) {
                calMod.set(Calendar.MONTH, month-1);
            } else
            if(row > day && month == 0) {
                calMod.set(Calendar.MONTH, 11);
                calMod.set(Calendar.YEAR, year-1);
            }  
            result[i] = n2;
            // Milliseconds divided by 100000 and narrowed to int, the same unit recordScore uses.
            result[i+1] = (int)(calMod.getTime().getTime()/100000);
            result[i+2] = row2;
        }
        final byte[] bout = new byte[result.length*4];
        for(int i=0, bi=0; i<result.length; i++, bi+=4) {
            writeInt(result[i], bout, bi);
        }
        ((BaseCanvas) this.view).saveRecord(16, bout);
        return result;
    }
    
    /**
     * Inserts before the first entry with a lower score, shifting later triples down one and
     * dropping the last. A score above no entry is only written when fewer than ten entries exist,
     * and then it replaces the last one. Example: scores 96, 88, 80 and a new 90 go to position 3,
     * with 88 and 80 moving down. The stored kind is unitID - 3.
     */
    public void recordScore(int unitID, int score, long currentTime) {
        int[] val = this.loadScores();
        int targetPos = -1;
        for(int i=0; i<val.length && targetPos < 0; i+=3) {
            if(score > val[i]) {
                targetPos = i;
            }
        }
        if (targetPos == -1 && 10 > val.length/3) targetPos = val.length-3;
        if (targetPos > -1) {
            // The shift is skipped when inserting at the final triple.
            if (targetPos < val.length-3-1)
            System.arraycopy(val, targetPos, val, targetPos+3, val.length-targetPos-3);
            val[targetPos] = score;
            val[targetPos+1] = (int)(currentTime/100000);
            val[targetPos+2] = unitID-3;
            byte[] bout = new byte[val.length*4];
            int bi=0;
            for(int i=0; i<val.length; i++, bi+=4) {
                writeInt(val[i], bout, bi);
            }
            ((BaseCanvas) this.view).saveRecord(16, bout);
        }
    }

    public void createSlot(int slotID, boolean randomMod) {
        final EventRule newSlot = new FrameSequence(slotID, randomMod);
        this.slots[slotID] = newSlot;
    }

    public void addActionWeight(int actionID, int actionCellCount) {
        this.actionTable[actionID][1] += actionCellCount;
    }

    /**
     * With reserve, appends action ids 6, 7 and 8 for items not yet held, so the table grows by
     * exactly three minus countItems. An empty table retries with a fixed list and reserve on. The
     * result is the chosen actionTable row itself, so changes to it change the table.
     */
    public int[] pickActionFrom(final int[] inputTable, boolean reserve) {
        int[] table = inputTable;
        if (reserve) {
            table = new int[inputTable.length + 3 - this.countItems()];
            int postI=0;
            for(postI=0; postI<inputTable.length; postI++) {
                table[postI] = inputTable[postI];
            }
            if (!this.hasSecondItem) table[postI++] = 6;
            if (!this.hasThirdItem)   table[postI++] = 7;
            if (!this.hasFirstItem) table[postI++] = 8;
        }
        if (table.length == 0) return this.pickActionFrom(new int[]{1,0,2,4,5,3}, true);
        else return this.actionTable[table[this.nextInt(table.length)]];
    }

    /**
     * Each held item lowers one paired weight by 1 per call: the second item action 0, the third
     * action 1, the first action 2. With no count left on any cell holding 8, actions 0, 2 and 3
     * are zeroed. It then picks at random among rows with the highest weight; since max starts at
     * 0, all zero-weight rows tie when nothing is positive, and null comes back only if every
     * weight is negative.
     */
    public int[] selectBestAction() {
        if (this.hasSecondItem && this.actionTable[0][1] > 0) this.actionTable[0][1]--;
        if (this.hasThirdItem && this.actionTable[1][1] > 0) this.actionTable[1][1]--;
        if (this.hasFirstItem && this.actionTable[2][1] > 0) this.actionTable[2][1]--;
        final int[][] s_available = this.actionTable;
        if (this.sumCellCounts() == 0) {
            s_available[3][1] = 0;
            s_available[2][1] = 0;
            s_available[0][1] = 0;
        }
        int max = 0;
        int maxCount = 0;
        for (int m2 = 0; m2 < s_available.length; m2++) {
            if (s_available[m2][1] > max) {
                max = s_available[m2][1];
                maxCount = 1;
            } else
            if (s_available[m2][1] == max) {
                maxCount += 1;
            }
        }
        final int[] stay = new int[maxCount];
        int bestV_m1 = 0;
        for (int m2 = 0; m2 < s_available.length; m2++) {
            if (s_available[m2][1] == max) {
                stay[bestV_m1++] = s_available[m2][0];
            }
        }
        if (stay.length == 0) return null;
        else return this.actionTable[stay[this.nextInt(stay.length)]];
    }

    /**
     * BaseCanvas reads and writes through static cursor fields, so both helpers set them before
     * each call.
     */
    private static int readInt(final byte[] in, final int pos) {
        BaseCanvas.readData = in;
        BaseCanvas.readOffset = pos;
        return BaseCanvas.readInt();
    }

    private static void writeInt(final int val, final byte[] out, final int pos) {
        BaseCanvas.writeData = out;
        BaseCanvas.writeOffset = pos;
        BaseCanvas.writeInt(val);
    }

    /**
     * Counts units, the human included, whose stat 2 plus queued changes is positive.
     */
    public int countActiveUnits() {
        int delta = 0;
        for(int c1=0; c1<this.units.length; c1++) {
            if (this.getPendingValue(this.units[c1].getIndex(), 2) > 0) delta++;
        }
        return delta;
    }

    public int totalScore() {
        int total = 0;
        for(int s1=0; s1<this.units.length; s1++) {
            total += this.units[s1].getScore();
        }
        return total;
    }

    public boolean isAwaitingChoice() {
        if (this.phase == 3) {
            return true;
        }
        return false;
    }

    /**
     * finished exists only after runTurnStep has started a round.
     */
    public void markFinished(int unitID) {
        this.finished[unitID] = true;
    }

    /**
     * Returns -1 for the human unit, during the world action step and during setup. Otherwise it
     * pre-increments actionSeq, which applyAction also advances, so both draw from one sequence;
     * for example actionSeq 4 yields 5.
     */
    private int nextActionId(int unitIDScored) {
        return (unitIDScored == this.playerIndex || this.pendingAction == 1 || this.phase == 1)? -1 : ++this.actionSeq;
    }

    /**
     * Reaches 0 in the last round, when finishTurn also queues choice 164.
     */
    public int remainingRounds() {
        return maxRounds-this.roundCount;
    }

    /**
     * Moves right from the cursor until it finds a cell holding 0, wrapping to column 3 of the row
     * above and from row 0 back to row 2. It therefore scans only rows 0 to 2 from column 3 and
     * needs a 0 cell there to return. This method leaves the board unchanged and always returns 0.
     */
    public int advanceCursor() {
        System.out.println("commField= " + this.board[this.cursorRow][this.cursorCol]);
        while(this.board[this.cursorRow][this.cursorCol] != 0) {
            cursorCol++;
            if (cursorCol >= this.board[this.cursorRow].length) {
                cursorCol = 3;
                cursorRow--;
            }
            if (cursorRow < 0) {
                cursorRow = 2;
            }
        }
        return 0;
    }

    /**
     * Shows code 16 at the next free cursor cell with no action id; the sibling place methods
     * differ only in the code shown.
     */
    public void placeCode16() {
        this.advanceCursor();
        this.view.showCell(-1, cursorCol, cursorRow, false, 16, 0);
    }

    public void placeCode14() {
        this.advanceCursor();
        this.view.showCell(-1, cursorCol, cursorRow, false, 14, 0);
    }

    public void placeToilet() {
        final int result = this.advanceCursor();
        this.view.showCell(-1, cursorCol, cursorRow, false, 15, 0);
        System.out.println("toilet: " + result);
    }

    public void placeCode13() {
        this.advanceCursor();
        this.view.showCell(-1, cursorCol, cursorRow, false, 13, 0);
    }

    public void placeCode12() {
        this.advanceCursor();
        this.view.showCell(-1, cursorCol, cursorRow, false, 12, 0);
    }

    public void placeCode11() {
        this.advanceCursor();
        this.view.showCell(-1, cursorCol, cursorRow, false, 11, 0);
    }

    /**
     * Stores the change in the first free of the ten slots and pushes the deadline to one second
     * after this call, so a burst of changes lands together one second after the last. With every
     * slot full, the change is dropped.
     */
    public void queueUpdate(int unitID, int stat, int value) {
        for(int j=0; j<this.pendingEvents.length; j++) {
            if(this.pendingEvents[j] == null) {
                this.pendingEvents[j] = new int[3];
                this.pendingEvents[j][0] = unitID;
                this.pendingEvents[j][1] = stat;
                this.pendingEvents[j][2] = value;
                this.eventDeadline = System.currentTimeMillis()+1000;
                System.out.println("invent set");
                break;
            }
        }
    }

    /**
     * The current stat plus every queued delta for that unit and stat, meaning the value the stat
     * will have once update applies the queue.
     */
    public int getPendingValue(int unitID, int stateID) {
        int val = getUnit(unitID).getStat(stateID);

        for (int a1 = 0; a1 < this.pendingEvents.length; a1++) {
            if (this.pendingEvents[a1] != null
            &&  this.pendingEvents[a1][0] == unitID
            &&  this.pendingEvents[a1][1] == stateID) {
                val += this.pendingEvents[a1][2];
            }
        }

        return val;
    }
}
