/*
 * Decodes an IAB consent string into per-purpose and per-vendor '0'/'1' strings and saves them
 * through ConsentPreferences. parseConsentString maps web-safe Base64 to standard Base64, decodes
 * it to bytes, and expands the bytes into a string of bit characters. It then reads fixed offsets
 * for purposes, the max vendor id and the encoding type. Vendor consent is read either as a plain
 * bitfield or as a default value plus a list of single ids and ranges. Results stay in instance
 * fields until saved, so a parse that stops early keeps values from the previous call on the same
 * instance.
 */
package com.lorrafen.ads.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class ConsentStringParser {

    private static final int vendorIdBits = 16;
    private static final int vendorConsentsOffset = 173;

    // bit offsets for data encoded in the IABConsentString
    private static final int purposeBits = 24;
    /**
     * Bit layout read here: purposes at bits 132 to 155, maxVendorId at 156 to 171, encoding type
     * at 172, and vendor data from 173.
     */
    private static final int offsetMaxVendorId = 156;
    private static final int offsetEncodingType = offsetMaxVendorId + vendorIdBits;

    private static final int vendorCountBits = 12;
    private static final char singleEntryFlag = '0';
    private static final int entryRangeFlagBits = 1;
    /**
     * For range encoding, bit 173 is the default consent and bits 174 to 185 hold the entry count,
     * so entries start at bit 186.
     */
    private static final int offsetVendorBeg = vendorConsentsOffset + entryRangeFlagBits + vendorCountBits;

    private static final int purposeBitsOffset = 132;
    private static final int purposeEndOffset = purposeBitsOffset + purposeBits;

    /**
     * Kept between parses. buildVendorConsents uses it for both the array size and the output
     * length.
     */
    private int maxVendorId;

    private String purposeConsents = "";
    private String vendorConsents = "";

    private VendorConsentSet consentData;

    private Context context;

    /**
     * Constructing a parser marks a CMP as present in preferences, before any string is parsed.
     */
    public ConsentStringParser(Context context) {
        this.context = context;
        ConsentPreferences.setCmpPresent(this.context, true);
    }

    public void setSubjectToGdpr(GdprSubjectStatus subjectToGdpr) {
        ConsentPreferences.setSubjectToGdpr(context, subjectToGdpr);
    }

    public void parseConsentString(String iabConsentString) {
        String decodeReadyString;
        byte[] data;
        try {
            // Maps the URL-safe alphabet back to the standard one that Base64.DEFAULT expects. The
            // raw string is saved before decoding, so it is kept even when decoding then throws.
            decodeReadyString = iabConsentString.replaceAll("_", "/").replaceAll("-", "+");
            ConsentPreferences.setConsentString(context, iabConsentString);
            data = Base64.decode(decodeReadyString, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            AdsLogger.logError(LogCategory.TERMS, "Error parsing IABConsentString. " + e.getLocalizedMessage());
            return;
        }
        AdsLogger.logInfo(LogCategory.TERMS, "IABConsentString is " + decodeReadyString);

        StringBuilder bitString = toBitString(data);
        parseBitString(bitString);
        // Runs even when parseBitString returned early. In that case it saves the purposes just
        // read alongside whatever vendor string the fields already hold.
        saveParsedConsents();
    }

    private void saveParsedConsents() {
        ConsentPreferences.setParsedPurposeConsents(context, purposeConsents);
        ConsentPreferences.setParsedVendorConsents(context, vendorConsents);
    }

    private void parseBitString(StringBuilder bitString) {
        // A string of 172 bits or fewer leaves every parsed field as it was.
        if (bitString.length() > offsetEncodingType) {
            maxVendorId = parseBinary(bitString.substring(offsetMaxVendorId, offsetEncodingType));
            char encodingType = bitString.charAt(offsetEncodingType);
            purposeConsents = bitString.substring(purposeBitsOffset, purposeEndOffset);
            // Encoding type '0' is a plain bitfield with one bit per vendor from 1 to maxVendorId,
            // copied as is. Example: maxVendorId 5 with bits 10110 from offset 173 gives "10110".
            if (encodingType == '0') {
                if (vendorConsentsOffset + maxVendorId > bitString.length()) {
                    AdsLogger.logError(LogCategory.TERMS, "Error parsing IABConsentString. Vendor consents are truncated");
                    return;
                }
                vendorConsents = bitString.substring(vendorConsentsOffset, vendorConsentsOffset + maxVendorId);
            } else if (bitString.length() >= offsetVendorBeg) {
                consentData = new VendorConsentSet();
                char defaultConsent = bitString.charAt(vendorConsentsOffset);
                consentData.setDefaultConsent(defaultConsent);
                int numEntries = parseBinary(bitString.substring(vendorConsentsOffset + entryRangeFlagBits, offsetVendorBeg));
                consentData.setNumEntries(numEntries);
                int index = offsetVendorBeg;
                for (int i = 0; i < numEntries; ++i) {
                    // The first check covers the flag plus one id. The second, made once the flag
                    // is known, covers the full 16- or 32-bit body, so substring never runs past
                    // the end.
                    if (index + entryRangeFlagBits + vendorIdBits > bitString.length()) {
                        AdsLogger.logError(LogCategory.TERMS, "Error parsing IABConsentString. Vendor entries are truncated");
                        return;
                    }
                    char entryRangeFlag = bitString.charAt(index);
                    int entryBits = entryRangeFlag == singleEntryFlag ? vendorIdBits : 2 * vendorIdBits;
                    if (index + entryRangeFlagBits + entryBits > bitString.length()) {
                        AdsLogger.logError(LogCategory.TERMS, "Error parsing IABConsentString. Vendor entries are truncated");
                        return;
                    }
                    VendorConsentEntry entry = new VendorConsentEntry();
                    consentData.getEntries().add(entry);
                    entry.setRangeFlag(entryRangeFlag);
                    index += entryRangeFlagBits;
                    if (entryRangeFlag == singleEntryFlag) {
                        entry.setSingleVendorId(bitString.substring(index, index + vendorIdBits));
                        index += vendorIdBits;
                    } else {
                        entry.setStartVendorId(bitString.substring(index, index + vendorIdBits));
                        index += vendorIdBits;
                        entry.setEndVendorId(bitString.substring(index, index + vendorIdBits));
                        index += vendorIdBits;
                    }
                }
                // Reached only when every entry was read. A truncated list returns earlier and
                // keeps the old vendor string.
                buildVendorConsents();
            }
        }
    }

    private void buildVendorConsents() {
        // Indexed by vendor id, so slot 0 stays unused.
        boolean[] vendorIds = new boolean[maxVendorId + 1];
        for (ConsentStringParser.VendorConsentEntry entry : consentData.getEntries()) {
            if (entry.getRangeFlag() == singleEntryFlag) {
                int id = parseBinary(entry.getSingleVendorId());
                // Ids outside 1..maxVendorId are skipped.
                if (id >= 1 && id <= maxVendorId) {
                    vendorIds[id] = true;
                }
            } else {
                // Ranges are clamped into 1..maxVendorId, and a pair that ends up inverted marks
                // nothing. Example: start 3 and end 7 with a max of 5 marks vendors 3 to 5.
                int start = Math.max(parseBinary(entry.getStartVendorId()), 1);
                int end = Math.min(parseBinary(entry.getEndVendorId()), maxVendorId);
                if (start <= end) {
                    for (int i = start; i <= end; i++) {
                        vendorIds[i] = true;
                    }
                }
            }
        }

        // Starts empty, so each parsed string replaces the vendor consents of the one before.
        StringBuilder consents = new StringBuilder();
        for (int i = 1; i <= maxVendorId; i++) {
            // Listed vendors get the opposite of the default. Example: default '0', max 4, a
            // single entry 2 and a range 3-3 give "0110". With default '1', the same entries give
            // "1001".
            if (vendorIds[i]) consents.append(consentData.getDefaultConsent() == '0' ? '1' : '0');
            else consents.append(consentData.getDefaultConsent() == '0' ? '0' : '1');
        }
        vendorConsents = consents.toString();
    }

    @NonNull
    private StringBuilder toBitString(byte[] data) {
        StringBuilder bitStringBuilder = new StringBuilder();
        for (byte b : data) {
            // convert byte into 8 bits
            for (int i = 0; i < 8; i++) {
                // mask all but MSB
                int nextBit = (b & 0x80) == 0 ? 0 : 1;
                bitStringBuilder.append(nextBit);
                // shift left so the next MSB is MSB
                b <<= 1;
            }
        }
        return bitStringBuilder;
    }

    private int parseBinary(String binaryString) {
        // Reads a run of '0'/'1' characters as an unsigned number; any 16-bit field fits an int.
        return Integer.parseInt(binaryString, 2);
    }

    /**
     * Holds the range-encoded vendor data of one parse. The entry list is created on first access.
     */
    class VendorConsentSet {

        private char defaultConsent;
        private int numEntries;
        private List<VendorConsentEntry> entries;

        char getDefaultConsent() {
            return defaultConsent;
        }

        void setDefaultConsent(char defaultConsent) {
            this.defaultConsent = defaultConsent;
        }

        int getNumEntries() {
            return numEntries;
        }

        void setNumEntries(int numEntries) {
            this.numEntries = numEntries;
        }

        List<VendorConsentEntry> getEntries() {
            if (entries == null) entries = new ArrayList<>();
            return entries;
        }

        void setEntries(List<VendorConsentEntry> entries) {
            this.entries = entries;
        }

        @Override
        public String toString() {
            return "\ndefaultConsent=" + defaultConsent + "\nnumEntries=" + numEntries + "\nentries=" + entries;
        }
    }

    /**
     * Keeps ids as raw bit substrings, which buildVendorConsents converts with parseBinary.
     */
    class VendorConsentEntry {
        private char rangeFlag;
        private String singleVendorId;
        private String startVendorId;
        private String endVendorId;

        char getRangeFlag() {
            return rangeFlag;
        }

        void setRangeFlag(char rangeFlag) {
            this.rangeFlag = rangeFlag;
        }

        String getSingleVendorId() {
            return singleVendorId;
        }

        void setSingleVendorId(String singleVendorId) {
            this.singleVendorId = singleVendorId;
        }

        String getStartVendorId() {
            return startVendorId;
        }

        void setStartVendorId(String startVendorId) {
            this.startVendorId = startVendorId;
        }

        String getEndVendorId() {
            return endVendorId;
        }

        void setEndVendorId(String endVendorId) {
            this.endVendorId = endVendorId;
        }

        @Override
        public String toString() {
            return "\nsingleOrRange=" + rangeFlag + "\nsingleVendorId=" + singleVendorId + "\nstartVendorId=" + startVendorId +
                    "\nendVendorId=" + endVendorId;
        }
    }
}
