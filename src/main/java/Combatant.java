/**
 * Query and command methods shared by the game's actors.
 */
public interface Combatant {
	int getStat(int stat);

	int getTeam();

	int getKind();

	void setTeam(int playerId);

	public void handleCommand(int cmd);

	public void setAction(int action);

	/**
	 * Callers pass a negative val to charge a cost.
	 */
	public int getBonus(int type, int val);

	int getCost();

	boolean isLocked();

	int getActionCount();

	int getScore();
}
