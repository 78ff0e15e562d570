/*
 * File-chooser filter that shows every directory, so folders stay navigable, and files whose
 * lowercased name fully matches the pattern; the description is a UIManager key resolved on each
 * call.
 */
package org.galteza.pdf2.viewer2;

import java.io.File;
import java.util.regex.Pattern;

import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

final class PatternFileFilter extends FileFilter {
    final String description;
    final Pattern pattern;

    PatternFileFilter(String description, Pattern pattern) {
        this.description = description;
        this.pattern = pattern;
    }

    @Override
    public String getDescription() {
        return UIManager.getString(this.description);
    }

    @Override
    public boolean accept(File file) {
        return ((file.isDirectory()) || (this.pattern.matcher(file.getName().toLowerCase()).matches()));
    }
}
