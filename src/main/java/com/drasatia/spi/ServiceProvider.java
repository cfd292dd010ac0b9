package com.drasatia.spi;

/**
 * Service implementations that has an API that applications may call should
 * implement this interface so that developers of user code can quickly
 * understand what it is, what vendor it is from and what version it is.
 * <p>
 * A separate interface is needed as services may implement several different
 * interfaces and have several different primary objectives.
 * 
 */
public interface ServiceProvider {
  /**
   * A string describing the vendor for this service. The vendor could be a
   * person, company or foundation.
   * <p>
   * The value does not need to be unique, but if there may be a suggestion of
   * "copyright" this should be taken into account.
   * 
   * @return vendor.
   */
  public String getVendor();

  /**
   * The version identifier describing the version of the code. There are no
   * formal structure to this string.
   * 
   * @return version.
   */
  public String getVersion();

  /**
   * The description describes this service in just a few words, similar to a
   * short summary.
   * 
   * @return description.
   */
  public String getDescription();

}
