package go.phonecore.gojni;

public final class R {
  private R() {}  // uninstantiable
}
