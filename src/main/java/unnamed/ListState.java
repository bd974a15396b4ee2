package unnamed;

import java.util.ArrayList;

public class ListState extends StateBase {

  public ArrayList elements;

  public ArrayList pending;

  public ArrayList completed;

  // Shares the lists of the given state instead of copying them.
  public ListState(ListState parent) {
    super(parent);
    elements = new ArrayList<>();
    pending = new ArrayList<>();
    new ArrayList<>();
    completed = new ArrayList<>();
    // These replace the lists just built, so edits through either state show in both.
    elements = parent.elements;
    pending = parent.pending;
    completed = parent.completed;
  }

  /**
   * All three lists stay null until assigned.
   */
  public ListState() {
  }
}
