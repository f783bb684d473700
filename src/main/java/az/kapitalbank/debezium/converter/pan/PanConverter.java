/*
 * Rewrites selected string columns during Debezium change capture, replacing 16-digit card numbers
 * with a masked form joined to a salted hash. The constructor fixes the salt, configure reads the
 * column lists, digit counts and hash algorithm, and converterFor then registers one of two
 * transforms for each listed column. The basic transform replaces a value only when the whole
 * value is exactly 16 digits. The advanced transform scans free text for "PAN=" followed by 16
 * digits and replaces each such number in place.
 */
package az.kapitalbank.debezium.converter.pan;

import io.debezium.spi.converter.CustomConverter;
import io.debezium.spi.converter.RelationalColumn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.connect.data.SchemaBuilder;

public class PanConverter implements CustomConverter<SchemaBuilder, RelationalColumn> {

    /**
     * Prepended to every number before hashing; the constructors guarantee it is non-null.
     */
    private String maskSalt;
    private String schemaName;
    /**
     * Digits kept visible at the start and end of the number; configure limits each to 0..8, so
     * together they never exceed 16 and the star count never goes negative.
     */
    private int leftCount = DEFAULT_LEFT_COUNT;
    private int rightCount = DEFAULT_RIGHT_COUNT;
    private String algorithm = DEFAULT_ALGORITHM;

    private static final int DEFAULT_LEFT_COUNT = 6;
    private static final int DEFAULT_RIGHT_COUNT = 4;
    private static final String DEFAULT_ALGORITHM = "SHA-256";

    /**
     * The negative lookahead stops a match inside a longer digit run, but isPAN uses matches(), so
     * the whole input must be exactly 16 digits.
     */
    private static final String PAN_PATTERN = "\\b(\\d{16})(?!\\d)";
    private Pattern basicPANPattern = Pattern.compile(PAN_PATTERN);

    /**
     * Group 1 captures only the digits, so replacement keeps the "PAN=" prefix in the text.
     */
    private static final String PAN_PATTERN_ADV = "PAN=\\b(\\d{16})(?!\\d)";
    private Pattern advancedPANPattern = Pattern.compile(PAN_PATTERN_ADV);

    private String columnNames;
    private String columnNamesAdvanced;

    /**
     * Reads the salt from the PAN_MASK_SALT environment variable; an unset variable makes
     * construction fail with IllegalStateException.
     */
    public PanConverter() {
        this(System.getenv("PAN_MASK_SALT"));
    }

    public PanConverter(String salt) {
        this.maskSalt = salt;
        if (this.maskSalt == null) {
            throw new IllegalStateException("Salt cannot be null");
        }
    }

    @Override
    public void configure(Properties props) {
        schemaName = props.getProperty("schema.name");

        algorithm = props.getProperty("algorithm", DEFAULT_ALGORITHM);
        // A non-numeric value throws NumberFormatException from parseInt.
        leftCount = Integer.parseInt(
                props.getProperty("left", String.valueOf(DEFAULT_LEFT_COUNT)));
        if (leftCount < 0) {
            throw new IllegalArgumentException("Left value cannot be less than zero");
        }
        if (leftCount > 8) {
            throw new IllegalArgumentException("Left value cannot be more than 8");
        }
        rightCount = Integer.parseInt(
                props.getProperty("right", String.valueOf(DEFAULT_RIGHT_COUNT)));
        if (rightCount < 0) {
            throw new IllegalArgumentException("Right value cannot be less than zero");
        }
        if (rightCount > 8) {
            throw new IllegalArgumentException("Right value cannot be more than 8");
        }
        // Entries are split on commas with optional trailing whitespace in converterFor.
        columnNames = props.getProperty("columns", "");
        columnNamesAdvanced = props.getProperty("columns.advanced", "");

    }

    private String generateMaskedString(String full_pan) {
        // With the defaults 6 and 4, "1234567890123456" becomes "123456******3456".
        final int maskLength = 16 - leftCount - rightCount;
        return full_pan.substring(0, leftCount) +
                String.join("", Collections.nCopies(maskLength, "*")) +
                full_pan.substring(full_pan.length() - rightCount);
    }

