package com.google.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.i18n.phonenumbers.Phonemetadata;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class dTest {
    @Test
    public void readsSerializedMetadataAndRejectsOtherStreams() {
        Phonemetadata.PhoneMetadataCollection all =
                d.a(getClass().getResourceAsStream("/com/google/i18n/phonenumbers/data/PhoneNumberMetadataProto_US"));
        assertEquals(1, all.getMetadataCount());
        assertEquals("US", all.getMetadataList().get(0).getId());
        assertEquals(1, all.getMetadataList().get(0).getCountryCode());

        try {
            d.a(new ByteArrayInputStream("not metadata".getBytes()));
            fail();
        } catch (RuntimeException e) {
            assertEquals("cannot load/parse metadata", e.getMessage());
        }
    }
}
