public abstract class BaseController implements Combatant {

  protected abstract void markCell();
  protected abstract void selectRow();
  protected abstract void selectMove();
  protected abstract void pickItem();
  protected abstract void clearCell();
  protected abstract void attackCell();
  protected abstract void placeTile();
  protected abstract void selectCell();
  
  public int unitType, command;

  public int score; // current points
  public int totalPoints; // accumulated points

  public int[] counters; // action counters

  public int actionsUsed; // action count

  public int[] stats; // unit stats

  public int [][] matches ;
  public int [][] candidates;

  public int playerId;

  public GameBoard game;

  public int [] queue = new int[16];

  public int queueSize = 0;

  public BaseController(int index, GameBoard game) {
    this.playerId = index;
    this.game = game;
    counters = new int[4];
    stats = new int[4];
    totalPoints = 0;
  }

  /**
   * Counts, per rule kind, the queued actions that can be taken now. Returns all zeros when stat 2
   * is below 1; otherwise a check runs only when state is true or counters[0] is positive. The
   * checks for 1, 2 and 7 overwrite candidates and matches.
   */
  public int[] collectTargets(boolean state) {
    int [] actions = new int[11];
    if (getStat(2) < 1)
      return actions;
    for (int id = 0; id < queueSize; id++) {
      int aid = queue[id];
      Cell r = game.getSlot(aid);
      boolean res = false;
      if (state || (counters[0] > 0)) {
        if (aid == 2) {
          matches = game.getReachable(playerId, unitType);
          int [][] cells = game.getGrid();
          boolean anyReachable = GameBoard.countValue(matches, 1) > 0;
          boolean cheapCellReachable = false;
          for (int i = 0; i < matches.length && !cheapCellReachable; i++)
            for (int j = 0; j < matches[i].length && !cheapCellReachable; j++)
              cheapCellReachable = matches[i][j] == 1 && cells[i][j] == 7;
          // Action 2 needs a reachable cell and stat 1 of at least 3, or only 2 when a reachable
          // board cell holds 7.
          res = anyReachable
              & (getStat(1) >= (cheapCellReachable ? 2 : 3));
        } else if (aid == 1) {
          candidates = game.getTargetsFor(playerId);
          res = GameBoard.countValue(candidates, 1) > 0;
        } else if (aid == 7) {
          matches = game.getReachable(playerId, 8);
          res = (GameBoard.countValue(matches, 1) > 0)
              & (getStat(1) >= 4);
        } else if (aid == 8) {
          // The stat 1 thresholds for 8, 9 and 10 equal what handleAction deducts for them: 5, 5
          // and 4.
          res = getStat(1) >= 5;
        } else if (aid == 9) {
          res = getStat(1) >= 5;
        } else if (aid == 10) {
          res = getStat(1) >= 4;
        } else if (aid == 5) {
          // Available when any other of the four units still holds cells and has a positive
          // pending value.
          for (int i = 0; i < 4 && !res; i++)
            res = i == playerId ? false : game
                .getEffectiveCount(game.getWorker(i).getIndex(), 0) > 0
                && game.getEffectiveCount(game.getWorker(i).getIndex(), 2) > 0;
        } else if (aid == 6) {
          res = game.getTotalDurability() > 0;
        } else {
          // Any other id counts as available, except 102.
          res = aid != 102;
        }
      }
      if (res) {
        actions[r.getType()]++;
      }
    }
    return actions;
  }

  public int getIndex() {
    return playerId;
  }

  public int getKind() {
    return unitType;
  }

  /**
   * When full, the array doubles, e.g. from 16 to 32, keeping the existing entries.
   */
  public void addAction(int action) {
    if (queueSize >= queue.length) {
      int [] enlarged = this.queue;
      this.queue = new int[enlarged.length*2];
      for (int i = 0; i < enlarged.length; i++)
        this.queue[i] = enlarged[i];
    }
    queue[queueSize++] = action;
  }

  /**
   * Returns the clamped value, while the stored stat may be negative.
   */
  public int adjustStat(int statId, int value) {
    stats[statId] += value;
    return getStat(statId);
  }

  public int[] getQueue() {
    int [] queue = new int [queueSize];
    for (int i = 0; i < queue.length; i++)
      queue[i] = this.queue[i];
    return queue;
  }

  /**
   * Negative stored values read as 0.
   */
  public int getStat(int statId) {
    return stats[statId] < 0 ? 0 : stats[statId];
  }

  public int getTotalPoints() {
    return totalPoints;
  }

  public int getScore() {
    return score;
  }

  public int getActionCount() {
    return actionsUsed;
  }

  public abstract boolean isComputer();

