package org.galteza.pdf2;

/**
 * The profile of the features a document has, as an {@link OutputProfiler} finds them, starting
 * from those recorded when it was read.
 */
final class BasicOutputProfile extends OutputProfile {

    BasicOutputProfile(OutputProfile profile) {
        super(profile);
    }
}
