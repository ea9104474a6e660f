public abstract class ActionHandler implements Unit {

  public abstract void onTertiary();
  public abstract void onPrimary();
  public abstract void onSecondary();
  public abstract void onFourth();
  public abstract void onFifth();
  public abstract void onSixth();
  public abstract void onSeventh();
  public abstract void onEighth();
  
  public int stateId, state;

  public int points; // current points
  public int totalPoints; // accumulated points

  public int[] counters; // action counters

  public int actionTotal; // action count

  public int[] stats; // unit stats

  public int [][] matches ;
  public int [][] candidates;

  public int index;

  public GameController game;

  public int [] queue = new int[16];

  public int queueSize = 0;

  public ActionHandler(int index, GameController game) {
    this.index = index;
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
  public int[] countAvailable(boolean state) {
    int [] actions = new int[11];
    if (getStat(2) < 1)
      return actions;
    for (int id = 0; id < queueSize; id++) {
      int aid = queue[id];
      EventRule r = game.getSlot(aid);
      boolean res = false;
      if (state || (counters[0] > 0)) {
        if (aid == 2) {
          matches = game.computeMoveMask(index, stateId);
          int [][] cells = game.getBoard();
          boolean r1 = GameController.countCells(matches, 1) > 0;
          boolean r2 = false;
          for (int i = 0; i < matches.length && !r2; i++)
            for (int j = 0; j < matches[i].length && !r2; j++)
              r2 = matches[i][j] == 1 && cells[i][j] == 7;
          // Action 2 needs a reachable cell and stat 1 of at least 3, or only 2 when a reachable
          // board cell holds 7.
          res = r1
              & (getStat(1) >= (r2 ? 2 : 3));
        } else if (aid == 1) {
          candidates = game.computeTargetMask(index);
          res = GameController.countCells(candidates, 1) > 0;
        } else if (aid == 7) {
          matches = game.computeMoveMask(index, 8);
          res = (GameController.countCells(matches, 1) > 0)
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
          // Available when any other of the four units has a positive pending value.
          for (int i = 0; i < 4 && !res; i++)
            res = i == index ? false : game
                .getPendingValue(game.getUnit(i).getIndex(), 0) > 0;
        } else if (aid == 6) {
          res = game.sumCellCounts() > 0;
        } else {
          // Any other id counts as available, except 102.
          res = aid != 102;
        }
      }
      if (res) {
        actions[r.getKind()]++;
      }
    }
    return actions;
  }

  public int getIndex() {
    return index;
  }

  public int getStateId() {
    return stateId;
  }

  /**
   * When full, the array doubles, e.g. from 16 to 32, keeping the existing entries.
   */
  public void enqueueAction(int action) {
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
  public int addStat(int statId, int value) {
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

  public int getPoints() {
    return points;
  }

  public int getActionCount() {
    return actionTotal;
  }

  public abstract boolean isActive();

  public void handleAction(int action) {
    // The cast runs only when isActive is false, so an inactive handler must be a ManualPlanner.
    // Only actions below 11 add weight.
    if ( (action < 11) && (isActive() || ( (ManualPlanner) this).getState() == 6)) {
      EventRule rule = game.getSlot(action);
      int [] eids = rule.getEventIds();
      if (eids == null) {
        System.out.println("Event is null for action: " + action);
      } else {
        game.addActionWeight(eids[0], rule.getParam());
      }
    }
    switch (action) { 
    case 0:
      activateSlot();
      break;
    case 1:
      onEighth();
      break;
    case 2:
      onTertiary();
      break;
    case 3:
      onSixth();
      break;
    case 4:
      cancelSlot();
      break;
    case 5:
      onFifth();
      break;
    case 6:
      onFourth();
      break;
    case 7:
      onPrimary();
      break;
    case 8:
      // Cases 8 to 10 spend stat 1 without checking it; countAvailable is what gates them.
      game.stopRequested = true;
      stats[1] -= 5;
      game.placeCode16();
      break;
    case 9:
      game.isAlternate = true;
      stats[1] -= 5;
      game.placeCode14();
      break;
    case 10:
      game.skipRequested = true;
      stats[1] -= 4;
      game.placeToilet();
      break;
    case 100:
      onTertiary();
      break;
    case 101:
      onSecondary();
      break;
    case 102:
      onSeventh();
      break;
    // Unknown actions return here, before slot results are refreshed.
    default:
      System.out.println("ACTION NOT IMPLEMENTED: " + action);
      return;
    }
    // After any handled action, slots are refreshed. Kinds 0, 4, 8, 9 and 10 always get a new
    // result; the others only for an active handler or state 6.
    EventRule [] rules = game.getSlots();
    for (int i = 0; i < rules.length; i++) {
      EventRule r = game.getSlot(i);
      switch (r.getKind()) {
      case 0:
        r.setResult(game.pickActionFrom(new int []{1, 0, 2, 4, 5, 5, 5, 3}, true), 1);
        break;
      case 1:
        if (isActive() || ((ManualPlanner)this).getState() == 6)
          r.setResult(game.pickActionFrom(new int []{1, 0, 2, 4, 5, 5, 5, 3}, true), 1);
        break;
      case 2: 
        if (isActive() || ((ManualPlanner)this).getState() == 6)
          r.setResult(game.pickActionFrom(new int []{1, 0, 2, 4, 5, 5, 5, 3}, true), 1);
        break;
      case 3: 
        if (isActive() || ((ManualPlanner)this).getState() == 6)
          r.setResult(game.pickActionFrom(new int []{1, 0, 4}, false), 3);
        break;
      case 4: 
        r.setResult(game.pickActionFrom(new int []{1, 0, 2, 4, 3}, false), 3);
        break;
      case 5:
        if (isActive() || ((ManualPlanner)this).getState() == 6)
          r.setResult(game.pickActionFrom(new int []{2, 3}, false), 2);
        break;
      case 6: 
        if (isActive() || ((ManualPlanner)this).getState() == 6)
          r.setResult(game.pickActionFrom(new int []{2}, false), 2);
        break;
      case 7: 
        if (isActive() || ((ManualPlanner)this).getState() == 6)
          r.setResult(game.pickActionFrom(new int []{5}, false), 2);
        break;
      case 8: 
        r.setResult(game.pickActionFrom(new int []{6, 7, 8}, false), 3);
        break;
      case 9: 
        r.setResult(game.pickActionFrom(new int []{6, 7, 8}, false), 3);
        break;
      case 10: 
        r.setResult(game.pickActionFrom(new int []{6, 7, 8}, false), 3);
        break;
      }
    }
  }

  public void activateSlot() {
    game.workUnit(index);
  }
  public void cancelSlot() {
    game.releaseUnit(index);
  }

  /**
   * Entering state 0 resets the per-round totals and snapshots stats into counters. counters
   * becomes a separate copy sized like stats, so later counters[0] decrements leave stats alone.
   */
  public void setState(int s) {
    state = s;
    if (s == 0) {
      stats[0] = stats[0] < 0 ? 0 : stats[0];
      points = 0;
      actionTotal = 0;
      counters = new int[stats.length];
      System.arraycopy(stats, 0, counters, 0, stats.length);
    }
  }

  public void applyEvent(int evt) { 
    // Points count when the low byte is below 11. The counter and stat 0 drop only when the whole
    // value is below 11 and state is 1 or 2. The game's applyAction always runs.
    if ((evt & (0xff)) < 11) {
      EventRule event =  game.getSlot(evt);
      points += event.getValue();
      totalPoints += event.getValue();
      if (evt < 11 && (state == 2 || state == 1)) {
        counters[0]--;
        addStat(0, -1);
      }
    } 
    game.applyAction(index, evt);
  }

}
