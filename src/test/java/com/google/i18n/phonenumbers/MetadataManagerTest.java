/*
 * Checks that loadMetadataAndCloseInput reads the serialized US metadata resource into a
 * collection with one entry, region "US" and country code 1. It also checks that other input is
 * wrapped in a RuntimeException with the fixed message.
 */
package com.google.i18n.phonenumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MetadataManagerTest {
    @Test
    public void readsSerializedMetadataAndRejectsOtherStreams() {
        Phonemetadata.PhoneMetadataCollection all =
                MetadataManager.loadMetadataAndCloseInput(getClass().getResourceAsStream("/com/google/i18n/phonenumbers/data/PhoneNumberMetadataProto_US"));
        assertEquals(1, all.getMetadataCount());
        assertEquals("US", all.getMetadataList().get(0).getId());
        assertEquals(1, all.getMetadataList().get(0).getCountryCode());

        try {
            // These bytes lack the Java serialization stream header, so the ObjectInputStream
            // constructor throws and the first catch wraps the failure.
            MetadataManager.loadMetadataAndCloseInput(new ByteArrayInputStream("not metadata".getBytes()));
            // fail throws an AssertionError, not a RuntimeException, so the catch below cannot
            // swallow it.
            fail();
        } catch (RuntimeException e) {
            assertEquals("cannot load/parse metadata", e.getMessage());
        }
    }
}
