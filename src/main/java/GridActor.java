public abstract class GridActor extends ActionHandler implements Unit
{
    private static final int[] stateIds = new int[] { 4, 5, 6 };

    public GridActor(int id, int slot, GameController controller)
    {
        super(id, controller);
        stateId = stateIds[slot];
    }

    public void handleAction(int action)
    {
        super.handleAction(action);

        if(action < 11)
            applyEvent(action);
    }

    public void setState(int type)
    {
        super.setState(type);

        if(type == 5)
        {
            handleAction(100);
            handleAction(100);
            applyEvent(100);
        }
    }

    public boolean isActive()
    {
        return true;
    }

    public void onSeventh()
    {
        int aint[][] = game.getBoard();
        int aint1[][] = new int[aint.length][aint[0].length];
        GameController.markCells(aint, aint1, new int[]{stateId}, -1, 0, 0);
        int ai[] = game.fetchRandomMarked(aint1, 1);
        game.removeUnitAt(index, ai[0], ai[1]);
    }

    public void onFourth()
    {
        // Collect the other units that qualify and pick one at random
        int ai[] = new int[3];
        int i = 0;
        for(int j = 0; j < 4; j++)
        {
            Unit unit = game.getUnit(j);
            if(j != index && game.getPendingValue(unit.getCounters(), 2) > 0 && game.getPendingValue(unit.getCounters(), 0) > 0)
                ai[i++] = j;
        }

        int k = game.nextInt(i);
        game.relocateUnit(index, ai[k]);
    }

    public void onFifth()
    {
        int aint[][] = game.getBoard();
        int aint1[][] = new int[aint.length][aint[0].length];
        GameController.markCells(aint, aint1, new int[]{8}, -1, 0, 0);
        int ai[] = game.fetchRandomMarked(aint1, 1);
        game.attemptHit(index, ai[0], ai[1]);
    }

    public void onSixth()
    {
        int aint[][] = game.moveType(index, 8);
        int ai1[] = game.fetchRandomMarked(aint, 1);
        game.plantCrop(index, ai1[0], ai1[1]);
    }

    public void onPrimary()
    {
        int aint[][] = game.getTargetMap(index);
        int ai[] = game.fetchRandomMarked(aint, 1);
        game.attemptHit(index, ai[0], ai[1]);
    }
}
