package com.drasatia.nursery;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation specifying a property injection, it may also indicate the
 * primary key in the registry i.e. the name of current service to look
 * for in the NurseryRegistry. If not indicated it uses the field name.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {
  /**
   * RUNTIME retention is what lets the nursery read this value by reflection during field
   * injection.
   */
  String value() default "";
}
