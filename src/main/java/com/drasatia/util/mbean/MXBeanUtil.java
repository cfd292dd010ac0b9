package com.drasatia.util.mbean;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

/**
 * The MXBeanUtil represents a common way of registering objects as an MXBean
 * in the system. And registers them in the Default MBean Server
 *
 */
public  class MXBeanUtil {

  /**
   * Register an MXBean in the Default <code>MBeanServer</code>.
   * 
   * @param pName the name to assign to the MXBean.
   * @param pObject the object to register as the actual MXBean.
   */
  public static void register(String pName, DrasatiaMXBean pObject) {
    
    try {
      // pName must be valid ObjectName syntax, such as "domain:type=Cache"; a malformed or already
      // registered name ends in the catch, leaving any existing bean in place.
      ObjectName mbeanName = ObjectName.getInstance(pName);
      ManagementFactory.getPlatformMBeanServer()
      .registerMBean(pObject, mbeanName);
    }
    catch(Exception e) {
      // Registration failures are silently ignored.
    }
  }
}
