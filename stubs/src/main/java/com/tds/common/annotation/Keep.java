package com.tds.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Small stand-in replacement for the Keep annotation of the outside shared library com.tds.common. */
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
