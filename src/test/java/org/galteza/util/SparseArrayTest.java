/*
 * Serializes a SparseArray with Java serialization, reads it back and checks its size and values.
 * It then compares the size against the same keys shifted up by a million to show the compact key
 * encoding.
 */
package org.galteza.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class SparseArrayTest {

    private static byte[] serialize(Object o) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bout);
        out.writeObject(o);
        out.close();
        return bout.toByteArray();
    }

    @Test
    void serializedRunsRoundTripAndSmallKeysTakeOneByte() throws Exception {
        SparseArray<String> small = new SparseArray<String>();
        SparseArray<String> large = new SparseArray<String>();
        // Keys 5 to 7 are consecutive, and 10 and 200 stand alone; both arrays store the same
        // values, so only the encoding of the keys differs.
        for (int k : new int[] { 5, 6, 7, 10, 200 }) {
            small.put(k, "v" + k);
            large.put(k + 1000000, "v" + k);
        }
        byte[] data = serialize(small);
        SparseArray<?> back = (SparseArray<?>) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        assertEquals(5, back.size());
        assertEquals("v7", back.get(7));
        assertEquals("v200", back.get(200));
        // three runs: keys written as single bytes instead of ints
        assertTrue(serialize(large).length - data.length >= 9);
    }
}
