/*
 * Provides a nursery service that also describes itself through vendor, version, name and
 * description setters. Starting is refused unless vendor, version and description are non-empty,
 * and only then does control pass to the subclass hook startServiceProvider. Stopping passes
 * straight to stopServiceProvider without any checks. Both lifecycle methods are final, so
 * subclasses change behaviour only through the two hooks.
 */
package com.drasatia.services;

import com.drasatia.spi.ServiceProvider;

import neo.nursery.AbstractNurseryService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * This class defines an abstract <code>NurseryService</code> that is
 * also a <code>ServiceProvider</code>.
 */
public abstract class AbstractNurseryServiceProvider extends AbstractNurseryService
implements ServiceProvider {

  public static final String CLASS_VERSION =
  "$Change$ $DateTime$ $Author$";
  
  private String vendor;
  private String version;
  private String name;
  
  private String description;

  protected AbstractNurseryServiceProvider() {
  }

  public final String getVendor() {
    return this.vendor;
  }

  public final void setVendor(String pVendor) {
    this.vendor = pVendor;
  }

  public final String getVersion() {
    return this.version;
  }

  public final void setVersion(String pVersion) {
    this.version = pVersion;
  }

  /**
   * A null or empty name falls back to the class's simple name, so this never returns null.
   */
  public final String getName() {
    if (StringUtils.isEmpty(this.name)) {
      return this.getClass().getSimpleName();
    } else {
      return this.name;
    }
  }

  public final void setName(String pName) {
    this.name = pName;
  }

  public final String getDescription() {
    return this.description;
  }

  public final void setDescription(String pDescription) {
    this.description = pDescription;
  }

  /**
   * Validate.notEmpty throws IllegalArgumentException for null or "". The checks run in order
   * (vendor, version, description), so only the first missing value is reported, and the subclass
   * hook does not run.
   */
  protected final void startService()
  throws IllegalStateException, IllegalArgumentException, Exception {
    Validate.notEmpty(this.getVendor(),
    "Vendor is empty, will not start the '" + this.getClass().getName() + "' service.");
    Validate.notEmpty(this.getVersion(),
    "Version is empty, will not start the '" + this.getClass().getName() + "' service.");
    Validate.notEmpty(this.getDescription(),
    "Description is empty, will not start the '" + this.getClass().getName() + "' service.");
    this.startServiceProvider();
  }

  protected abstract void startServiceProvider()
  throws IllegalStateException, IllegalArgumentException, Exception;

  protected abstract void stopServiceProvider()
  throws IllegalStateException, Exception;

  protected final void stopService()
  throws IllegalStateException, Exception {
    this.stopServiceProvider();
  }

  /**
   * Prints the literal "null" for any unset vendor, version or description. For example, name
   * "Foo", version "1.0", vendor "V" and description "d" give "Foo version 1.0 by V: d".
   */
  public String toString() {
    return String.format("%s version %s by %s: %s",
    this.getName(),
    this.getVersion(),
    this.getVendor(),
    this.getDescription());
  }

}
