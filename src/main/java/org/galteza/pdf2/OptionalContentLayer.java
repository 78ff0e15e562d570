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
            boolean baseoff = config.getName("BaseState") != null && "OFF".equals(config.getName("BaseState").getValue());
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

    public String toString() {
        return getName();
    }
}
