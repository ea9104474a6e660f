/**
 * Plays a unit without input: isComputer answers true, and slot 0, 1 or 2 sets the unit kind to 4,
 * 5 or 6. Each step the base handleAction dispatches to picks a random cell through the game's
 * pickRandomCell from a mark grid, such as board cells holding its own kind for placeTile, cells
 * holding 8 for clearCell, or cells getReachable gives for attackCell, then applies it. pickItem
 * draws at random among the other units whose effective counts 0 and 2 are positive. Actions below
 * 11 are committed after handling; command 5 runs the setup step 100 twice, then commits 100 once.
 */
public abstract class ActorBase extends BaseController implements Combatant
{
    private static final int[] unitTypes = new int[] { 4, 5, 6 };

    public ActorBase(int id, int slot, GameBoard controller)
    {
        super(id, controller);
        unitType = unitTypes[slot];
    }

    public void handleAction(int action)
    {
        super.handleAction(action);

        if(action < 11)
            commit(action);
    }

    public void handleCommand(int cmd)
    {
        super.handleCommand(cmd);

        if(cmd == 5)
        {
            handleAction(100);
            handleAction(100);
            commit(100);
        }
    }

    public boolean isComputer()
    {
        return true;
    }

    public void placeTile()
    {
        int grid[][] = game.getGrid();
        int marks[][] = new int[grid.length][grid[0].length];
        GameBoard.markCells(grid, marks, new int[]{unitType}, -1, 0, 0);
        int cell[] = game.pickRandomCell(marks, 1);
        game.removeCellAt(playerId, cell[0], cell[1]);
    }

    public void pickItem()
    {
        // Collect the other units that qualify and pick one at random
        int others[] = new int[3];
        int i = 0;
        for(int j = 0; j < 4; j++)
        {
            Combatant unit = game.getWorker(j);
            if(j != playerId && game.getEffectiveCount(unit.getIndex(), 2) > 0 && game.getEffectiveCount(unit.getIndex(), 0) > 0)
                others[i++] = j;
        }

        int k = game.nextInt(i);
        game.moveWorker(playerId, others[k]);
    }

    public void clearCell()
    {
        int grid[][] = game.getGrid();
        int marks[][] = new int[grid.length][grid[0].length];
        GameBoard.markCells(grid, marks, new int[]{8}, -1, 0, 0);
        int cell[] = game.pickRandomCell(marks, 1);
        game.extinguishAt(playerId, cell[0], cell[1]);
    }

    public void attackCell()
    {
        int reach[][] = game.getReachable(playerId, 8);
        int cell[] = game.pickRandomCell(reach, 1);
        game.placeFireAt(playerId, cell[0], cell[1]);
    }

    public void selectRow()
    {
        int targets[][] = game.getTargetsFor(playerId);
        int cell[] = game.pickRandomCell(targets, 1);
        game.extinguishAt(playerId, cell[0], cell[1]);
    }
}
