package ti.churn;

/**
 * Defines interface for representing board records
 *   Use this interface to create "board" records needed 
 *   to represent one board record
 *      - Create board record
 *      - Call addChange when a change is detected
 *         for example
 *         boardRecord.addChange("FIELD1","CurrentValue","PreviousValue");
 *
 */

public interface BoardChurnInterface
{
  /**
   * Call once per changed field; the current value comes before the previous value.
   */
  public void addChange (String field, String currValue, String prevValue);

}
