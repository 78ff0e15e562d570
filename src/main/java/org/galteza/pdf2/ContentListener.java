/*
 * Marker type with no methods that text listeners extend.
 */
package org.galteza.pdf2;

interface ContentListener {

}
