/*
 * Turns a serialized phone-metadata stream into a PhoneMetadataCollection and always tries to
 * close the stream, wrapping any read failure in an unchecked exception. Some static state is set
 * up when the class loads. It holds two synchronized maps, keyed by country calling code and by
 * region code. It also holds two code sets taken from AlternateFormatsCountryCodeSet and
 * ShortNumbersRegionCodeSet. The constructor is private, so all access goes through static
 * members.
 */
package com.google.i18n.phonenumbers;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the Phonemetadata.PhoneMetadataCollection object from a serialized input stream.
 */
final class MetadataManager {

    private static final Logger logger = Logger.getLogger(MetadataManager.class.getName());

    /**
     * thread-safe maps of Phonemetadata.PhoneMetadata entries keyed by number and by name.
     */
    private static final Map<Integer, Phonemetadata.PhoneMetadata> metadataByCountryCode = Collections.synchronizedMap(
            new HashMap<Integer, Phonemetadata.PhoneMetadata>());
    private static final Map<String, Phonemetadata.PhoneMetadata> metadataByRegionCode = Collections.synchronizedMap(
            new HashMap<String, Phonemetadata.PhoneMetadata>());

    /**
     * Built once at class load from AlternateFormatsCountryCodeSet.getCountryCodeSet().
     */
    private static final Set<Integer> alternateFormatsCountryCodes = AlternateFormatsCountryCodeSet.getCountryCodeSet();

    /**
     * Like the set above, this is fetched once when the class loads.
     */
    private static final Set<String> shortNumbersRegionCodes = ShortNumbersRegionCodeSet.getRegionCodeSet();

    /**
     * hide constructor; only static methods are used
     */
    private MetadataManager() {
    }

    /**
     * An IOException from reading the stream header or the collection body becomes a
     * RuntimeException with the same message. Callers therefore handle no checked exception, but a
     * bad stream still fails loudly.
     */
    static Phonemetadata.PhoneMetadataCollection loadMetadataAndCloseInput(InputStream in) {
        ObjectInputStream ois = null;
        try {
            try {
                ois = new ObjectInputStream(in);
            } catch (IOException e) {
                throw new RuntimeException("cannot load/parse metadata", e);
            }
            Phonemetadata.PhoneMetadataCollection rv = new Phonemetadata.PhoneMetadataCollection();
            try {
                rv.readExternal(ois);
            } catch (IOException e) {
                throw new RuntimeException("cannot load/parse metadata", e);
            }
            return rv;
        } finally {
            try {
                // Closing the ObjectInputStream also closes in. in is closed directly only when
                // the wrapper could not be built, so the stream gets a close call on every path. A
                // close failure is only logged, so it never replaces the returned collection or an
                // exception already thrown.
                if (ois != null) {
                    ois.close();
                } else {
                    in.close();
                }
            } catch (IOException e) {
                // okay to ignore
                logger.log(Level.WARNING, "error closing input stream (ignored)", e);
            }
        }
    }
}
