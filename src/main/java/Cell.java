public interface Cell {

  /**
   * BaseController counts by this value in an 11-slot array, so it must be 0 to 10.
   */
  int getType();

  int getValue();

  int[] getBonus();

  void setResult(int[] bonus, int amount);

  int getBonusAmount();
}
