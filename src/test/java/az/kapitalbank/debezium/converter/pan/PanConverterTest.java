/*
 * Tests a Debezium custom converter that masks 16-digit card numbers and appends a salted digest,
 * for plain columns and for free-text columns. Each test builds a fresh converter through
 * configured, registers it for one column name through register, and calls the registered function
 * through convert. Expected hashes are recomputed here with MessageDigest over the salt followed
 * by the PAN, so they must match the converter's own hashing. The tests cover pass-through values,
 * range checks on left and right, an unknown digest algorithm, and per-column schemas.
 */
package az.kapitalbank.debezium.converter.pan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.debezium.spi.converter.CustomConverter;
import io.debezium.spi.converter.RelationalColumn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.junit.jupiter.api.Test;

/**
 * Drives the converter as Debezium does: no-arg constructor (surefire sets PAN_MASK_SALT=s3cret),
 * configure, converterFor per column, then the registered function on each value.
 */
class PanConverterTest {

    /**
     * Expected hashes put this value before the PAN, so it must equal the salt the no-arg
     * constructor reads from the environment.
     */
    private static final String SALT = "s3cret";
    /**
     * With the default mask, the first six and last four digits stay visible: 411122******4444.
     */
    private static final String PAN = "4111222233334444";

    private record Registration(SchemaBuilder schema, CustomConverter.Converter converter) {
    }

    /**
     * Arguments are key/value pairs that override the base properties; an odd count throws
     * ArrayIndexOutOfBoundsException. The space in "card_number, card2" still lets card2 register,
     * as eachColumnGetsItsOwnStringSchema shows.
     */
    private static PanConverter configured(String... keyValues) {
        Properties props = new Properties();
        props.setProperty("schema.name", "pan.masked");
        props.setProperty("columns", "card_number, card2");
        props.setProperty("columns.advanced", "note");
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        PanConverter converter = new PanConverter();
        converter.configure(props);
        return converter;
    }

    private static List<Registration> register(PanConverter converter, String columnName) {
        // The proxy answers every method with the column name, so it only suits calls whose return
        // type accepts a String.
        RelationalColumn column = (RelationalColumn) Proxy.newProxyInstance(RelationalColumn.class.getClassLoader(),
                new Class<?>[]{ RelationalColumn.class }, (proxy, method, args) -> columnName);
        List<Registration> registrations = new ArrayList<>();
        // Each registration the converter makes is collected; an unlisted column leaves the list
        // empty.
        converter.converterFor(column, (schema, function) -> registrations.add(new Registration(schema, function)));
        return registrations;
    }

    private static Object convert(PanConverter converter, String columnName, Object value) {
        // Throws IndexOutOfBoundsException when nothing was registered for the column.
        return register(converter, columnName).get(0).converter().convert(value);
    }

    private static String hex(String algorithm, String text) throws Exception {
        // Lower-case hex of the digest of the UTF-8 bytes, computed independently of the
        // converter.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void masksAndHashesSixteenDigitValue() throws Exception {
        // 4111222233334444 becomes 411122, six stars, 4444, an underscore, then SHA-256 hex of
        // "s3cret4111222233334444"; null maps to null.
        assertEquals("411122******4444_" + hex("SHA-256", SALT + PAN), convert(configured(), "card_number", PAN));
        assertNull(convert(configured(), "card_number", null));
    }

    @Test
    void valuesNotExactlySixteenDigitsPassAsTheirString() {
        PanConverter converter = configured();
        // Fifteen digits, seventeen digits and an embedded letter all fail the exact sixteen-digit
        // rule.
        for (Object value : new Object[]{ "411122223333444", "41112222333344445", "4111x22233334444" }) {
            assertEquals(value, convert(converter, "card_number", value));
        }
        // A non-string value comes back as its string form, not as the Long.
        assertEquals("12345", convert(converter, "card_number", 12345L));
    }

    @Test
    void masksEachPanInText() throws Exception {
        String other = "5500000000000004";
        // Two PANs in one text are each masked with their own salted hash, while the surrounding
        // text is kept.
        String text = "paid PAN=" + PAN + ", refund PAN=" + other + ".";
        assertEquals("paid PAN=411122******4444_" + hex("SHA-256", SALT + PAN)
                + ", refund PAN=550000******0004_" + hex("SHA-256", SALT + other) + ".",
                convert(configured(), "note", text));
        assertNull(convert(configured(), "note", null));
    }

    @Test
    void textWithoutPanAfterPrefixStays() {
        PanConverter converter = configured();
        // A seventeen-digit run after "PAN=" and a PAN without the "PAN=" prefix both leave the
        // text unchanged.
        for (String text : new String[]{ "PAN=" + PAN + "5", "card " + PAN }) {
            assertEquals(text, convert(converter, "note", text));
        }
    }

    @Test
    void refusesMissingSalt() {
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new PanConverter(null));
        assertEquals("Salt cannot be null", e.getMessage());
    }

    @Test
    void refusesLeftAndRightOutsideZeroToEight() {
        assertThrows(IllegalArgumentException.class, () -> configured("left", "-1"));
        assertThrows(IllegalArgumentException.class, () -> configured("left", "9"));
        assertThrows(IllegalArgumentException.class, () -> configured("right", "-1"));
        assertThrows(IllegalArgumentException.class, () -> configured("right", "9"));
        // A non-numeric value fails in parsing, before any range check.
        assertThrows(NumberFormatException.class, () -> configured("right", "four"));
    }

    @Test
    void leftRightAndAlgorithmShapeTheResult() throws Exception {
        // With left 8 and right 2, the result is 41112222, six stars, then 44: still sixteen
        // characters, hashed with MD5.
        assertEquals("41112222******44_" + hex("MD5", SALT + PAN),
                convert(configured("left", "8", "right", "2", "algorithm", "MD5"), "card_number", PAN));
    }

    @Test
    void unknownAlgorithmLeavesHashEmptyAndNamesMaskedPan() {
        PanConverter converter = configured("algorithm", "NO-SUCH-DIGEST");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to check what the converter prints, and restored in finally
        // so later tests still print normally.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            assertEquals("411122******4444_", convert(converter, "card_number", PAN));
        } finally {
            System.setOut(out);
        }
        // The printed message carries the masked form of the PAN.
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("411122******4444"));
    }

    @Test
    void unlistedColumnGetsNothingRegistered() {
        // "card" is a prefix of card_number, yet it gets no registration, so column names must
        // match exactly.
        assertTrue(register(configured(), "card").isEmpty());
    }

    @Test
    void eachColumnGetsItsOwnStringSchema() {
        PanConverter converter = configured();
        SchemaBuilder first = register(converter, "card_number").get(0).schema();
        SchemaBuilder second = register(converter, "card2").get(0).schema();
        // Changing the first builder must not affect the second, which proves each registration
        // gets its own builder.
        first.optional().defaultValue("n/a");
        for (SchemaBuilder schema : List.of(first, second)) {
            assertEquals(Schema.Type.STRING, schema.type());
            assertEquals("pan.masked", schema.name());
        }
        assertFalse(second.isOptional());
        assertNull(second.defaultValue());
    }
}
