/**
 * Query and command methods shared by the game's actors.
 */
public interface Combatant {
	int getStat(int stat);

	int getIndex();

	int getKind();

	void addAction(int action);

	public void handleCommand(int cmd);

	public void handleAction(int action);

	/**
	 * Callers pass a negative delta to charge a cost.
	 */
	public int adjustStat(int stat, int delta);

	int getTotalPoints();

	boolean isComputer();

	int getActionCount();

	int getScore();
}
