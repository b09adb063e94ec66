// Stand-in for Instabug APM's Sanitizer (instabug-apm): cleans an item before it is stored; the code names it without a type argument, so the type is on the method.
package com.instabug.apm.sanitization;

public interface Sanitizer {
    <T> T sanitize(T item);
}
