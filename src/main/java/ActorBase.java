public abstract class ActorBase extends BaseController implements Combatant
{
    private static final int[] stateIds = new int[] { 4, 5, 6 };

    public ActorBase(int id, int slot, GameBoard controller)
    {
        super(id, controller);
        unitType = stateIds[slot];
    }

    public void setAction(int action)
    {
        super.setAction(action);

        if(action < 11)
            commit(action);
    }

    public void handleCommand(int type)
    {
        super.handleCommand(type);

        if(type == 5)
        {
            setAction(100);
            setAction(100);
            commit(100);
        }
    }

    public boolean isLocked()
    {
        return true;
    }

    public void placeTile()
    {
        int aint[][] = Game.getGrid();
        int aint1[][] = new int[aint.length][aint[0].length];
        GameBoard.markCells(aint, aint1, new int[]{unitType}, -1, 0, 0);
        int ai[] = Game.pickRandomCell(aint1, 1);
        Game.removeCellAt(playerId, ai[0], ai[1]);
    }

    public void pickItem()
    {
        // Collect the other units that qualify and pick one at random
        int ai[] = new int[3];
        int i = 0;
        for(int j = 0; j < 4; j++)
        {
            Combatant unit = Game.getWorker(j);
            if(j != playerId && Game.getEffectiveCount(unit.getTeam(), 2) > 0 && Game.getEffectiveCount(unit.getTeam(), 0) > 0)
                ai[i++] = j;
        }

        int k = Game.nextInt(i);
        Game.moveWorker(playerId, ai[k]);
    }

    public void clearCell()
    {
        int aint[][] = Game.getGrid();
        int aint1[][] = new int[aint.length][aint[0].length];
        GameBoard.markCells(aint, aint1, new int[]{8}, -1, 0, 0);
        int ai[] = Game.pickRandomCell(aint1, 1);
        Game.extinguishAt(playerId, ai[0], ai[1]);
    }

    public void attackCell()
    {
        int aint[][] = Game.getReachable(playerId, 8);
        int ai1[] = Game.pickRandomCell(aint, 1);
        Game.placeFireAt(playerId, ai1[0], ai1[1]);
    }

    public void selectRow()
    {
        int aint[][] = Game.getTargetsFor(playerId);
        int ai[] = Game.pickRandomCell(aint, 1);
        Game.extinguishAt(playerId, ai[0], ai[1]);
    }
}
