public interface EventRule {

  /**
   * ActionHandler counts by this value in an 11-slot array, so it must be 0 to 10.
   */
  int getKind();

  int getValue();

  int[] getEventIds();

  void setResult(int[] ids, int typeId);

  int getParam();
}
