/*
 * Holds a service provider's vendor, version and description in final fields set once in the
 * constructor. Any null argument is stored as "unspecified", so the getters never return null.
 */
package com.drasatia.spi;

public abstract class AbstractSpi implements ServiceProvider {

  protected final String mVendor;
  protected final String mVersion;
  protected final String mDescription;

  /**
   * The two-argument form supplies a fixed default vendor string.
   */
  protected AbstractSpi(String pVersion, String pDescription) {
    this("Sample Vendor Ltd", pVersion, pDescription);
  }

  protected AbstractSpi(String pVendor, String pVersion, String pDescription) {
    this.mVendor = pVendor != null ? pVendor : "unspecified";
    this.mVersion = pVersion != null ? pVersion : "unspecified";
    this.mDescription = pDescription != null ? pDescription : "unspecified";
  }

  public final String getVendor() {
    return this.mVendor;
  }

  public final String getVersion() {
    return this.mVersion;
  }

  public final String getDescription() {
    return this.mDescription;
  }

  /**
   * Uses the simple class name, because this class has no separate name property.
   */
  public String toString() {
    return String.format("%s version %s by %s: %s", this.getClass()
        .getSimpleName(), this.getVersion(), this.getVendor(), this
        .getDescription());
  }

}
