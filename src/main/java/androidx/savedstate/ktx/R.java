package androidx.savedstate.ktx;

public final class R {
  private R() {
  }

  //==< id >==
  public static final class id {
    public static final int view_tree_saved_state_registry_owner = 2131231311;

    private id() {
    }
  }
}
