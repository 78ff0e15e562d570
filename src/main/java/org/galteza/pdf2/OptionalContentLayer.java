package org.galteza.pdf2;

/**
 * An Optional Content Group: a layer of content that can be shown or hidden. The layers are
 * combined into {@link OptionalContentDescriptor}s.
 */
public class OptionalContentLayer extends PdfTypedDictionary {

    private boolean enabled = true;
    private PDFDictionary config;

    /**
     * Create a new layer.
     * @param name the name of the layer, shown to users
     */
    public OptionalContentLayer(String name) {
        super("OCG");
        put("Name", new PDFString(name, TextEncoding.UCS));
    }

    /**
     * Create a layer from a group read from a file, shown or hidden as the default configuration
     * of the document's optional content says: hidden when listed in its OFF array, or, with a
     * base state of OFF, unless listed in its ON array.
     * @param dict the group as it was read
     * @param config the default configuration (the D of the catalog's OCProperties), or null
     */
    OptionalContentLayer(PDFDictionary dict, PDFDictionary config) {
        super(dict, null);
        this.config = config;
        boolean baseoff = isBaseOff();
        PDFArray list = config == null ? null : config.getArray(baseoff ? "ON" : "OFF");
        enabled = !baseoff;
        for (int i=0;list!=null && i<list.size();i++) {
            if (list.get(i) == dict) {
                enabled = baseoff;
            }
        }
    }

    /**
     * Return the name of the layer, or null if it has none.
     */
    public String getName() {
        PDFString s = getString("Name");
        return s == null ? null : s.decode(TextEncoding.UCS);
    }

    /**
     * Return true if the content of this layer is shown.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set whether the content of this layer is shown.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Write the state of this layer into the default configuration it was read with: the layer
     * is listed in the ON array when it is shown and the base state is OFF, and in the OFF array
     * when it is hidden and the base state is ON.
     */
    void update() {
        if (config != null) {
            boolean baseoff = isBaseOff();
            PDFArray[] lists = { config.getArray("ON"), config.getArray("OFF") };
            for (PDFArray list : lists) {
                for (int i=0;list!=null && i<list.size();i++) {
                    if (list.get(i) == this) {
                        list.remove(i--);
                    }
                }
            }
            if (enabled == baseoff) {
                String key = enabled ? "ON" : "OFF";
                PDFArray list = config.getArray(key);
                if (list == null) {
                    list = config.createArray(key, 1);
                }
                list.add(this);
            }
        }
    }

    // Return true if the default configuration hides the layers it does not list
    private boolean isBaseOff() {
        return config != null && new PDFName("OFF").equals(config.get("BaseState"));
    }

    public String toString() {
        return getName();
    }
}
