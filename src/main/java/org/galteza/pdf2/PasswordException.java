package org.galteza.pdf2;

import java.io.IOException;

/**
 * <p>Exception thrown when a PDF document is protected by a password
 * that prevents it from being read.</p>
 */
public class PasswordException extends IOException {
    /**Create a new PasswordException*/
    public PasswordException(String s) {
        // Extends IOException, so callers catching read errors also catch password failures.
        super(s);
    }
}