    private MessageDigest createMessageDigest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm);
    }

    /**
     * Hashes the UTF-8 bytes of salt followed by data; SHA-256 gives 64 lowercase hex characters.
     * If the configured algorithm is unknown, only the masked form (pan_id) is printed and an
     * empty hash is returned, so the result ends in a bare "_".
     */
    private String generateHashedString(String data, String salt, String pan_id) {
        if (data == null || salt == null) {
            throw new IllegalArgumentException("Data or salt cannot be null");
        }
        try {
            MessageDigest digest = createMessageDigest();
            String combinedData = salt + data;
            byte[] hash = digest.digest(combinedData.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(hash).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Error with : " + pan_id + " PAN number");
            return "";
        }
    }

    /**
     * Each byte becomes exactly two hex digits; %02x formats negative bytes as their unsigned
     * value, so -1 yields "ff".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private boolean isPAN(String full_pan) {
        return basicPANPattern.matcher(full_pan).matches();
    }

    /**
     * Used for columns in the basic list; any value that is not exactly 16 digits is returned as
     * its toString form unchanged.
     */
    public String maskWithPattern(Object input) {
        if (input == null) {
            return null;
        }
        String full_pan = input.toString();
        if (!isPAN(full_pan)) {
            return full_pan;
        }
        return maskHashPAN(full_pan, maskSalt);
    }

    private List<Map<String, Object>> getPANs(String text_with_pan) {
        Matcher matcher = advancedPANPattern.matcher(text_with_pan);

        List<Map<String, Object>> positions = new ArrayList<>();
        while (matcher.find()) {
            Map<String, Object> panInfo = new HashMap<>();
            panInfo.put("start", matcher.start(1));
            panInfo.put("end", matcher.end(1));
            panInfo.put("pan", matcher.group(1));
            panInfo.put("masked_pan", "");
            positions.add(panInfo);
        }
        return positions;
    }

    /**
     * Produces, for example, "123456******3456_" followed by the hex hash of salt plus the full
     * number.
     */
    private String maskHashPAN(String oldPAN, String salt){
        String maskedPAN = generateMaskedString(oldPAN);
        String hashedPAN = generateHashedString(oldPAN, salt, maskedPAN);
        return maskedPAN + "_" + hashedPAN;
    }

    public String maskWithPatternAdvanced(Object input) {
        if (input == null) {
            return null;
        }
        String text_with_pan = input.toString();
        // Offsets refer to group 1, so they span only the 16 digits.
        List<Map<String, Object>> pans = getPANs(text_with_pan);
        if (pans.isEmpty()){
            return text_with_pan; 
        }
        StringBuilder newInputBuilder = new StringBuilder(text_with_pan);
        // replace from the last match backwards so earlier offsets stay valid
        for (int i = pans.size() - 1; i >= 0; i --){
            Map<String, Object> panPos = pans.get(i);
            String full_pan = (String) panPos.get("pan");
            Integer start = (Integer) panPos.get("start");
            Integer end = (Integer) panPos.get("end");            
            String new_pan = maskHashPAN(full_pan, maskSalt); 
            newInputBuilder.replace(start, end, new_pan);
        }
        return newInputBuilder.toString();
    }

    @Override
    public void converterFor(RelationalColumn column, ConverterRegistration<SchemaBuilder> registration) {
        // A column named in both lists, or twice in one list, triggers more than one register
        // call.
        Arrays.stream(columnNames.split(",\\s*"))
                .filter(columnName -> columnName.equals(column.name()))
                .forEach(columnName -> registration.register(SchemaBuilder.string().name(schemaName),
                        this::maskWithPattern));
        Arrays.stream(columnNamesAdvanced.split(",\\s*"))
                .filter(columnName -> columnName.equals(column.name()))
                .forEach(columnName -> registration.register(SchemaBuilder.string().name(schemaName),
                        this::maskWithPatternAdvanced));
    }

}
