/*
 * Holds an attribute's namespace URI, prefix and local name, together with the Node that owns it.
 * The URI and local name alone decide equality and hashing, so attributes that differ only in
 * prefix are the same map key. A URI or prefix left null at construction is looked up on each read
 * through the owner node, so the result follows the owner's namespace declarations at the time of
 * the call.
 */
package org.galteza.util.xml;

// A namespaced attribute name, used as the key in a Node's attribute map.
public class Attribute {

    private static String[] decoded = {
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars(""))
    };

    Attribute(String uri, String prefix, String localName, Node owner) {
        this.uri = uri;
        this.prefix = prefix;
        this.localName = localName;
        this.owner = owner;
    }

    public String getURI() {
        // When only a prefix is known, the URI comes from the owner's findURI; when both are null,
        // the result is null.
        return uri != null || prefix == null ? uri : owner.findURI(prefix);
    }

    String rawPrefix() {
        return prefix;
    }

    public String getPrefix() {
        // This mirrors getURI: a missing prefix is looked up from the URI through the owner's
        // findPrefix.
        return prefix != null || uri == null ? prefix : owner.findPrefix(uri);
    }

    public String toString() {
        return (new StringBuffer()).append(decoded[2]).append(uri).append(
                decoded[1]).append(prefix).append(decoded[0]).append(localName).append("")
                .toString();
    }

    public String getLocalName() {
        return localName;
    }

    public boolean equals(Object obj) {
        // A null URI matches only another null URI, and prefix and owner are ignored, which keeps
        // this consistent with hashCode below.
        return (obj instanceof Attribute)
                && (uri == null && ((Attribute) obj).uri == null || uri != null
                        && uri.equals(((Attribute) obj).uri))
                && localName.equals(((Attribute) obj).localName);
    }

    public int hashCode() {
        return (uri == null ? 0 : uri.hashCode()) ^ localName.hashCode();
    }

    private final String uri;
    private final String localName;
    private final String prefix;
    private Node owner;
    private static char[] xorChars(String s) {
        char ac[] = s.toCharArray();
        if (ac.length < 2)
            ac[0] ^= 'w';
        return ac;
    }

    // Decodes an obfuscated string with a repeating five-value XOR key.
    private static String decode(char ac[]) {
        int i = ac.length;
        char ac1[] = ac;
        // Each char is XORed in place with a key picked by its position modulo 5, and the result
        // is interned so equal strings share one instance.
        for (int j = 0; i > j; j++) {
            int key;
            switch (j % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 119;
                    break;
            }
            ac1[j] = (char) (ac1[j] ^ key);
        }

        return (new String(ac1)).intern();
    }
}