  public void handleAction(int action) {
    // The cast runs only when isComputer is false, so an unlocked handler must be a TurnController.
    // Only actions below 11 add weight.
    if ( (action < 11) && (isComputer() || ( (TurnController) this).getState() == 6)) {
      Cell rule = game.getSlot(action);
      int [] eids = rule.getBonus();
      if (eids == null) {
        System.out.println("Event is null for action: " + action);
      } else {
        game.addToActionWeight(eids[0], rule.getBonusAmount());
      }
    }
    // Each id runs the step its gate in collectTargets describes. 100, the setup placement, is the
    // move step; 101 follows command 3 and 102 follows command 4.
    switch (action) { 
    case 0:
      activateSlot();
      break;
    case 1:
      selectRow();
      break;
    case 2:
      selectMove();
      break;
    case 3:
      markCell();
      break;
    case 4:
      cancelSlot();
      break;
    case 5:
      pickItem();
      break;
    case 6:
      clearCell();
      break;
    case 7:
      attackCell();
      break;
    case 8:
      // Cases 8 to 10 spend stat 1 without checking it; collectTargets is what gates them.
      game.shelterBuilt = true;
      stats[1] -= 5;
      game.placeTile16();
      break;
    case 9:
      game.upgraded = true;
      stats[1] -= 5;
      game.placeTile14();
      break;
    case 10:
      game.washhouseBuilt = true;
      stats[1] -= 4;
      game.placeTile15();
      break;
    case 100:
      selectMove();
      break;
    case 101:
      selectCell();
      break;
    case 102:
      placeTile();
      break;
    // Unknown actions return here, before slot results are refreshed.
    default:
      System.out.println("ACTION NOT IMPLEMENTED: " + action);
      return;
    }
    // After any handled action, slots are refreshed. Kinds 0, 4, 8, 9 and 10 always get a new
    // result; the others only for a locked handler or state 6.
    Cell [] rules = game.getSlots();
    for (int i = 0; i < rules.length; i++) {
      Cell r = game.getSlot(i);
      switch (r.getType()) {
      case 0:
        r.setResult(game.chooseAction(new int []{1, 0, 2, 4, 5, 5, 5, 3}, true), 1);
        break;
      case 1:
        if (isComputer() || ((TurnController)this).getState() == 6)
          r.setResult(game.chooseAction(new int []{1, 0, 2, 4, 5, 5, 5, 3}, true), 1);
        break;
      case 2: 
        if (isComputer() || ((TurnController)this).getState() == 6)
          r.setResult(game.chooseAction(new int []{1, 0, 2, 4, 5, 5, 5, 3}, true), 1);
        break;
      case 3: 
        if (isComputer() || ((TurnController)this).getState() == 6)
          r.setResult(game.chooseAction(new int []{1, 0, 4}, false), 3);
        break;
      case 4: 
        r.setResult(game.chooseAction(new int []{1, 0, 2, 4, 3}, false), 3);
        break;
      case 5:
        if (isComputer() || ((TurnController)this).getState() == 6)
          r.setResult(game.chooseAction(new int []{2, 3}, false), 2);
        break;
      case 6: 
        if (isComputer() || ((TurnController)this).getState() == 6)
          r.setResult(game.chooseAction(new int []{2}, false), 2);
        break;
      case 7: 
        if (isComputer() || ((TurnController)this).getState() == 6)
          r.setResult(game.chooseAction(new int []{5}, false), 2);
        break;
      case 8: 
        r.setResult(game.chooseAction(new int []{6, 7, 8}, false), 3);
        break;
      case 9: 
        r.setResult(game.chooseAction(new int []{6, 7, 8}, false), 3);
        break;
      case 10: 
        r.setResult(game.chooseAction(new int []{6, 7, 8}, false), 3);
        break;
      }
    }
  }

  public void activateSlot() {
    game.performWorkPrimary(playerId);
  }
  public void cancelSlot() {
    game.performWorkSecondary(playerId);
  }

  /**
   * Command 0 resets the per-round totals and snapshots stats into counters. counters
   * becomes a separate copy sized like stats, so later counters[0] decrements leave stats alone.
   */
  public void handleCommand(int cmd) {
    command = cmd;
    if (cmd == 0) {
      stats[0] = stats[0] < 0 ? 0 : stats[0];
      score = 0;
      actionsUsed = 0;
      counters = new int[stats.length];
      System.arraycopy(stats, 0, counters, 0, stats.length);
    }
  }

  public void commit(int evt) { 
    // Points count when the low byte is below 11. The counter and stat 0 drop only when the whole
    // value is below 11 and command is 1 or 2. The game's resolveAction always runs.
    if ((evt & (0xff)) < 11) {
      Cell event =  game.getSlot(evt);
      score += event.getValue();
      totalPoints += event.getValue();
      if (evt < 11 && (command == 2 || command == 1)) {
        counters[0]--;
        adjustStat(0, -1);
      }
    } 
    game.resolveAction(playerId, evt);
  }

}
