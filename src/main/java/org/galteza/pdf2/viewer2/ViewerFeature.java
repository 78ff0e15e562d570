package org.galteza.pdf2.viewer2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A feature of the viewer: a widget, an annotation factory, an action handler and so on.
 * Each feature has a name, which is used to look it up and to find its properties.
 */
public abstract class ViewerFeature {

    private final String name;

    /**
     * Create a feature with the given name.
     */
    public ViewerFeature(String name) {
        this.name = name;
    }

    /**
     * Return the name of this feature.
     */
    public String getName() {
        return name;
    }

    /**
     * Called once, when the viewer the feature was added to is first shown. The default does
     * nothing.
     */
    public void initialize(PDFViewer viewer) {
    }

    /**
     * Whether the feature is used when no property says otherwise. The default is true.
     */
    public boolean isEnabledByDefault() {
        return true;
    }

    /**
     * Return the viewer property <code>feature.</code><i>name</i><code>.</code><i>key</i>,
     * or null if it is not set.
     */
    public Object getFeatureProperty(PDFViewer viewer, String key) {
        return viewer.getProperty("feature." + getName() + "." + key);
    }

    /**
     * Return an instance of every feature the viewer has: opening, saving, text annotations,
     * digital identities and the about box. A feature whose class cannot be loaded is left out,
     * so the viewer still starts without it.
     */
    public static Collection getAllFeatures() {
        String[] names = {
            "org.galteza.pdf2.viewer2.feature.PDFImporter",
            "org.galteza.pdf2.viewer2.feature.Save",
            "org.galteza.pdf2.viewer2.feature.AnnotationTextFactory",
            "org.galteza.pdf2.viewer2.feature.ManageIdentities",
            "org.galteza.pdf2.viewer2.feature.About"
        };
        List list = new ArrayList();
        for (int i=0;i<names.length;i++) {
            try {
                Class c = Class.forName(names[i]);
                Object feature;
                try {
                    feature = c.getMethod("getInstance").invoke(null);
                } catch (NoSuchMethodException e) {
                    feature = c.getConstructor().newInstance();
                }
                list.add(feature);
            } catch (Throwable t) {
                System.err.println("Feature " + names[i] + " not loaded: " + t);
            }
        }
        return list;
    }

    public String toString() {
        return getName();
    }
}
